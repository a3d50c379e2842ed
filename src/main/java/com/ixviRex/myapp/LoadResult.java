/*
 * Value holder filled by a TrackInfoTask; its fields are set directly, and a single shared
 * instance stands for "no data".
 */
package com.ixviRex.myapp;

/** Track info read by a TrackInfoTask: a stream's Shoutcast status, or a file's title and bitrate. */
public class LoadResult {
    /**
     * Shared by every caller of empty(), so it must never be written to; a write would show in all
     * of them.
     */
    private static final LoadResult EMPTY = new LoadResult();

    /** The stream's song title (or the file's title tag). */
    String title = "";
    /** Stream status, 0 = offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    /**
     * The one "no data" result; callers compare with it by identity.
     */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getTitle() {
        return title != null ? title : "";
    }
}
