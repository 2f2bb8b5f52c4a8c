/*
 * Plain holder that its users fill field by field. The size fields keep 0 until AppManager fills
 * them, and MainActivity reads a totalSize of 0 as unknown.
 */
package com.galteria.util;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * One row of a list: an installed package, or a package archive found on storage (apkFile).
 * Sizes are in bytes.
 */
public class ApplicationData {
    public String name;
    public Drawable icon;
    public PackageInfo packageInfo;
    public long totalSize;
    public long totalCacheSize;
    public long totalDataSize;
    public long totalCodeSize;
    public boolean isSystemApp;
    public File apkFile;
}
