/*
 * Fills the owner's track info fields for one item when its details arrive, then closes one dialog
 * and opens another to show them; blank strings stand in for the details when none came.
 */
package com.mivorio.dev876742.app999136;

final class Audio556270_DetailsListener implements TrackDetailsListener {
    final Audio556270 owner;
    final AudioItem item;

    Audio556270_DetailsListener(Audio556270 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        owner.removeDialog(3);
        owner.showMiniPlayerBar();
        owner.trackInfoTitle = this.item.title;
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.prepareTrackInfoText();
        owner.showingTrackInfo = true;
        owner.clearBackground();
        owner.showDialog(2);
    }
}
