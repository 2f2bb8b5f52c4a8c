/*
 * Robolectric tests of AppInfoActivity. setUp builds a package "org.camera" with an exported and a
 * hidden activity and two requested permissions. start installs that record into the shadow
 * package manager and then builds the screen through create, start and resume, so changes a test
 * makes to info take effect on its next open. open() passes a full set of size extras. Tests then
 * read the table, dialogs, toasts and the intents the screen started.
 */
package com.galteria;

import static com.galteria.TestApps.app;
import static com.galteria.TestApps.install;
import static com.galteria.TestApps.sizes;
import static com.galteria.TestApps.text;
import static com.galteria.TestApps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {
    private static final String PACKAGE = "org.camera";
    private PackageManager pm;
    private PackageInfo info;

    @Before
    public void setUp() {
        pm = RuntimeEnvironment.getApplication().getPackageManager();
        info = app(PACKAGE, "Camera");
        // Only the exported activity is expected to get a row.
        info.activities = new ActivityInfo[] {activity("org.camera.CameraActivity", true), activity("org.camera.Hidden", false)};
        info.requestedPermissions = new String[] {"android.permission.INTERNET", "android.permission.CAMERA"};
        // Current releases no longer set the required bit on granted permissions
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_REQUIRED};
    }

    private ActivityInfo activity(String name, boolean exported) {
        ActivityInfo activity = new ActivityInfo();
        activity.name = name;
        activity.packageName = PACKAGE;
        activity.exported = exported;
        // Needs info assigned first, which setUp does before calling this.
        activity.applicationInfo = info.applicationInfo;
        return activity;
    }

    private ActivityController<AppInfoActivity> start(Intent intent) {
        // Installing on every start lets later edits to info, such as disabling the app or marking
        // it a system app, reach the screen.
        shadowOf(pm).installPackage(info);
        return Robolectric.buildActivity(AppInfoActivity.class, intent).setup();
    }

    private AppInfoActivity open(Intent intent) {
        return start(intent).get();
    }

    private AppInfoActivity open() {
        // With 1000-byte units these give "1.5 MB", "100.0 kB", "400.0 kB" and "1.0 MB" on the
        // screen.
        return open(new Intent().putExtra("package_name", PACKAGE).putExtra("total_size", 1_500_000L)
                .putExtra("cache_size", 100_000L).putExtra("data_size", 400_000L).putExtra("apk_size", 1_000_000L));
    }

    /** The table row whose first cell shows that text, or null. */
    private static TableRow row(Activity activity, String text) {
        TableLayout table = activity.findViewById(R.id.information_table);
        for (int i = 0; i < table.getChildCount(); i++) {
            View child = table.getChildAt(i);
            // Only TableRow children are compared, by the text of their first cell, so other table
            // children are passed over.
            if (child instanceof TableRow && text.equals(((TextView) ((TableRow) child).getChildAt(0)).getText().toString()))
                return (TableRow) child;
        }
        return null;
    }

    @Test
    public void showsTheAppsDetails() {
        AppInfoActivity activity = open();
        assertEquals("Camera", text(activity, R.id.text_view_app_name));
        assertEquals("Version: 2.1", text(activity, R.id.text_view_app_version));
        assertEquals(PACKAGE, text(activity, R.id.text_view_package_name));
        assertEquals("21", text(activity, R.id.text_view_version_code));
        // These come straight from the intent extras; no lookup runs because total_size is above
        // 0.
        assertEquals("1.5 MB", text(activity, R.id.text_view_total_size));
        assertEquals("100.0 kB", text(activity, R.id.text_view_cache_size));
        assertEquals("400.0 kB", text(activity, R.id.text_view_data_size));
        assertEquals("1.0 MB", text(activity, R.id.text_view_code_size));
        assertEquals("Internal Storage", text(activity, R.id.text_view_install_location));

        assertNotNull(row(activity, "CameraActivity"));
        assertNull(row(activity, "Hidden"));
        TableLayout table = activity.findViewById(R.id.information_table);
        // The permissions header must sit directly after the last activity row.
        assertEquals(R.id.text_view_permissions, table.getChildAt(table.indexOfChild(row(activity, "CameraActivity")) + 1).getId());

        assertNull(((ImageView) row(activity, "INTERNET").getChildAt(1)).getDrawable());
        assertNotNull(((ImageView) row(activity, "CAMERA").getChildAt(1)).getDrawable());
        // Tapping a permission's name shows its full name in a dialog.
        row(activity, "CAMERA").getChildAt(0).performClick();
        assertEquals("android.permission.CAMERA", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aNewIntentReplacesTheRowsOfTheAppShownBefore() {
        install("org.notes", "Notes");
        Intent camera = new Intent().putExtra("package_name", PACKAGE);
        ActivityController<AppInfoActivity> controller = start(camera);
        // Reusing the same screen for an app with no activities or permissions must remove the
        // earlier rows and hide the header.
        controller.newIntent(new Intent().putExtra("package_name", "org.notes"));
        AppInfoActivity activity = controller.get();
        assertNull(row(activity, "CameraActivity"));
        assertNull(row(activity, "INTERNET"));
        assertEquals(View.GONE, activity.findViewById(R.id.text_view_permissions).getVisibility());

        controller.newIntent(camera);
        TableLayout table = activity.findViewById(R.id.information_table);
        assertEquals(R.id.text_view_permissions, table.getChildAt(table.indexOfChild(row(activity, "CameraActivity")) + 1).getId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_view_permissions).getVisibility());
        // CAMERA being the last row shows that switching back did not add a second set of
        // permission rows.
        assertEquals(table.getChildCount() - 1, table.indexOfChild(row(activity, "CAMERA")));
    }

    @Test
    public void loadsTheSizesWhenTheSenderHasNone() throws Exception {
        // The expected "1.5 MB" and "400.0 kB" fit a data figure that includes the cache:
        // 1,000,000 + (500,000 − 100,000) + 100,000.
        sizes(PACKAGE, 1_000_000, 500_000, 100_000);
        // A total_size of 0 makes the screen look the sizes up itself.
        AppInfoActivity activity = open(new Intent().putExtra("package_name", PACKAGE).putExtra("total_size", 0L));
        // Polled because the sizes arrive on another thread.
        waitFor(() -> text(activity, R.id.text_view_total_size).equals("1.5 MB"));
        assertEquals("400.0 kB", text(activity, R.id.text_view_data_size));
    }

    @Test
    public void unknownPackageClosesTheScreen() {
        // No package of this name is installed.
        AppInfoActivity activity = open(new Intent().putExtra("package_name", "org.none"));
        assertEquals("App not found.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchesTheApp() {
        ComponentName main = new ComponentName(PACKAGE, "org.camera.CameraActivity");
        // A launcher entry for this activity lets the launch button resolve the app's main screen.
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        AppInfoActivity activity = open();
        activity.findViewById(R.id.button_launch).performClick();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void launchFailsWithoutLauncherEntryOrWhenDisabled() {
        AppInfoActivity activity = open();
        // Without a launcher entry the launch fails with a toast.
        activity.findViewById(R.id.button_launch).performClick();
        assertEquals("Failed to launch app.", ShadowToast.getTextOfLatestToast());

        info.applicationInfo.enabled = false;
        // Opening again reinstalls info, now disabled, so the button shows a dialog and starts
        // nothing.
        activity = open();
        activity.findViewById(R.id.button_launch).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("This app is disabled"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playButtonLaunchesItsActivity() {
        AppInfoActivity activity = open();
        // The second cell of an activity row is its play button.
        row(activity, "CameraActivity").getChildAt(1).performClick();
        assertEquals(new ComponentName(PACKAGE, "org.camera.CameraActivity"), shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void uninstallClosesTheScreenOnlyWhenItSucceeded() {
        AppInfoActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        assertEquals("package:" + PACKAGE, uninstall.intent.getDataString());
        // EXTRA_RETURN_RESULT asks the uninstaller to return a result code, which the steps below
        // feed back.
        assertTrue(uninstall.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));

        // Cancel leaves the screen open, a user-defined code means failure with a toast, and only
        // RESULT_OK closes it.
        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_FIRST_USER, null);
        assertEquals("Uninstall failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultReachesAScreenRecreatedMeanwhile() {
        ActivityController<AppInfoActivity> controller = start(new Intent().putExtra("package_name", PACKAGE));
        shadowOf(controller.get()).clickMenuItem(R.id.menu_delete);
        // Recreating builds a new instance, and the uninstall result, sent with request code 1
        // here, must still close it.
        controller.recreate();
        controller.get().onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void systemAppIsSentToItsSystemPageInstead() {
        // A system app cannot be removed here, so delete offers the system settings page instead.
        info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        AppInfoActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This app is a system app"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog click posted to the main looper before checking for the started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void infoButtonOpensTheSystemPage() {
        AppInfoActivity activity = open();
        activity.findViewById(R.id.button_info).performClick();
        IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        assertEquals("package:" + PACKAGE, details.intent.getDataString());
        // The settings page is opened with request code 2.
        assertEquals(2, details.requestCode);
        shadowOf(activity).receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        // No dialog is left showing once the settings page returns.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void addHandler(String uri) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = activity("org.handler.View", true);
        // Makes a VIEW intent for exactly this URI resolve to a handler.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), handler);
    }

    @Test
    public void storeButtonOpensTheStoreAppOrElseTheWebPage() {
        // With activity checks on, starting an intent that nothing resolves throws, so only a URI
        // with a handler can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        addHandler("https://play.google.com/store/apps/details?id=" + PACKAGE);
        AppInfoActivity activity = open();
        activity.findViewById(R.id.button_store).performClick();
        // With only the web page resolvable, the store button opens the web address.
        assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());

        addHandler("market://details?id=" + PACKAGE);
        activity.findViewById(R.id.button_store).performClick();
        // Once the market scheme has a handler, it is chosen over the web page.
        assertEquals("market://details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
