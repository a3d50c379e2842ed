/*
 * Resolves theme attributes to resource ids or colours, then derives icon colours for controls
 * drawn on the theme's primary colour. Active icons are whichever of black or white reads better,
 * and inactive icons are that colour blended halfway to the background. getIconColor and
 * getInactiveIconColor expect a context built by createThemedContext.
 */
package com.ixviRex.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads resources and colours from theme attributes and derives the player controls' colours. */
public class ThemeUtils {

    /** Returns the resource an attribute of the context's theme refers to, 0 when it has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows attribute references through to the final value before resourceId is read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** Returns the colour a theme attribute holds, 0 when it has none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        // The TypedArray is recycled once the value is read; 0, transparent, is the fallback when
        // the attribute is unset.
        a.recycle();
        return color;
    }

    /** Returns the context with the theme (e.g. the toolbar theme) laid over its own. */
    public static Context createThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** Returns the primary colour of the theme laid over the context's own. */
    public static int getThemePrimaryColor(Context context, int theme) {
        return resolveColor(createThemedContext(context, theme), R.attr.colorPrimary);
    }

    /** Returns black or white, whichever reads better on the background colour. */
    public static int getReadableColor(int background) {
        // Luminance runs from 0 to 1; a light grey above 0.5 gets black, and exactly 0.5 or darker
        // gets white.
        return ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** Returns the active colour halfway toward the background colour, for controls that are off. */
    public static int getMutedColor(int background, int active) {
        // Ratio 0.5 mixes every channel, alpha included, evenly, e.g. white on black gives a grey
        // at about half intensity.
        return ColorUtils.blendARGB(active, background, 0.5f);
    }

    /** Returns the colour of active icons on the themed context's primary colour. */
    public static int getIconColor(Context themedContext) {
        return getReadableColor(resolveColor(themedContext, R.attr.colorPrimary));
    }

    /** Returns the colour of inactive icons on the themed context's primary colour. */
    public static int getInactiveIconColor(Context themedContext, int activeColor) {
        return getMutedColor(resolveColor(themedContext, R.attr.colorPrimary), activeColor);
    }
}
