/*
 * Plain holder for one download-cache entry. The cache and the screens read and write its public
 * or package-visible fields directly, with no checks between them.
 */
package com.ixviRex.myapp;

/** One track's entry in the download cache: its status, whether its file is cached, and that file. */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Starts at NONE, so items from empty() read as untracked.
     */
    public CacheItemStatus status = CacheItemStatus.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean cached;
    /** Local path of the downloaded file, or "" when none was chosen yet. */
    public String fileName = "";
    /** Set through AudioCacheService.setProgress; the screens reset it to 0. */
    int progress;

    /** A fresh item with status NONE, for URIs the cache does not track. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
