/*
 * Has a single method, so a lambda can stand for it.
 */
package com.ixviRex.myapp;

/** Receives a track's tags. */
public interface MetadataCallback {
    void onMetadata(TrackInfo trackInfo);
}
