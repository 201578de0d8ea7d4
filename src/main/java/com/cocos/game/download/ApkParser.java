/*
 * Answers two package questions for the download code: which package an APK file on disk declares,
 * and whether a package is installed on the device; both report failure as an empty string or
 * false instead of throwing.
 */
package com.cocos.game.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApkParser {
    public static String getPackageName(Context context, String apkPath) {
        if (apkPath == null || apkPath.isEmpty()) return "";

        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0 asks for basic info only; a null result means the archive could not be
            // parsed.
            PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0);
            if (pi != null && pi.packageName != null) {
                return pi.packageName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isAppInstalled(Context context, String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) return false;
        try {
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
