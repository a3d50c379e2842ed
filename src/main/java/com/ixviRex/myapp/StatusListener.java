/*
 * A single callback carrying the item's uri and the CacheItemStatus it was just given.
 */
package com.ixviRex.myapp;

/** Told by an AudioCacheMap whenever the status of one of its items is set. */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
}
