/*
 * Both methods have empty bodies; calling either has no effect.
 */
package com.ixviRex.myapp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ad and leaves the ad container
 * empty.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refreshAd() {
    }
}
