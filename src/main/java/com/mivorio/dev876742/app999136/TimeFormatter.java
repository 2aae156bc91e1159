/*
 * Formats playback time; negatives count as 0, and 65432 ms gives "1:05".
 */
package com.mivorio.dev876742.app999136;

/**
 * Playback times as "m:ss".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
