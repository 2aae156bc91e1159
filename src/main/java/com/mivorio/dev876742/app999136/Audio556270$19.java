package com.mivorio.dev876742.app999136;

import android.widget.Toast;

final class Audio556270$19 implements Runnable {
    final Audio556270 this$0;

    Audio556270$19(Audio556270 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
