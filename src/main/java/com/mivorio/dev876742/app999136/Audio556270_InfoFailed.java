/*
 * Reports a failed track-info load on the owning screen: it removes dialog 3 and shows the failure
 * message in a long toast.
 */
package com.mivorio.dev876742.app999136;

import android.widget.Toast;

final class Audio556270_InfoFailed implements Runnable {
    final Audio556270 owner;

    Audio556270_InfoFailed(Audio556270 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
