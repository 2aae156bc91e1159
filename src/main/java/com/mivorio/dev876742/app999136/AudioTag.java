package com.mivorio.dev876742.app999136;

/**
 * What a track's metadata tells: the tags of a file, or the status of a live stream (online,
 * listeners, bitrate, and the song playing as its description).
 */
final class AudioTag {
    private static final AudioTag EMPTY = new AudioTag();

    String title = "";
    String artist;
    String album;
    String year;
    String description = "";
    int online;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    /**
     * The one tag that tells nothing; compared by identity.
     */
    static AudioTag empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    String getDescription() {
        return description;
    }
}
