package com.mivorio.dev876742.app999136;

import android.app.Dialog;
import android.os.Handler;

/**
 * The owner of the 556603 track-info callbacks (Audio556603$16..$19). No screen, title or track
 * list of 556603 exists, so this is the Audio556249 screen with its track info read through those
 * callbacks; it is not declared as a screen.
 */
class Audio556603 extends Audio556249 {

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id != 3) {
            super.onPrepareDialog(id, dialog);
        } else if (pendingItem == null) {
            new Handler().post(new Audio556603$19(this));
        } else {
            AudioItem item = pendingItem;
            trackInfoTask = TrackInfoTask.start(this, playlist.folder, item, new Audio556603$16(this, item),
                    new Audio556603$17(this, item), new Audio556603$18(this, item));
        }
    }
}
