package com.mivorio.dev876742.app999136;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Handler;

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

    /**
     * Reads an item's info into callbacks bound to it: a live stream's status into tags (a
     * stream that tells nothing is handed back as its address, to be kept, and is shown through
     * noDetails), a file's tags into details, and an asset that cannot be opened into noDetails.
     */
    static TrackInfoTask<?> start(Context context, String folder, final AudioItem item, final AudioTagDialog.TextInputListener tags,
            final TrackDetailsListener details, Runnable noDetails) {
        if (item.stream.isLive()) {
            HtmlMetadataLoader status = new HtmlMetadataLoader(new OnTrackInfoListener() {
                @Override
                public void onTrackInfo(AudioItem audioItem, AudioTag info) {
                    if (info == AudioTag.empty()) {
                        tags.onTextInput(item.url, DialogInterface.BUTTON_POSITIVE);
                        noDetails.run();
                    } else {
                        tags.onAudioTagPicked(info);
                    }
                }
            });
            status.execute(item.url);
            return status;
        }
        OnTrackInfoListener fileTags = new OnTrackInfoListener() {
            @Override
            public void onTrackInfo(AudioItem audioItem, AudioTag info) {
                TrackDetails found = null;
                if (info != AudioTag.empty()) {
                    found = new TrackDetails();
                    found.artist = info.getArtist();
                    found.album = info.getAlbum();
                    found.year = info.getYear();
                }
                details.onTrackDetails(found);
            }
        };
        if (item.isAsset()) {
            try {
                AssetFileDescriptor asset = context.getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                AssetMetadataLoader tagsOfAsset = new AssetMetadataLoader(fileTags);
                tagsOfAsset.execute(asset);
                return tagsOfAsset;
            } catch (IOException e) {
                e.printStackTrace();
                new Handler().post(noDetails);
                return null;
            }
        }
        UrlMetadataLoader tagsOfFile = new UrlMetadataLoader(fileTags);
        tagsOfFile.execute(item.url);
        return tagsOfFile;
    }
}
