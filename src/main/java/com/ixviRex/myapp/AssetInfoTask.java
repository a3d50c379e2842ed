/*
 * Fills track info for an asset by pointing a MediaMetadataRetriever at the asset's descriptor and
 * handing it to readTags; the finally block releases the retriever and closes the descriptor
 * whether reading succeeds or throws.
 */
package com.ixviRex.myapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the title and bitrate tags of an asset track. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(OnTrackInfoAvailableListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult load(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes inside the larger packaged
            // file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } finally {
            retriever.release();
            afd.close();
        }
    }
}
