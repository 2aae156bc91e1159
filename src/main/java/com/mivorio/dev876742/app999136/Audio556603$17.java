package com.mivorio.dev876742.app999136;

final class Audio556603$17 implements TrackDetailsListener {
	final Audio556603 outer;
	final AudioItem item;
	Audio556603$17(Audio556603 __outer, AudioItem __item) {
		outer = __outer;
		item = __item;
	}
	@Override
	public final void onTrackDetails(TrackDetails trackData) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.showMiniPlayerBar();
		outer.trackInfoTitle = item.title;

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

		outer.prepareTrackInfoText();
		outer.showingTrackInfo = true;

		outer.clearBackground();
		outer.showDialog(2);
	}
}
