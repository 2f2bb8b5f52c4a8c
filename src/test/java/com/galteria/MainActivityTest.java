/*
 * Drives MainActivity through Robolectric with two packages registered in TestApps, launched the
 * way the launcher starts it. Before every test, start rebuilds the shared fields and pumps the
 * main looper until the list adapter shows its rows and the first row's sizes have arrived. Each
 * test then reads rendered rows, clicks or checks items, or picks menu entries, and inspects the
 * intents the activity started through its shadow.
 */
package com.galteria;

import static com.galteria.TestApps.install;
import static com.galteria.TestApps.launch;
import static com.galteria.TestApps.sizes;
import static com.galteria.TestApps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galteria.adapters.ApplicationEntryAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;
    private ListView list;
    private ApplicationEntryAdapter adapter;

    @Before
    public void start() throws Exception {
        // Install and sizes must run before launch so that the first load sees these packages.
        install("org.zeta", "Zeta");
        // The lowercase label still sorts ahead of "Zeta" in the test below, while a plain string
        // comparison would put 'Z' (90) before 'a' (97), so the expected order ignores case.
        install("org.alpha", "alpha");
        // Code 1,000,000 plus data 500,000 gives the 1.5 MB total; the 100,000 of cache sits
        // inside the data figure.
        sizes("org.alpha", 1_000_000, 500_000, 100_000);
        controller = launch();
        activity = (MainActivity) controller.get();
        list = activity.findViewById(R.id.list_view_apps);
        adapter = (ApplicationEntryAdapter) list.getAdapter();
        // The count covers these two packages plus a third row labelled "Installed Apps". Sizes
        // load after the rows appear, so the test also waits for a nonzero total on row 0.
        waitFor(() -> adapter.getCount() == 3 && adapter.getItem(0).totalSize > 0);
    }

    /**
     * Builds a fresh row with no recycled view and reads the text of one of its child views.
     */
    private String rowText(int position, int id) {
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsInstalledAppsByNameWithTheirSizes() {
        assertEquals("alpha", rowText(0, R.id.apk_name));
        assertEquals("Installed Apps", rowText(1, R.id.apk_name));
        assertEquals("Zeta", rowText(2, R.id.apk_name));
        // 1,500,000 bytes in decimal units shows as 1.5 MB.
        assertEquals("1.5 MB", rowText(0, R.id.application_size));
    }

    @Test
    public void searchFieldFiltersByName() throws Exception {
        ((EditText) activity.findViewById(R.id.edit_text_search)).setText("ZE");
        // "ZE" matches only "Zeta", so the filter ignores case, and its result is posted to the
        // looper, which is why the test waits.
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("Zeta", adapter.getItem(0).name);
        // Clearing the adapter empties it, which the test again sees only after the looper runs.
        adapter.clear();
        waitFor(() -> adapter.getCount() == 0);
    }

    @Test
    public void tappingARowOpensItsDetailsWithTheLoadedSizes() {
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("org.alpha", intent.getStringExtra("package_name"));
        // Total 1,000,000 + 500,000; data 500,000 − 100,000 cache = 400,000; the apk size is the
        // code bytes.
        assertEquals(1_500_000, intent.getLongExtra("total_size", 0));
        assertEquals(100_000, intent.getLongExtra("cache_size", 0));
        assertEquals(400_000, intent.getLongExtra("data_size", 0));
        assertEquals(1_000_000, intent.getLongExtra("apk_size", 0));

        // Row 2 is "Zeta", which had no sizes registered, so its details intent carries no size
        // extras.
        list.performItemClick(null, 2, 2);
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("total_size"));
    }

    @Test
    public void selectedAppsAreHighlightedAndUninstalled() throws Exception {
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        assertEquals(2, adapter.getSelectedCount());
        // A checked row gets the highlight colour as its background, and the unchecked row 1 gets
        // colour 0.
        assertEquals(0x9934B5E4, ((ColorDrawable) adapter.getView(0, null, list).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) adapter.getView(1, null, list).getBackground()).getColor());

        // The delete entry is a menu view, so it is looked up in the window's decor view, not in
        // the content layout.
        View delete = activity.getWindow().getDecorView().findViewById(R.id.menu_delete);
        assertTrue(delete.performClick());
        Set<String> uninstalled = new HashSet<>();
        // Drains every started intent. A set is used because the order of the uninstall requests
        // is not checked.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, intent.getAction());
            uninstalled.add(intent.getDataString());
        }
        assertEquals(new HashSet<>(Arrays.asList("package:org.alpha", "package:org.zeta")), uninstalled);
        // The selection is cleared once the uninstall requests are sent.
        assertEquals(0, adapter.getSelectedCount());

        // After the package is gone, pausing and resuming makes the activity reload, leaving two
        // rows.
        shadowOf(activity.getPackageManager()).removePackage("org.zeta");
        controller.pause().resume();
        waitFor(() -> adapter.getCount() == 2);
    }

    @Test
    public void selectionFollowsItsAppThroughTheSearch() throws Exception {
        // Checks "Zeta" at position 2 before filtering; after the filter it is row 0, yet it stays
        // highlighted and is the one deleted. The selection follows the package, not the position.
        list.setItemChecked(2, true);
        ((EditText) activity.findViewById(R.id.edit_text_search)).setText("ZE");
        waitFor(() -> adapter.getCount() == 1);
        assertEquals(0x9934B5E4, ((ColorDrawable) adapter.getView(0, null, list).getBackground()).getColor());
        activity.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        assertEquals("package:org.zeta", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void optionsMenuOpensTheOtherScreens() {
        // Each menu entry starts its own activity, found by class name in the next started intent.
        shadowOf(activity).clickMenuItem(R.id.menu_apk_finder);
        assertEquals(AppInstallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_system_info);
        assertEquals(SystemInfo.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
