/*
 * Callbacks for a TrackInfoTask's outcome; only onTrackInfoAvailable must be implemented.
 */
package com.ixviRex.myapp;

/** Receives the result of a TrackInfoTask on the UI thread. */
public interface OnTrackInfoAvailableListener {
    /** The info was read. */
    void onTrackInfoAvailable(LoadResult result);

    /** The info could not be read; by default the empty result is handed on. */
    default void onTrackInfo(LoadResult result, String message) {
        // The default ignores both arguments.
        onTrackInfoAvailable(LoadResult.empty());
    }
}
