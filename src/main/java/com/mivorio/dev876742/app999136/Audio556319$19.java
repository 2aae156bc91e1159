package com.mivorio.dev876742.app999136;

import android.widget.Toast;

final class Audio556319$19 implements Runnable {
    final Audio556319 owner;

	Audio556319$19(final Audio556319 audio556319) {
		this.owner = audio556319;
	}

	@Override
	public void run() {
		// Drops dialog 3 and reports the failure in a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
