/*
 * Whole seconds come from integer division, so 61999 ms gives "1:01"; minutes never roll over into
 * hours.
 */
package com.ixviRex.myapp;

import java.util.Locale;

/** Formats a playback time in milliseconds as "m:ss". */
public class TimeFormat {

    /** Returns the time as minutes and two-digit seconds, "0:00" for zero. */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
