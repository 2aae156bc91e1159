package com.mivorio.dev876742.app999136;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

/**
 * The owner of the 556319 track-info callbacks (the classes nested in it). No screen, title or
 * track list of 556319 exists, so this is the Audio556249 screen with its track info read through
 * those callbacks; it is not declared as a screen.
 */
class Audio556319 extends Audio556249 {

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id != DIALOG_GETTING_TRACK_INFO) {
            super.onPrepareDialog(id, dialog);
        } else if (pendingItem == null) {
            new Handler().post(new InfoFailed(this));
        } else {
            AudioItem item = pendingItem;
            trackInfoTask = TrackInfoTask.start(this, playlist.folder, item, new TagListener(this, item),
                    new DetailsListener(this, item), new NoDetails(this, item));
        }
    }

    /**
     * Shows loaded tags for the item; the neutral and positive buttons store the rejected html in
     * owner.lastBadHtml.
     */
    static final class TagListener implements AudioTagDialog.TextInputListener {
        final Audio556319 owner;
        private final AudioItem item;

        TagListener(final Audio556319 audio556319, final AudioItem audioItem) {
            this.owner = audio556319;
            this.item = audioItem;
        }

        @Override
        public void onAudioTagPicked(AudioTag audioTag) {
            owner.showTrackInfo(item, audioTag);
        }

        @Override
        public void onTextInput(String html, int button) {
            // only these buttons keep the rejected input
            switch (button) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                owner.lastBadHtml = html;
                break;
            }
        }
    }

    static final class DetailsListener implements TrackDetailsListener {
        final Audio556319 owner;
        private final AudioItem item;

        DetailsListener(final Audio556319 audio556319, final AudioItem audioItem) {
            this.owner = audio556319;
            this.item = audioItem;
        }

        @Override
        public void onTrackDetails(TrackDetails trackDetails) {
            // The progress dialog is removed before the info dialog is shown.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.showMiniPlayerBar();
            owner.trackInfoTitle = item.title;
            // Null details leave artist, album and year as empty strings, never null.
            if (trackDetails!=null) {
                owner.trackInfoArtist = trackDetails.artist;
                owner.trackInfoAlbum = trackDetails.album;
                owner.trackInfoYear = trackDetails.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";

            owner.trackInfoDescription = item.description;
            owner.prepareTrackInfoText();
            owner.showingTrackInfo = true;
            owner.clearBackground();
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows track info using only the item's title and description, with the other fields blank, then
     * opens the info dialog.
     */
    static final class NoDetails implements Runnable {
        final Audio556319 owner;
        private final AudioItem item;

        NoDetails(final Audio556319 audio556319, final AudioItem audioItem) {
            this.owner = audio556319;
            this.item = audioItem;
        }

        @Override
        public void run() {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.showMiniPlayerBar();
            owner.clearBackground();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.prepareTrackInfoText();
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class InfoFailed implements Runnable {
        final Audio556319 owner;

        InfoFailed(final Audio556319 audio556319) {
            this.owner = audio556319;
        }

        @Override
        public void run() {
            // Drops the progress dialog and reports the failure in a long toast.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
