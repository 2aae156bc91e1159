/*
 * Runs when track info can't be loaded: it drops the progress dialog and reports the failure in a
 * long toast.
 */
package com.mivorio.dev876742.app999136;

import android.widget.Toast;

final class Audio556249_InfoFailed implements Runnable{
	final Audio556249 owner;
	
	 Audio556249_InfoFailed(Audio556249 audio){
		this.owner = audio;
	}
	
	 @Override
	 public final void run(){
		 this.owner.removeDialog(Audio556249.DIALOG_GETTING_TRACK_INFO);
		 Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	 }
}
