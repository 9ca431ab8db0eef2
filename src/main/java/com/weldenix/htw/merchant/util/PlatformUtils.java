/*
 * Package and storage lookups. A package that PackageManager can't find gives version 0 or false
 * instead of an exception.
 */
package com.weldenix.htw.merchant.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PlatformUtils {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Version 0 makes any positive server versionCode look newer in MainActivity's update
            // check.
            return 0;
        }
    }

    public static boolean isInstallApk(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getSystemStoragePath(Context context) {
        // The app-specific external files directory, given as a path string.
        return context.getExternalFilesDir(null).getPath();
    }
}
