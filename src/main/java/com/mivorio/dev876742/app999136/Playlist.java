package com.mivorio.dev876742.app999136;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

    boolean isCurrent(int index) {
        return index != -1 && index == getCurrentIndex();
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

    /**
     * A playlist kept as JSON in a file of the app's private storage: the playlist's fields, its
     * tracks and the time it was written. A manager reads it on its worker thread while a cancel
     * may set the state from the main thread.
     */
    static class PlaylistFile {

        enum State { IDLE, READING, WRITING, DONE, ABORTED, CANCELLED }

        volatile State state = State.IDLE;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isReading() {
            return state == State.READING;
        }

        boolean isWriting() {
            return state == State.WRITING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Whether the last read or write stopped on an error.
         */
        boolean isAborted() {
            return state == State.ABORTED;
        }

        /**
         * A missing file throws FileNotFoundException; a cancel stops the reading and leaves no
         * playlist.
         */
        void read(Context context, String file) throws IOException {
            state = State.READING;
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file), "UTF-8"));
                try {
                    for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == State.READING) {
                    state = State.ABORTED;
                }
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        void write(Context context, String file) throws IOException {
            state = State.WRITING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist).put("timestamp", timestamp);
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == State.WRITING) {
                    state = State.ABORTED;
                }
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject()
                    .put("id", p.id)
                    .put("title", p.title)
                    .put("order", p.order.name())
                    .put("repeatMode", p.repeatMode.name())
                    .put("playerState", p.playerState.name())
                    .put("trackIndex", p.trackIndex)
                    .put("randomIndex", p.randomIndex)
                    .put("tracksWrap", p.tracksWrap)
                    .put("randomWrap", p.randomWrap);
            if (p.randomOrder != null) {
                JSONArray randomOrder = new JSONArray();
                for (int index : p.randomOrder) {
                    randomOrder.put(index);
                }
                json.put("randomOrder", randomOrder);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject()
                        .put("url", item.url)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("genre", item.genre)
                        .put("stream", item.stream.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist(json.optString("id", null));
            p.title = json.optString("title", null);
            p.order = PlaylistOrder.valueOf(json.getString("order"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            p.trackIndex = json.getInt("trackIndex");
            p.randomIndex = json.getInt("randomIndex");
            p.tracksWrap = json.getBoolean("tracksWrap");
            p.randomWrap = json.getBoolean("randomWrap");
            JSONArray randomOrder = json.optJSONArray("randomOrder");
            if (randomOrder != null) {
                p.randomOrder = new int[randomOrder.length()];
                for (int i = 0; i < p.randomOrder.length; ++i) {
                    p.randomOrder[i] = randomOrder.getInt(i);
                }
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); ++i) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                        track.optString("description", null), null);
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                item.genre = track.optString("genre", null);
                item.stream = AudioItem.StreamType.valueOf(track.getString("stream"));
                p.items.add(item);
            }
            return p;
        }
    }

    /**
     * Builds a playlist from a manager's four track arrays on its worker thread. An entry of type
     * TYPE_PLAYLIST names the address of an M3U playlist, which is fetched and expanded into its
     * tracks; a failed fetch fails the expansion. The manager sets the fields the expanded
     * playlist keeps before it calls expand.
     */
    static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private volatile State state = State.PENDING;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        int trackIndex = -1;
        int randomIndex = -1;
        boolean tracksWrap = true;
        boolean randomWrap = true;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Called from the main thread; the expansion stops at its next entry or line.
         */
        void cancel() {
            state = State.CANCELLED;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); ++i) {
                    if (TYPE_PLAYLIST.equals(types[i])) {
                        addTracks(new URL(files[i]), titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                    }
                }
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        /**
         * Adds the tracks of the M3U playlist at the address: "#EXTINF:seconds,title" and then
         * the track's address, relative to the playlist's. A duration of -1 marks a live stream.
         */
        private void addTracks(URL address, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) address.openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String trackTitle = title;
                String type = "file";
                for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String seconds = line.substring("#EXTINF:".length(), comma < 0 ? line.length() : comma);
                        type = "-1".equals(seconds.trim()) ? "live" : "file";
                        trackTitle = comma < 0 ? title : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(address, line).toString(), trackTitle, description, type));
                        trackTitle = title;
                        type = "file";
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The expanded playlist with the fields set on this expander, or null unless the
         * expansion has finished.
         */
        Playlist toPlaylist() {
            if (state != State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id);
            playlist.title = title;
            playlist.items.addAll(items);
            playlist.trackIndex = trackIndex;
            playlist.randomIndex = randomIndex;
            playlist.tracksWrap = tracksWrap;
            playlist.randomWrap = randomWrap;
            return playlist;
        }
    }
}
