/*
 * Reads the podcast player mode from the app's default shared preferences, where it is kept as an
 * enum name.
 */
package com.ixviRex.myapp;

import android.content.Context;
import android.preference.PreferenceManager;

/** The podcast player settings kept in the app's default preferences. */
public class PodcastPreferences {

    /**
     * Also the key under which the mode is written.
     */
    static final String KEY_PLAYER_MODE = "player_mode";

    /** The stored player mode, STREAM when none is stored. */
    public static PlayerMode getPlayerMode(Context context) {
        // valueOf throws IllegalArgumentException when the stored string matches no PlayerMode
        // name.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
