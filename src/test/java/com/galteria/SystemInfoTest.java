/*
 * Registers fake filesystem stats for the data, root and external storage directories and a total
 * memory figure. It then builds SystemInfo fresh for each test and compares each text view with
 * the value expected from those numbers. The external storage state set before the activity is
 * built decides whether a card size or a message appears.
 */
package com.galteria;

import static com.galteria.TestApps.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {

    @Before
    public void setUp() {
        // The arguments are block count, free blocks and available blocks, with Robolectric's
        // 4096-byte blocks: 1,000,000 × 4096 = 4,096,000,000 bytes, shown below as "4.1 GB". The
        // root directory's blocks are not part of that figure.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 0, 0);
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 250_000, 0, 0);
        // 500,000 × 4096 = 2,048,000,000 bytes, shown as "2.0 GB".
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 500_000, 0, 0);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3,000,000,000 bytes shows as "3.0 GB" in decimal units.
        memory.totalMem = 3_000_000_000L;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    @Test
    public void showsTheDeviceSummary() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SystemInfo activity = Robolectric.setupActivity(SystemInfo.class);
        assertEquals("Android " + Build.VERSION.RELEASE, text(activity, R.id.text_view_operating_system));
        assertEquals(System.getProperty("os.version"), text(activity, R.id.text_view_operating_system_version));
        assertEquals("35", text(activity, R.id.text_view_operating_system_api_level));
        assertEquals(Build.BRAND, text(activity, R.id.text_view_brand));
        assertEquals(Build.MODEL, text(activity, R.id.text_view_model));
        // No qualifiers are configured here, so Robolectric's default screen metrics apply.
        assertEquals("320 x 470 px, 160 dpi", text(activity, R.id.text_view_screen_metrics));
        assertEquals(Locale.getDefault().getDisplayLanguage(), text(activity, R.id.text_view_system_language));
        assertEquals("4.1 GB", text(activity, R.id.text_view_internal_disk_space));
        assertEquals("2.0 GB", text(activity, R.id.text_view_external_disk_space));
        assertEquals("3.0 GB", text(activity, R.id.text_view_total_ram));
    }

    @Test
    public void saysWhenNoCardIsMounted() {
        // With the card removed, the external row shows a message in place of a size.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SystemInfo activity = Robolectric.setupActivity(SystemInfo.class);
        assertEquals("(No SD card mounted)", text(activity, R.id.text_view_external_disk_space));
    }
}
