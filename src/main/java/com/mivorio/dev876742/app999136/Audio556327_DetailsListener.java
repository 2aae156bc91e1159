/*
 * Receives the outcome of a track-details lookup for one AudioItem and copies it into the
 * track-info fields of Audio556327, using empty strings for artist, album and year when the
 * details are null. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev876742.app999136;

final class Audio556327_DetailsListener implements TrackDetailsListener {
	Audio556327_DetailsListener(Audio556327 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		audio.removeDialog(3);
		audio.showMiniPlayerBar();
		audio.trackInfoTitle = item.title;
		if (trackDetails != null) {
			audio.trackInfoArtist = trackDetails.artist;
			audio.trackInfoAlbum = trackDetails.album;
			audio.trackInfoYear = trackDetails.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Runs only after every field above is set, so the prepared text uses the new values.
		audio.prepareTrackInfoText();
		audio.showingTrackInfo = true;
		audio.clearBackground();
		audio.showDialog(2);
	}

	final Audio556327 audio;
	final AudioItem item;
}
