package com.mivorio.dev876742.app999136;

final class Audio556249$18 implements Runnable{
	final Audio556249 this$0;
	final AudioItem val$item;
	
	 Audio556249$18(Audio556249 audio, AudioItem item){
		this.this$0 = audio;
		this.val$item = item;
	}
	
	 @Override
	 public final void run(){
		 this.this$0.removeDialog(3);
		 this.this$0.showMiniPlayerBar();
		 this.this$0.clearBackground();
		 this.this$0.trackInfoTitle = val$item.title;
		 this.this$0.trackInfoArtist = "";
		 this.this$0.trackInfoAlbum = "";
		 this.this$0.trackInfoYear = "";
		 this.this$0.trackInfoShoutcast = "";
		 this.this$0.trackInfoDescription = val$item.description;
		 this.this$0.prepareTrackInfoText();
		 this.this$0.showingTrackInfo = true;
		 this.this$0.showDialog(2);
		 return;
	 }
}
