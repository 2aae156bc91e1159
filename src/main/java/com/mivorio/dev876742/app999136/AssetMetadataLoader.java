/*
 * Reads the tags of a track bundled as an asset on a TrackInfoTask: a MediaMetadataRetriever is
 * pointed at the asset's byte range, and the tags come from UrlMetadataLoader.readTags.
 */
package com.mivorio.dev876742.app999136;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled with the app.
 */
class AssetMetadataLoader extends TrackInfoTask<AssetFileDescriptor> {

    AssetMetadataLoader(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    AudioTag load(AssetFileDescriptor asset) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to this asset's slice of the file behind the
            // descriptor.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return UrlMetadataLoader.readTags(retriever);
        } finally {
            // The finally block releases the retriever and closes the descriptor once the tags are
            // read or the read fails, so callers must not reuse the descriptor.
            retriever.release();
            asset.close();
        }
    }
}
