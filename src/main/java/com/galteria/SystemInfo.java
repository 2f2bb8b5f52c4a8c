/*
 * Fills a screen of text views, once in onCreate, with facts about the device: system name, kernel
 * version, API level, brand, model, display metrics, language, total internal and external
 * storage, and total RAM. Nothing is refreshed after creation, and storage and RAM totals are
 * formatted by FormattingUtils.formatByteCount.
 */
package com.galteria;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.galteria.util.FormattingUtils;
import com.galteria.util.SystemUtils;

import java.util.Locale;

public class SystemInfo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_info);

        TextView os = findViewById(R.id.text_view_operating_system);
        os.setText(SystemUtils.getDeviceInfo(this, SystemUtils.DeviceInfo.DEVICE_SYSTEM_NAME));

        TextView osVersion = findViewById(R.id.text_view_operating_system_version);
        // Read from the Java system property os.version rather than from Build.VERSION.
        osVersion.setText(System.getProperty("os.version"));

        TextView osAPILevel = findViewById(R.id.text_view_operating_system_api_level);
        osAPILevel.setText(String.valueOf(android.os.Build.VERSION.SDK_INT));

        TextView device = findViewById(R.id.text_view_brand);
        device.setText(android.os.Build.BRAND);

        TextView model = findViewById(R.id.text_view_model);
        model.setText(android.os.Build.MODEL);

        TextView screenMetrics = findViewById(R.id.text_view_screen_metrics);
        screenMetrics.setText(SystemUtils.getDisplayMetrics(this));

        TextView systemLanguage = findViewById(R.id.text_view_system_language);
        systemLanguage.setText(Locale.getDefault().getDisplayLanguage());

        TextView internalDiskSpace = findViewById(R.id.text_view_internal_disk_space);
        // Total size of the filesystem holding the data directory, the user's internal storage.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // Block count times block size gives the full size of the filesystem, not its free space;
        // the long getters exist only from API 18 (JELLY_BEAN_MR2).
        long total;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            total = (statFs.getBlockCountLong() * statFs.getBlockSizeLong());
        } else {
            // Casting one factor to long makes the multiply 64-bit: 1,000,000 blocks of 4096 bytes
            // is 4,096,000,000, past the int maximum of 2,147,483,647.
            total = ((long) statFs.getBlockCount() * statFs.getBlockSize());
        }
        internalDiskSpace.setText(FormattingUtils.formatByteCount(total, true));

        // Only the MEDIA_MOUNTED state counts; any other state, a read-only mount included, shows
        // the placeholder text.
        boolean hasSDCard = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
        TextView externalDiskSpace = findViewById(R.id.text_view_external_disk_space);
        if (hasSDCard) {
            // Reuses statFs and total with the same API 18 split as the internal storage.
            statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                total = (statFs.getBlockCountLong() * statFs.getBlockSizeLong());
            } else {
                total = ((long) statFs.getBlockCount() * statFs.getBlockSize());
            }
            externalDiskSpace.setText(FormattingUtils.formatByteCount(total, true));
        } else {
            externalDiskSpace.setText("(No SD card mounted)");
        }

        ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills memInfo in place, and totalMem is then read from it in bytes.
        actManager.getMemoryInfo(memInfo);
        long totalMemory = memInfo.totalMem;
        TextView totalRAM = findViewById(R.id.text_view_total_ram);
        totalRAM.setText(FormattingUtils.formatByteCount(totalMemory, true));

    }

}
