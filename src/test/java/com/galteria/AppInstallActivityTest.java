/*
 * Robolectric tests of AppInstallActivity, the archive finder. Before each test, the resource
 * archive the build produces is copied into a temporary folder as Sample.apk. The screen is
 * started, the test waits until the list shows that file, checks the row's installed mark and taps
 * it, then reads the dialog. The sample's package is this app's own, so the mark and message
 * depend on whether com.galteria is in the shadow package manager and on its version code. Without
 * storage read permission the list must stay empty.
 */
package com.galteria;

import static com.galteria.TestApps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galteria.util.ApplicationData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppInstallActivityTest {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File apk;
    private ActivityController<AppInstallActivity> controller;
    private AppInstallActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // The resource .apk that the build makes is a valid archive of this app's package
        apk = new File(folder.getRoot(), "Sample.apk");
        // Copied before the screen starts, so the file is present by the time the list is built.
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        controller = Robolectric.buildActivity(AppInstallActivity.class);
    }

    @After
    public void stopTheWalk() {
        // Destroys the screen after every test, failing ones included.
        controller.destroy();
    }

    private void start() {
        activity = controller.setup().get();
        list = activity.findViewById(R.id.list_view_apks);
    }

    /** Waits until the walk lists the sample archive, checks its installed mark and taps it. */
    private AlertDialog tapSample(int installedMark) throws Exception {
        // A one-element array because the lambda can only change what a final local points to.
        int[] position = {-1};
        // Polled because rows are added as the walk finds files on another thread.
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (apk.equals(((ApplicationData) list.getAdapter().getItem(i)).apkFile))
                    position[0] = i;
            return position[0] >= 0;
        });
        // Builds the row view directly so its name and mark can be read without a layout pass.
        View row = list.getAdapter().getView(position[0], null, list);
        assertEquals("Sample.apk", ((TextView) row.findViewById(R.id.apk_name)).getText().toString());
        // View.GONE means the package is not installed, View.VISIBLE that it is.
        assertEquals(installedMark, row.findViewById(R.id.image_installed).getVisibility());
        list.performItemClick(row, position[0], position[0]);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void findsArchivesAndOffersToInstallThem() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        start();
        // Removing this app's own package makes the sample count as not installed.
        shadowOf(activity.getPackageManager()).removePackage("com.galteria");
        AlertDialog dialog = tapSample(View.GONE);
        assertEquals("Would you like to install this app?", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog button posted before looking for the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        // The package archive MIME type sends the file to the system installer.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void installedArchiveOffersLaunchUnlessTheArchiveIsNewer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        start();
        AlertDialog dialog = tapSample(View.VISIBLE);
        assertEquals("This app is already installed on your device.", message(dialog));
        // The negative button here launches the installed app, which for this package is
        // MainActivity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PackageManager pm = activity.getPackageManager();
        PackageInfo installed = pm.getPackageInfo("com.galteria", 0);
        // A lower installed version code than the archive's makes the dialog report an older
        // installed version.
        installed.versionCode = 0;
        shadowOf(pm).installPackage(installed);
        assertEquals("An older version of this app is already installed.", message(tapSample(View.VISIBLE)));
    }

    @Test
    public void listsNothingUntilStorageReadIsGranted() throws Exception {
        start();
        // Starting the screen first asks for storage read permission.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(0, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        // Gives any walk time to run, so an empty list means none started rather than none
        // finished.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        // The progress bar stays up while nothing is listed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar_load_apks).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Once permission is granted the listing starts and the sample appears.
        activity.onRequestPermissionsResult(0, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(message(tapSample(View.VISIBLE)).length() > 0);
    }
}
