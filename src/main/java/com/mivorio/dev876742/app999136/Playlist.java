package com.mivorio.dev876742.app999136;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a play order and a repeat mode. Its asset
 * tracks lie in the folder named by the first part of its id, for example "Audio556249" for
 * "Audio556249/playlist_999136_876742_556249".
 */
public class Playlist {

    enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL is a press of next; AUTOMATIC is the end of a track, which follows the repeat mode.
     */
    enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * The track type of an entry that names a playlist file to fetch and expand into its tracks.
     */
    static final String TYPE_PLAYLIST = "playlist";

    private static Random random;

    String id;
    String title;
    String folder;
    final List<AudioItem> items = new ArrayList<>();
    PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * The current track, and its place in the shuffled order; -1 for none.
     */
    int trackIndex = -1;
    int randomIndex = -1;
    /**
     * Whether next and previous wrap around the ends, in list order and in shuffled order.
     */
    boolean tracksWrap = true;
    boolean randomWrap = true;
    int[] randomOrder;

    Playlist(String id) {
        this.id = id;
        int slash = id != null ? id.lastIndexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * Makes the random source for shuffling ready.
     */
    static void ensureLoaded() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the track arrays hold an entry that must be fetched and expanded, so the playlist
     * is built by its manager and kept in a file.
     */
    static boolean loadFromResources(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrent() {
        return getItem(trackIndex);
    }

    int getCurrentIndex() {
        return isValidIndex(trackIndex) ? trackIndex : -1;
    }

    void setCurrentIndex(int index) {
        trackIndex = index;
        randomIndex = -1;
        for (int i = 0; randomOrder != null && i < randomOrder.length; ++i) {
            if (randomOrder[i] == index) {
                randomIndex = i;
            }
        }
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.url != null && item.url.length() > 0;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String url) {
        for (int i = 0; i < items.size(); ++i) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: both carry the same id.
     */
    boolean sameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same tracks in the same order.
     */
    boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist with the same content.
     */
    boolean equalsPlaylist(Object other) {
        return other instanceof Playlist && sameAs((Playlist) other) && matches((Playlist) other);
    }

    /**
     * Makes a new shuffled order that starts at the current track.
     */
    void shuffle() {
        ensureLoaded();
        int n = items.size();
        randomOrder = new int[n];
        for (int i = 0; i < n; ++i) {
            randomOrder[i] = i;
        }
        for (int i = n - 1; i > 0; --i) {
            int j = random.nextInt(i + 1);
            int swap = randomOrder[i];
            randomOrder[i] = randomOrder[j];
            randomOrder[j] = swap;
        }
        setCurrentIndex(trackIndex);
        if (randomIndex > 0) {
            randomOrder[randomIndex] = randomOrder[0];
            randomOrder[0] = trackIndex;
            randomIndex = 0;
        }
    }

    void previous() {
        move(-1, order == PlaylistOrder.SHUFFLE ? randomWrap : tracksWrap);
    }

    /**
     * Moves to the next track and tells whether there is one. At the end of a track, ONE_TRACK
     * stays on it, ALL_TRACKS wraps around and OFF stops after the last.
     */
    boolean advance(AdvanceMode mode) {
        if (mode == AdvanceMode.AUTOMATIC) {
            if (repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) {
                return true;
            }
            return move(1, repeatMode == RepeatMode.ALL_TRACKS);
        }
        return move(1, order == PlaylistOrder.SHUFFLE ? randomWrap : tracksWrap);
    }

    private boolean move(int step, boolean wrap) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        boolean shuffled = order == PlaylistOrder.SHUFFLE;
        if (shuffled && (randomOrder == null || randomOrder.length != n)) {
            shuffle();
        }
        int position = shuffled ? randomIndex : getCurrentIndex();
        int next = position == -1 ? (step > 0 ? 0 : n - 1) : position + step;
        if (next < 0 || next >= n) {
            if (!wrap) {
                return false;
            }
            next = (next + n) % n;
        }
        setCurrentIndex(shuffled ? randomOrder[next] : next);
        return true;
    }

    /**
     * Builds a screen's playlist, from its track arrays when it has them.
     */
    static class Expander {
        String playlistId;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        private String[] files = {};
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        Expander(Context context) {
        }

        Expander withResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesArrayId);
            titles = resources.getStringArray(titlesArrayId);
            descriptions = resources.getStringArray(descriptionsArrayId);
            types = resources.getStringArray(typesArrayId);
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(playlistId);
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            for (int i = 0; i < files.length; ++i) {
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            if (order == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
