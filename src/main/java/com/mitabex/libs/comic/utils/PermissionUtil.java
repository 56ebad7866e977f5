/*
 * Checks the running app's package name against a fixed list, logging a warning when none matches.
 */
package com.mitabex.libs.comic.utils;

import android.content.Context;
import android.util.Log;

public class PermissionUtil {

    private static String TAG = "PermissionUtil";

    private static final String[] PERMISSIONED_PACKAGES = {
            "com.mitabex.comic",
            "com.mitabex.sample.comic",
            "com.mileno.ebook.viewer.type2",
            "com.mileno.viewer"
    };

    public static boolean hasPermission(Context context) {

        String packageName = context.getPackageName();

        for (String permissionedPackage : PERMISSIONED_PACKAGES) {
            // Each list entry is used as a regular expression, so the whole package name must
            // match it.
            if (packageName.matches(permissionedPackage)) {
                return true;
            }
        }

        Log.w(TAG, "Unauthorized package name");

        return false;
    }
}
