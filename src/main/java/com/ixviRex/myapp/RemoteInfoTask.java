/*
 * Runs MediaMetadataRetriever on a remote URL in the background through TrackInfoTask and returns
 * what readTags extracts.
 */
package com.ixviRex.myapp;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title and bitrate tags of a remote track, given its URL. */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(OnTrackInfoAvailableListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult load(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty; a source that cannot be opened throws here, and
            // TrackInfoTask reports that as an error.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            // Runs in finally, so the retriever is released even when reading fails.
            retriever.release();
        }
    }
}
