package com.mivorio.dev876742.app999136;

/**
 * Shows track info using only the item's title and description, with the other fields blank, then
 * opens dialog 2.
 */
final class Audio556319$18 implements Runnable {
    final Audio556319 owner;
	private final AudioItem item;

	Audio556319$18(final Audio556319 audio556319, final AudioItem audioItem) {
		this.owner = audio556319;
		this.item = audioItem;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}
}
