/*
 * Robolectric tests for the generated playlist manager services, one class per id such as
 * Audio556248_PlaylistManager. The tests call onHandleIntent on the test thread and then idle the
 * main looper, so the local broadcasts each manager sends are recorded in received before the
 * asserts. They cover loading by file age, saving and loading back, expanding resource arrays into
 * a playlist and handing it to a waiting player, cancelling, and the status kept in shared
 * preferences. expanderFetchesPlaylistEntries serves M3U lists from a JDK HttpServer on the
 * loopback address.
 */
package com.mivorio.dev876742.app999136;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev876742.app999136.";
    /**
     * Extras carry no manager id, unlike the actions and broadcasts, which embed "Audio" + id.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    /**
     * Records each broadcast of the manager of this id as its name and, when it has one, its
     * status.
     */
    private void listen(String id) {
        // One action per broadcast name of the manager with this id, for example P +
        // "Audio556248.PlaylistManager.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "Audio" + id + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps the text after the last dot: with STATUS "STALE" a PLAYLIST_NOT_LOADED
                // broadcast is recorded as "PLAYLIST_NOT_LOADED STALE".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(EXTRA + "STATUS");
                received.add(status == null ? name : name + " " + status);
            }
        }, filter);
    }

    /**
     * Builds the manager's own action name; the file may be null, as for CANCEL.
     */
    private static Intent intent(String id, String action, String file) {
        return new Intent(P + "Audio" + id + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", file);
    }

    private static void handle(Consumer<Intent> manager, Intent intent) {
        manager.accept(intent);
        // The manager's broadcasts go through LocalBroadcastManager, which delivers on the main
        // looper, so idling is needed before checking received.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadAcceptsAFreshFile() throws Exception {
        Playlist saved = AudioServiceTest.tones("Audio556248/p");
        // Written just now, so the 60000 ms maximum age below passes and the status becomes FRESH.
        new Playlist.PlaylistFile(saved).write(context, "fresh.json");
        Audio556248_PlaylistManager manager = Robolectric.buildService(Audio556248_PlaylistManager.class).create().get();
        listen("556248");
        handle(manager::onHandleIntent, intent("556248", "LOAD", "fresh.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);
        assertTrue(Audio556248_PlaylistManager.getCurrentPlaylist().equalsPlaylist(saved));
        assertEquals(PlaylistStatus.FRESH, Audio556248_PlaylistManager.readStatus(context));
    }

    @Test
    public void loadRejectsAStaleFile() throws Exception {
        new Playlist.PlaylistFile(AudioServiceTest.tones("Audio556270/p")).write(context, "stale.json");
        // Waits 5 ms so the file is older than the 1 ms maximum age allowed below.
        Thread.sleep(5);
        Audio556270_PlaylistManager manager = Robolectric.buildService(Audio556270_PlaylistManager.class).create().get();
        listen("556270");
        handle(manager::onHandleIntent, intent("556270", "LOAD", "stale.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), received);
        assertFalse(Audio556270_PlaylistManager.isLoading(context));
    }

    @Test
    public void loadReportsAMissingFile() {
        Audio556319_PlaylistManager manager = Robolectric.buildService(Audio556319_PlaylistManager.class).create().get();
        listen("556319");
        // createLoadIntent is given a file that was never written, so the load reports NOT_FOUND.
        handle(manager::onHandleIntent, Audio556319_PlaylistManager.createLoadIntent(context, "missing.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), received);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio556319_PlaylistManager.getStatus(context));
    }

    @Test
    public void saveThenLoadKeepsThePlaylist() {
        // The shared playlist covers fields beyond the items: a title, a shuffled order with index
        // 1 current, tracksWrap off, and a live fourth item at index 3 with year and genre.
        Playlist shared = AudioServiceTest.tones("Audio556249/playlist_999136_876742_556249");
        shared.title = "Tones";
        shared.order = Playlist.PlaylistOrder.SHUFFLE;
        shared.setCurrentIndex(1);
        shared.shuffle();
        shared.tracksWrap = false;
        AudioItem radio = new AudioItem("http://127.0.0.1:9/live", "Radio", "News", "live");
        radio.year = "2026";
        radio.genre = "Talk";
        shared.items.add(radio);
        Audio556249_PlaylistManager manager = Robolectric.buildService(Audio556249_PlaylistManager.class).create().get();
        listen("556249");
        Audio556249_PlaylistManager.setSharedPlaylist(shared);
        handle(manager::onHandleIntent, intent("556249", "SAVE", "Audio556249_playlist.json"));
        // Cleared between the save and the load, so the playlist read back must come from the
        // file.
        Audio556249_PlaylistManager.setSharedPlaylist(null);
        handle(manager::onHandleIntent, Audio556249_PlaylistManager.createLoadIntent(context, "Audio556249_playlist.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), received);
        Playlist loaded = Audio556249_PlaylistManager.getSharedPlaylist();
        assertTrue(loaded.equalsPlaylist(shared));
        assertEquals("Tones", loaded.title);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, loaded.order);
        assertArrayEquals(shared.randomOrder, loaded.randomOrder);
        assertEquals(1, loaded.getCurrentIndex());
        assertFalse(loaded.tracksWrap);
        assertEquals("2026", loaded.getItem(3).year);
        assertEquals("Talk", loaded.getItem(3).genre);
        assertTrue(loaded.getItem(3).stream.isLive());
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() throws Exception {
        // An empty playlist holding only a title and index 2; expanding must keep both while
        // filling in the items.
        Playlist before = new Playlist("Audio556327/p");
        before.title = "Tones";
        before.setCurrentIndex(2);
        Audio556327_PlaylistManager.setCurrentPlaylist(before);
        Audio556327_PlaylistManager manager = Robolectric.buildService(Audio556327_PlaylistManager.class).create().get();
        listen("556327");
        // The player waits for this playlist to play its third track, as after a download.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // The play intent names this playlist's id and index 2, so the player waits for the
        // expanded playlist; the assertSame at the end shows it was handed the very item object.
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", before.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, new Intent(context, Audio556327_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The TrackServer is open only while the expansion runs; try-with-resources closes it
        // before the asserts.
        try (TrackServer server = new TrackServer()) {
            handle(manager::onHandleIntent, intent("556327", "EXPAND", "expanded.json")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio556249_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio556249_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio556249_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio556249_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        }
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        Playlist expanded = Audio556327_PlaylistManager.getCurrentPlaylist();
        // The five resource entries become five items: item 4 is live, and item 2 keeps its
        // relative file name, track3.ogg.
        assertEquals(5, expanded.size());
        assertTrue(expanded.getItem(4).stream.isLive());
        assertEquals("Tone 550 Hz", expanded.getItem(1).title);
        assertEquals("track3.ogg", expanded.getUrl(2));
        assertEquals("Tones", expanded.title);
        assertEquals(2, expanded.getCurrentIndex());
        assertTrue(context.getFileStreamPath("expanded.json").isFile());
        assertSame(expanded.getItem(2), player.getCurrentItem());
    }

    @Test
    public void cancelWinsOverAPlaylistRead() throws Exception {
        new Playlist.PlaylistFile(AudioServiceTest.tones("Audio556603/p")).write(context, "read.json");
        // Cleared so the null check below shows the cancelled load set nothing.
        Audio556603_PlaylistManager.setCurrentPlaylist(null);
        Audio556603_PlaylistManager manager = Robolectric.buildService(Audio556603_PlaylistManager.class).create().get();
        listen("556603");
        // The cancel goes through onStartCommand, not onHandleIntent, and is in place before the
        // load runs; the load then reports ERROR CANCELLED_LOADING instead of a playlist.
        manager.onStartCommand(intent("556603", "CANCEL", null), 0, 1);
        handle(manager::onHandleIntent, Audio556603_PlaylistManager.createLoadIntent(context, "read.json"));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), received);
        assertNull(Audio556603_PlaylistManager.getCurrentPlaylist());
        assertFalse(Audio556603_PlaylistManager.isLoadingOrExpanding(context));
    }

    @Test
    public void expanderFetchesPlaylistEntries() throws Exception {
        // Port 0 lets the system pick a free port; the URLs below read it back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Two entries: a relative path and a root path with duration -1. Against base they resolve
        // to base + "tones/track1.ogg" and base + "live", and the -1 entry is the live one.
        byte[] m3u = "#EXTM3U\n#EXTINF:2,Remote tone\ntones/track1.ogg\n#EXTINF:-1,Radio\n/live\n".getBytes("UTF-8");
        server.createContext("/list.m3u", exchange -> {
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio556249/q", "Cancelled");
        // Cancelling from inside the request handler makes the cancel land while the expansion is
        // under way.
        server.createContext("/cancel.m3u", exchange -> {
            cancelled.cancel();
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String[] types = {"file", Playlist.TYPE_PLAYLIST};
            // The file entry stays index 0, and the playlist entry is replaced by its two fetched
            // entries, giving 3 items.
            Playlist p = new Playlist.PlaylistExpander("Audio556249/p", "Mixed")
                    .expand(new String[] {"track1.ogg", base + "list.m3u"}, new String[] {"Tone", "Remote"}, new String[] {"", "Fetched"}, types)
                    .toPlaylist();
            assertEquals(3, p.size());
            assertEquals(base + "tones/track1.ogg", p.getUrl(1));
            assertEquals("Remote tone", p.getItem(1).title);
            assertFalse(p.getItem(1).stream.isLive());
            assertEquals(base + "live", p.getUrl(2));
            assertTrue(p.getItem(2).stream.isLive());

            String[] one = {"List"};
            String[] playlistType = {Playlist.TYPE_PLAYLIST};
            // No context serves missing.m3u, so the fetch fails and the whole expansion yields no
            // playlist.
            assertNull(new Playlist.PlaylistExpander("Audio556249/r", "Failed")
                    .expand(new String[] {base + "missing.m3u"}, one, one, playlistType).toPlaylist());
            // The cancel lands while the first entry is fetched; the result is null even though
            // the second entry is a plain file.
            assertNull(cancelled.expand(new String[] {base + "cancel.m3u", "track1.ogg"}, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {Playlist.TYPE_PLAYLIST, "file"}).toPlaylist());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusRulesFollowTheStoredStatus() {
        // With nothing stored under STATUS the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio556249_PlaylistManager.readStatus(context));
        // The status lives under key STATUS in the preferences file named P +
        // "Audio556249.PlaylistManager"; commit() writes it before the next check reads it.
        SharedPreferences preferences = context.getSharedPreferences(P + "Audio556249.PlaylistManager", Context.MODE_PRIVATE);
        preferences.edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio556249_PlaylistManager.isExpanding(context));
        assertTrue(Audio556249_PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(Audio556249_PlaylistManager.isSavingOrExpanding(context));
        // SAVING counts only for isSavingOrExpanding, while EXPANDING counted for all three
        // checks.
        preferences.edit().putString("STATUS", "SAVING").commit();
        assertFalse(Audio556249_PlaylistManager.isExpanding(context));
        assertFalse(Audio556249_PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(Audio556249_PlaylistManager.isSavingOrExpanding(context));
    }
}
