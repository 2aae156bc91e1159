package com.mivorio.dev876742.app999136;

import android.os.Handler;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
