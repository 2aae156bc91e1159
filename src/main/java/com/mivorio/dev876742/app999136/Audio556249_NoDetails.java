/*
 * Shows the track-info dialog for an item whose details were not loaded: it removes the progress
 * dialog, takes title and description from the item and blanks artist, album, year and Shoutcast
 * before building the text.
 */
package com.mivorio.dev876742.app999136;

final class Audio556249_NoDetails implements Runnable{
	final Audio556249 owner;
	final AudioItem item;
	
	 Audio556249_NoDetails(Audio556249 audio, AudioItem item){
		this.owner = audio;
		this.item = item;
	}
	
	 @Override
	 public final void run(){
		 this.owner.removeDialog(Audio556249.DIALOG_GETTING_TRACK_INFO);
		 this.owner.showMiniPlayerBar();
		 this.owner.clearBackground();
		 this.owner.trackInfoTitle = item.title;
		 this.owner.trackInfoArtist = "";
		 this.owner.trackInfoAlbum = "";
		 this.owner.trackInfoYear = "";
		 this.owner.trackInfoShoutcast = "";
		 this.owner.trackInfoDescription = item.description;
		 this.owner.prepareTrackInfoText();
		 this.owner.showingTrackInfo = true;
		 this.owner.showDialog(Audio556249.DIALOG_TRACK_INFO);
	 }
}
