package com.mivorio.dev876742.app999136;

/**
 * The tags of a track file that its info dialog shows.
 */
final class TrackDetails {
    String artist;
    String album;
    String year;
}
