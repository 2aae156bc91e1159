/*
 * Reads the title, artist, album and year tags of a file at a URL. load hands the URL and an empty
 * header map to a MediaMetadataRetriever and reads the tags through readTags, and the finally
 * block releases the retriever even when setDataSource throws.
 */
package com.mivorio.dev876742.app999136;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
class UrlMetadataLoader extends TrackInfoTask<String> {

    UrlMetadataLoader(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    AudioTag load(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            retriever.release();
        }
    }

    static AudioTag readTags(MediaMetadataRetriever retriever) {
        AudioTag tag = new AudioTag();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // Only the title falls back to an empty string; artist, album and year stay null when the
        // file lacks those tags.
        tag.title = title != null ? title : "";
        tag.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tag.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tag.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tag;
    }
}
