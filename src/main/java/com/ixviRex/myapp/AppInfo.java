/*
 * Resolves the app's display name from its label: the label's string resource id when the manifest
 * gives one, otherwise the package manager's label text, with -1 marking the second case.
 */
package com.ixviRex.myapp;

import android.content.Context;

/** The app's name, as the share text names it. */
public class AppInfo {

    /** Returns the string resource of the app's label, or -1 when the label is not a resource. */
    public static int getAppNameIndex(Context context) {
        // labelRes is 0 for a literal label; 0 is mapped to -1 so callers have one marker for "not
        // a resource".
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : -1;
    }

    /** Returns the app's name from the index getAppNameIndex gave, or the package's label for -1. */
    public static String getAppName(Context context, int index) {
        if (index != -1)
            return context.getString(index);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
