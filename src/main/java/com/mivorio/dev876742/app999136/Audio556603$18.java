package com.mivorio.dev876742.app999136;

final class Audio556603$18 implements Runnable {
	final Audio556603 outer;
	final AudioItem item;
	Audio556603$18(Audio556603 __outer, AudioItem __item) {
		outer = __outer;
		item = __item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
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
		outer.showDialog(2);
	}
}
