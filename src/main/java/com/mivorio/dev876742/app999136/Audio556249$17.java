package com.mivorio.dev876742.app999136;

final class Audio556249$17 implements com.mivorio.dev876742.app999136.TrackDetailsListener{
	final Audio556249 this$0;
	final AudioItem val$item;
	
	 Audio556249$17(Audio556249 audio, AudioItem item){
		this.this$0 = audio;
		this.val$item = item;
	}
	
	 @Override
	 public final void onTrackDetails(com.mivorio.dev876742.app999136.TrackDetails td){
		 this.this$0.removeDialog(3);
		 this.this$0.showMiniPlayerBar();
		 this.this$0.trackInfoTitle = val$item.title;
		 if (td != null){
			 this.this$0.trackInfoArtist = td.artist;
			 this.this$0.trackInfoAlbum = td.album;
			 this.this$0.trackInfoYear = td.year;
		 }
		 else{
			 this.this$0.trackInfoArtist = "";
			 this.this$0.trackInfoAlbum = "";
			 this.this$0.trackInfoYear = "";
		 }
		 this.this$0.trackInfoShoutcast = "";
		 this.this$0.trackInfoDescription = val$item.description;
		 this.this$0.prepareTrackInfoText();
		 this.this$0.showingTrackInfo = true;
		 this.this$0.clearBackground();
		 this.this$0.showDialog(2);
		 return;
	 }
}
