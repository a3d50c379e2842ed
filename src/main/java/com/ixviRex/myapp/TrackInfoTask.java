/*
 * Subclasses supply load for a single parameter. doInBackground runs it off the UI thread and
 * turns any exception into a null result and a saved message, and onPostExecute sends the outcome
 * to the listener. readTags is a shared helper for retriever-based loads.
 */
package com.ixviRex.myapp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads track info in the background and reports it to its listener on the UI thread:
 * onTrackInfoAvailable on success, onTrackInfo(result, message) on failure, nothing once cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadResult> {
    private final OnTrackInfoAvailableListener listener;
    private String errorMessage;

    protected TrackInfoTask(OnTrackInfoAvailableListener listener) {
        this.listener = listener;
    }

    /** Reads the info for the parameter; throws when it cannot. */
    protected abstract LoadResult load(P param) throws Exception;

    @Override
    protected LoadResult doInBackground(P... params) {
        try {
            // Only the first parameter is used; executing with none throws
            // ArrayIndexOutOfBoundsException, which is caught like any load failure.
            return load(params[0]);
        } catch (Exception e) {
            // Written on the background thread and read in onPostExecute, which AsyncTask runs
            // afterwards.
            errorMessage = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // A load that returns null without throwing also takes the error path, with a null
        // message.
        if (result != null)
            listener.onTrackInfoAvailable(result);
        else
            listener.onTrackInfo(null, errorMessage);
    }

    /**
     * The title and bitrate (bit/s in the tag, kbit/s in the result) of the retriever's data source.
     */
    static LoadResult readTags(MediaMetadataRetriever retriever) {
        LoadResult result = new LoadResult();
        result.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null)
            result.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        return result;
    }
}
