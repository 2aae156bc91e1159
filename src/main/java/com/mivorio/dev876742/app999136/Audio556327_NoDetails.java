/*
 * Fallback for a track with no details: it removes dialog 3 on the owner, fills only title and
 * description from the item, blanks the other fields, then shows dialog 2.
 */
package com.mivorio.dev876742.app999136;

final class Audio556327_NoDetails implements Runnable {
	Audio556327_NoDetails(Audio556327 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.showMiniPlayerBar();
		audio.clearBackground();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio556327 audio;
	final AudioItem item;
}
