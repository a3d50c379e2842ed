/*
 * An enum with one constant: STREAM is the only mode.
 */
package com.ixviRex.myapp;

/** How the podcast player gets its tracks; kept in the app's preferences by PodcastPreferences. */
public enum PlayerMode {
    STREAM
}
