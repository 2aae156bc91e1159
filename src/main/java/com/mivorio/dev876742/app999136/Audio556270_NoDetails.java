/*
 * Fallback for a track with no details: on the owning screen it removes dialog 3, fills title and
 * description from the item, empties artist, album, year and Shoutcast, builds the text and shows
 * dialog 2.
 */
package com.mivorio.dev876742.app999136;

final class Audio556270_NoDetails implements Runnable {
    final Audio556270 owner;
    final AudioItem item;

    Audio556270_NoDetails(Audio556270 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.showMiniPlayerBar();
        owner.clearBackground();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.prepareTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
