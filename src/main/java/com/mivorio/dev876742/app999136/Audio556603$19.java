package com.mivorio.dev876742.app999136;

import android.widget.Toast;

final class Audio556603$19 implements Runnable {
	final Audio556603 outer;
	Audio556603$19(Audio556603 __outer) {
		outer = __outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
