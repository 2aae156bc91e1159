/*
 * Takes loaded track details into the owning screen's track-info fields, with artist, album and
 * year left blank when none came, then closes the progress dialog and shows the track-info dialog.
 */
package com.mivorio.dev876742.app999136;

final class Audio556249_DetailsListener implements TrackDetailsListener{
	final Audio556249 owner;
	final AudioItem item;
	
	 Audio556249_DetailsListener(Audio556249 audio, AudioItem item){
		this.owner = audio;
		this.item = item;
	}
	
	 @Override
	 public final void onTrackDetails(TrackDetails td){
		 this.owner.removeDialog(Audio556249.DIALOG_GETTING_TRACK_INFO);
		 this.owner.showMiniPlayerBar();
		 this.owner.trackInfoTitle = item.title;
		 if (td != null){
			 this.owner.trackInfoArtist = td.artist;
			 this.owner.trackInfoAlbum = td.album;
			 this.owner.trackInfoYear = td.year;
		 }
		 else{
			 this.owner.trackInfoArtist = "";
			 this.owner.trackInfoAlbum = "";
			 this.owner.trackInfoYear = "";
		 }
		 // The Shoutcast field is blanked and the description comes from the item whether or not
		 // details arrived.
		 this.owner.trackInfoShoutcast = "";
		 this.owner.trackInfoDescription = item.description;
		 this.owner.prepareTrackInfoText();
		 this.owner.showingTrackInfo = true;
		 this.owner.clearBackground();
		 this.owner.showDialog(Audio556249.DIALOG_TRACK_INFO);
	 }
}
