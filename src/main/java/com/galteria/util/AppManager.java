/*
 * Static helpers over the package manager: find a package's record, tell whether it is installed,
 * read its version code and open its system settings page. fillPackageSizeInfo gets the code, data
 * and cache sizes in the background. From API 26 it runs a StorageStatsManager query on
 * AsyncTask's pool; before that it calls the hidden getPackageSizeInfo through reflection. Both
 * routes end in fill, which writes the four size fields of the given ApplicationData and then
 * calls the callback on that background thread. Callers must therefore move any view work to the
 * UI thread themselves.
 */
package com.galteria.util;

import android.app.Activity;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;

public class AppManager {

    /** Called once a package's sizes are filled in, on a background thread. */
    public interface FillPackageSizeCallback {
        void onFinishedLoading();
    }

    /** The installed package of that name, or null when there is none. */
    public static PackageInfo getAppInfo(Context context, String packageName) {
        try {
            // Flags 0 return the basic record without activities or permissions.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return getAppInfo(context, packageName) != null;
    }

    public static int getVersionCode(Context context, String packageName) {
        // Expects an installed package, since getAppInfo gives null for any other name.
        return getAppInfo(context, packageName).versionCode;
    }

    public static void showInstalledAppDetails(Activity activity, String packageName, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        // The request code comes back with the result in the activity's onActivityResult, so
        // callers can tell this page from their other requests.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the package's code, data and cache sizes from the system into data, then calls the
     * callback off the UI thread. When the system gives no sizes, the callback is not called.
     */
    public static void fillPackageSizeInfo(final Context context, final ApplicationData data, final FillPackageSizeCallback callback) {
        final String packageName = data.packageInfo.packageName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        StorageStatsManager manager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                        // Only the default internal volume is queried, for the user this process
                        // runs as.
                        StorageStats stats = manager.queryStatsForPackage(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle());
                        // The data bytes include the cache
                        fill(data, stats.getAppBytes(), stats.getDataBytes() - stats.getCacheBytes(), stats.getCacheBytes(), callback);
                    } catch (Exception e) {
                        // Unknown package, or no usage access: the sizes stay unknown
                    }
                }
            });
        } else {
            try {
                // Hidden before API 26; the observer is called on a binder thread
                PackageManager.class.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class)
                        .invoke(context.getPackageManager(), packageName, new IPackageStatsObserver.Stub() {
                            @Override
                            public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
                                // A failed lookup leaves the fields at 0 and calls nothing.
                                if (succeeded)
                                    fill(data, stats.codeSize, stats.dataSize, stats.cacheSize, callback);
                            }
                        });
            } catch (Exception e) {
                // Not available on this release: the sizes stay unknown
            }
        }
    }

    private static void fill(ApplicationData data, long codeSize, long dataSize, long cacheSize, FillPackageSizeCallback callback) {
        // Fields are written before the callback so that a redraw it triggers sees every size;
        // example: 1,000,000 + 400,000 + 100,000 gives totalSize 1,500,000.
        data.totalCodeSize = codeSize;
        data.totalDataSize = dataSize;
        data.totalCacheSize = cacheSize;
        data.totalSize = codeSize + dataSize + cacheSize;
        callback.onFinishedLoading();
    }
}
