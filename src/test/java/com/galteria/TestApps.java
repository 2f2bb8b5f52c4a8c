/*
 * Sets up test state and helpers for the activity tests. install builds a package with app and
 * hands it to the shadow package manager, and sizes registers storage stats for it on the default
 * volume for the current user. launch resolves the app's launcher intent and drives that activity
 * through setup, and waitFor pumps the main looper while other threads finish work. Packages and
 * sizes must be registered before launch so the first load sees them.
 */
package com.galteria;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Installed packages and their sizes for Robolectric's system services, and the app's start. */
final class TestApps {

    /**
     * Returns the registered info so a caller can inspect it.
     */
    static PackageInfo install(String packageName, String label) {
        PackageInfo info = app(packageName, label);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /** A package to install once the test has added to it. */
    static PackageInfo app(String packageName, String label) {
        // Every package gets the same version values and a source path under /data/app for its
        // name.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        info.versionCode = 21;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        info.applicationInfo.enabled = true;
        return info;
    }

    /** The data bytes include the cache, as the system counts them. */
    static void sizes(String packageName, long codeBytes, long dataBytes, long cacheBytes) {
        StorageStats stats = new StorageStats();
        stats.codeBytes = codeBytes;
        stats.dataBytes = dataBytes;
        stats.cacheBytes = cacheBytes;
        StorageStatsManager manager = RuntimeEnvironment.getApplication().getSystemService(StorageStatsManager.class);
        // Stats are keyed by volume, package and user, so a lookup for another volume or user
        // finds none.
        shadowOf(manager).addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), stats);
    }

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // The intent is null when no launcher activity exists, and the next line would then throw
        // NullPointerException.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.galteria");
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible, so its views are
        // laid out on return.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until done holds, for work that other threads post to it. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 1000 rounds of 10 ms sleeps, about 10 s plus looper time. Each
        // round runs posted tasks before checking, and the sleep gives background threads time to
        // post more.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        // fail throws an AssertionError, so a condition that never holds fails the test.
        fail("timed out");
    }
}
