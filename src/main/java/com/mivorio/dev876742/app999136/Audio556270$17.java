package com.mivorio.dev876742.app999136;

final class Audio556270$17 implements TrackDetailsListener {
    final Audio556270 this$0;
    final AudioItem val$item;

    Audio556270$17(Audio556270 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.showMiniPlayerBar();
        this$0.trackInfoTitle = this.val$item.title;
        // Without details, artist, album and year are blanked so values from an earlier track are
        // not shown.
        if (details != null) {
            this$0.trackInfoArtist = details.artist;
            this$0.trackInfoAlbum = details.album;
            this$0.trackInfoYear = details.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.prepareTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.clearBackground();
        this$0.showDialog(2);
    }
}
