/*
 * Reads the player type the user picked, stored by enum name in a private preferences file; STREAM
 * when nothing is stored.
 */
package com.mivorio.dev876742.app999136;

import android.content.Context;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.mivorio.dev876742.app999136.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
