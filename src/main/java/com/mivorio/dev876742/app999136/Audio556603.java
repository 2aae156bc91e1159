/*
 * Preparing the progress dialog starts a track-info load for pendingItem. The nested callbacks
 * share that screen and item and end the load: one shows a picked tag, two fill the screen's
 * track-info fields and swap the progress dialog for the info dialog, and one reports failure.
 * When pendingItem is null no load starts and only the failure path runs.
 */
package com.mivorio.dev876742.app999136;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

/**
 * The owner of the 556603 track-info callbacks (the classes nested in it). No screen, title or
 * track list of 556603 exists, so this is the Audio556249 screen with its track info read through
 * those callbacks; it is not declared as a screen.
 */
class Audio556603 extends Audio556249 {

    /**
     * Only the progress dialog starts work here; every other dialog is prepared by the parent
     * screen.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id != DIALOG_GETTING_TRACK_INFO) {
            super.onPrepareDialog(id, dialog);
        } else if (pendingItem == null) {
            // With nothing to load, the failure toast is posted to this thread's queue, so it runs
            // after onPrepareDialog returns.
            new Handler().post(new InfoFailed(this));
        } else {
            // The item is copied into a local so every callback stays bound to the item loaded
            // now, even if pendingItem changes later.
            AudioItem item = pendingItem;
            trackInfoTask = TrackInfoTask.start(this, playlist.folder, item, new TagListener(this, item),
                    new DetailsListener(this, item), new NoDetails(this, item));
        }
    }

    /**
     * A picked tag goes to showTrackInfo for the bound item. Typed text is stored in lastBadHtml
     * only for the neutral and positive buttons; other buttons leave it unchanged.
     */
    static final class TagListener implements AudioTagDialog.TextInputListener {
        final Audio556603 outer;
        final AudioItem item;
        TagListener(Audio556603 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
        @Override
        public final void onTextInput(String input, int button) {
            switch (button)
            {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                outer.lastBadHtml = input;
                break;
            }
        }
        @Override
        public final void onAudioTagPicked(AudioTag tag) {
            outer.showTrackInfo(item, tag);
        }
    }

    static final class DetailsListener implements TrackDetailsListener {
        final Audio556603 outer;
        final AudioItem item;
        DetailsListener(Audio556603 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
        @Override
        public final void onTrackDetails(TrackDetails trackData) {
            // The progress dialog is removed before the info dialog is shown.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.showMiniPlayerBar();
            outer.trackInfoTitle = item.title;

            // Missing details blank artist, album and year, so the previous track's values are not
            // shown.
            if ( trackData != null ) {
                outer.trackInfoArtist = trackData.artist;
                outer.trackInfoAlbum = trackData.album;
                outer.trackInfoYear = trackData.year;
            }
            else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }

            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;

            // The text is built only after every field is set, and showingTrackInfo is raised
            // before the dialog opens.
            outer.prepareTrackInfoText();
            outer.showingTrackInfo = true;

            outer.clearBackground();
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class NoDetails implements Runnable {
        final Audio556603 outer;
        final AudioItem item;
        NoDetails(Audio556603 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
        @Override
        public final void run() {
            // Unlike DetailsListener, this clears the background before setting the fields.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.showMiniPlayerBar();
            outer.clearBackground();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.prepareTrackInfoText();
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class InfoFailed implements Runnable {
        final Audio556603 outer;
        InfoFailed(Audio556603 outer) {
            this.outer = outer;
        }
        @Override
        public final void run() {
            // The track-info fields and showingTrackInfo are left as they were.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
