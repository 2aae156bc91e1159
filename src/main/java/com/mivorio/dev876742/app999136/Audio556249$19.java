package com.mivorio.dev876742.app999136;

import android.widget.Toast;

final class Audio556249$19 implements Runnable{
	final Audio556249 this$0;
	
	 Audio556249$19(Audio556249 audio){
		this.this$0 = audio;
	}
	
	 @Override
	 public final void run(){
		 this.this$0.removeDialog(3);
		 // Dialog 3 is closed first; duration 1 is Toast.LENGTH_LONG.
		 Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
		 return;
	 }
}
