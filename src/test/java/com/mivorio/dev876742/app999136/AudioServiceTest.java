/*
 * Robolectric tests that drive AudioService through start intents and check it through its getters
 * and the local broadcasts it sends. setUp makes every fake media source last 2000 ms, records
 * each broadcast and each reported state in order, creates the service and builds a three-track
 * playlist. Most tests go through send, which delivers one start command and then runs the main
 * looper so the player callbacks and broadcasts it queued happen before the asserts. Playback time
 * moves only when the looper clock is advanced, as in finishTrack.
 */
package com.mivorio.dev876742.app999136;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package-visible so the other tests and Host build the same names; every action and extra
     * below is this prefix plus a suffix.
     */
    static final String P = "com.mivorio.dev876742.app999136.";

    /**
     * Only broadcasts carrying the STATE extra add here, in arrival order, so a test can compare a
     * whole sequence such as Preparing then Playing.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Every broadcast of the four actions, state or not; tests read its last element to see the
     * newest one.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The device's part: each track lasts two seconds and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
                if (intent.hasExtra(P + "extra.STATE")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                }
            }
        }, filter);
        // create() runs only onCreate; no start command reaches the service until a test sends
        // one.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = tones("Audio556249/playlist_999136_876742_556249");
    }

    /**
     * Item i-1 is "track" + i + ".ogg" titled "Tone " + i, so index 1 is Tone 2;
     * PlaylistManagerTest reuses this to build playlists to save.
     */
    static Playlist tones(String id) {
        Playlist playlist = new Playlist(id);
        for (int i = 1; i <= 3; ++i) {
            playlist.items.add(new AudioItem("track" + i + ".ogg", "Tone " + i, "", "file"));
        }
        return playlist;
    }

    /**
     * Tests pass -1 as the index for actions that don't use it. The flags are 0 and the start id
     * is 1 on each call.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        // Runs what the command queued on the main thread, such as preparing and its state
        // broadcasts, so the caller can assert at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playTrack(int index) {
        // The playlist must be set before the play action, since the intent carries only the
        // index.
        service.setPlaylist(playlist);
        send(service.getPlayAction(), index);
    }

    @Test
    public void playsTheTrackAtTheIndex() {
        playTrack(1);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals("Tone 2", service.getCurrentItem().title);
        assertEquals("Tone 2", service.getTrackTitle());
        assertEquals(2000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    }

    @Test
    public void pauseThenPlayResumes() {
        playTrack(0);
        // 500 ms is well short of the 2000 ms track, so the pause lands mid-track with a position
        // to keep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // At least, not equal: the resumed track may have moved on from where it paused.
        assertTrue(service.getPosition() >= position);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        playTrack(0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone 2", service.getCurrentItem().title);
        // From index 1, two steps back go to index 0 and then wrap round to the last track, Tone
        // 3.
        send(service.getPrevAction(), -1);
        send(service.getPrevAction(), -1);
        assertEquals("Tone 3", service.getCurrentItem().title);
    }

    @Test
    public void seekReportsTheNewPosition() {
        playTrack(0);
        service.seekTo(1500);
        // seekTo is called directly; idling delivers the POSITION_CHANGED broadcast it sends.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = received.get(received.size() - 1);
        assertEquals(P + "broadcast.POSITION_CHANGED", last.getAction());
        assertEquals(1500, last.getIntExtra(P + "extra.SEEK_POSITION", 0));
    }

    @Test
    public void stopEndsPlayback() {
        playTrack(0);
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        // With no track the position reads -1 and the title empty.
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getTrackTitle());
    }

    private void finishTrack() {
        // 2100 ms is just past the 2000 ms each track lasts, so exactly one completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // With the repeat mode the service starts with, the end of the last track stops playback
        // rather than wrapping.
        playTrack(2);
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // ONE_TRACK replays the same index when it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playTrack(2);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS goes on from the last index (2) to the first (0); the track is still the one
        // ONE_TRACK restarted.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shuffledPlaylistPlaysEachTrackOnce() {
        // Shuffling with index 1 current, then playing index 1, makes Tone 2 the first played. The
        // two completions must then reach the other two tracks, and the third ends playback.
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        playTrack(1);
        List<String> played = new ArrayList<>();
        played.add(service.getCurrentItem().title);
        finishTrack();
        played.add(service.getCurrentItem().title);
        finishTrack();
        played.add(service.getCurrentItem().title);
        assertEquals("Tone 2", played.get(0));
        assertTrue(played.containsAll(List.of("Tone 1", "Tone 2", "Tone 3")));
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void failingTrackIsTriedOnceMoreThenReported() {
        // The added item sits at index 3; addException makes the fake player throw IOException
        // when given that URL.
        playlist.items.add(new AudioItem("http://127.0.0.1:9/missing.mp3", "Gone", "", "file"));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/missing.mp3"), new IOException("refused"));
        playTrack(3);
        // Two Preparing states, then Stopped: the failing item is prepared once more before the
        // service gives up and reports the error with the item's title.
        assertEquals(List.of("Preparing", "Preparing", "Stopped"), states);
        Intent last = received.get(received.size() - 1);
        assertEquals("Unable to play Gone", last.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    /**
     * The service has no playlist here. A play intent naming a playlist id makes it fire the load
     * PendingIntent and hold the index until that playlist arrives.
     */
    @Test
    public void playIntentOfAnotherPlaylistWaitsForItsLoad() {
        Context context = RuntimeEnvironment.getApplication();
        Intent load = new Intent("load-it", null, context, AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(P + "extra.TITLE", "Tone 3");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // The load PendingIntent ran as a service start; its action shows it is the one passed in.
        assertEquals("load-it", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertNull(service.getCurrentItem());
        // Before the load the title comes from the TITLE extra of the intent.
        assertEquals("Tone 3", service.getTrackTitle());

        // A playlist with another id is ignored; only the one matching PLAYLIST_ID plays index 2.
        AudioService.onPlaylistLoaded(tones("Audio556249/other"));
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone 3", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
