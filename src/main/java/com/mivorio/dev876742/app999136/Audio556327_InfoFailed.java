/*
 * A Runnable that removes dialog 3 from Audio556327 and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev876742.app999136;

import android.widget.Toast;

final class Audio556327_InfoFailed implements Runnable {
	Audio556327_InfoFailed(Audio556327 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio556327 audio;
}
