package com.mivorio.dev876742.app999136;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata in the background and hands it, with the track, to the listener; a
 * source that cannot be read gives the empty tag.
 */
abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, AudioTag> {

    interface OnTrackInfoListener {
        void onTrackInfo(AudioItem item, AudioTag info);
    }

    private final OnTrackInfoListener listener;
    /**
     * The track the metadata is read for.
     */
    AudioItem item;

    TrackInfoTask(OnTrackInfoListener listener) {
        this.listener = listener;
    }

    abstract AudioTag load(Source source) throws IOException;

    @SafeVarargs
    @Override
    protected final AudioTag doInBackground(Source... sources) {
        try {
            return load(sources[0]);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return AudioTag.empty();
        }
    }

    @Override
    protected void onPostExecute(AudioTag info) {
        listener.onTrackInfo(item, info);
    }
}
