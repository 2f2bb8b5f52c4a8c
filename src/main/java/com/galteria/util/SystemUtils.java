/*
 * Builds the text lines of the system information screen: the platform release name and the
 * display's size and density.
 */
package com.galteria.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class SystemUtils {

    public enum DeviceInfo {
        DEVICE_SYSTEM_NAME
    }

    public static String getDeviceInfo(Context context, DeviceInfo info) {
        switch (info) {
            case DEVICE_SYSTEM_NAME:
                return "Android " + Build.VERSION.RELEASE;
            default:
                // Any constant without its own case gives an empty string.
                return "";
        }
    }

    /** Width x height in pixels, and the density, such as "1080 x 1920 px, 420 dpi". */
    public static String getDisplayMetrics(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + " x " + dm.heightPixels + " px, " + dm.densityDpi + " dpi";
    }
}
