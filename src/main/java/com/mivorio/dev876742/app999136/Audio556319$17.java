package com.mivorio.dev876742.app999136;

final class Audio556319$17 implements TrackDetailsListener {
    final Audio556319 owner;
	private final AudioItem item;

	Audio556319$17(final Audio556319 audio556319, final AudioItem audioItem) {
		this.owner = audio556319;
		this.item = audioItem;
	}

	@Override
	public void onTrackDetails(TrackDetails trackDetails) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}
}
