package com.mivorio.dev876742.app999136;

final class Audio556270$18 implements Runnable {
    final Audio556270 this$0;
    final AudioItem val$audioItem;

    Audio556270$18(Audio556270 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.showMiniPlayerBar();
        this$0.clearBackground();
        this$0.trackInfoTitle = this.val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$audioItem.description;
        this$0.prepareTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
