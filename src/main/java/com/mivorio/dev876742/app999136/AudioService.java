/*
 * Plays one track at a time from a Playlist through a single MediaPlayer, driven by start intents
 * whose action is play, pause, stop, previous or next. A play request for a track of another
 * playlist stores that playlist's id and index, fires the loading PendingIntent and waits. The
 * playlist managers later pass the loaded list to handOver from a worker thread, and it is played
 * on the main thread only if the id and index still match. startTrack picks a cached file, the
 * network URL or a bundled asset and prepares it asynchronously; onPrepared starts it,
 * onCompletion advances and onError retries once.
 */
package com.mivorio.dev876742.app999136;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist for the screens, which bind it and send it their play, pause, stop, previous
 * and next intents. Every change is told by a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * setState copies this into playlist.playerState and sends it by name() in the state
     * broadcast.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name is built on this prefix, so receivers must match the
     * full string.
     */
    private static final String PREFIX = "com.mivorio.dev876742.app999136.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The cache index the screens share, which holds the files downloaded for their tracks.
     */
    private static final String CACHE_INDEX = "audio_cache.dat";

    /**
     * The running service, to which the playlist managers hand the playlists they load.
     */
    private static AudioService running;

    /**
     * Tries of the current track since the last request; the screens reset it with each request.
     * A track that fails is tried once more, for a stream that dropped.
     */
    public int retryCount;

    private LocalBroadcastManager broadcaster;
    /**
     * Created with the service on the main thread; handOver posts through it to move playlists off
     * the managers' worker threads.
     */
    private final Handler handler = new Handler();
    /**
     * Null until setPlaylist or a matching handover supplies one.
     */
    private Playlist playlist;
    /**
     * At most one player exists, because releasePlayer runs before each new one is created.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Never null, because setNowPlayingText turns null into "".
     */
    private String nowPlayingText = "";
    /**
     * Left stale after release, which is why isStreaming also checks player.
     */
    private boolean streaming;
    /**
     * Kept from the last intent that carried EXTRA_PLAYER_TYPE and echoed in every state
     * broadcast.
     */
    private int playerType;
    /**
     * Set while a track waits for its playlist to be loaded; cleared by a screen's own request.
     */
    private boolean autoPlay;
    /**
     * Read only while autoPlay is set.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // handOver reaches the service through this static reference.
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if no newer instance has already replaced it.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                // Unlike NEXT, the track is restarted whatever previous() does; NEXT only restarts
                // when advance reports a move, otherwise the current track keeps playing.
                if (playlist != null && playlist.size() > 0) {
                    playlist.previous();
                    startTrack();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                    startTrack();
                }
            }
        }
        // A service killed by the system is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist p) {
        handOver(p);
    }

    static void onPlaylistExpanded(Playlist p) {
        handOver(p);
    }

    /**
     * Called on a manager's worker thread: the playlist is taken on the main thread, and played
     * when a track of it waits.
     */
    private static void handOver(final Playlist p) {
        final AudioService service = running;
        if (service != null && p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A list with another id, or one too short for the pending index, is ignored
                    // and the wait goes on. For example, with pending id "a" and index 3, a loaded
                    // list "a" of 2 tracks plays nothing.
                    if (service.autoPlay && p.id != null && p.id.equals(service.pendingPlaylistId) && p.isValidIndex(service.pendingIndex)) {
                        // Cleared before playing, so a later handover of the same list, such as
                        // its expanded form, does not restart the track.
                        service.autoPlay = false;
                        service.playlist = p;
                        service.playAt(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * A track of another playlist, such as one the cache has just downloaded, waits for that
     * playlist to be loaded through the intent that came with it.
     */
    private void play(Intent intent) {
        // -1 when absent, which playAt treats as invalid and so plays the current or the first
        // track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // With no id, or the id of the list already held, the request falls through to playAt.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    // The title shows at once while the other playlist loads.
                    setNowPlayingText(title);
                }
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            // Without a load intent, the request is dropped and the current track is left as it
            // was.
            return;
        }
        playAt(index);
    }

    /**
     * Plays the track at the index; an invalid index plays the current track, or the first. The
     * paused track resumes when it is the one asked for.
     */
    private void playAt(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int current = playlist.getCurrentIndex();
        // For example, while paused on track 2, a request for track 2 or for -1 resumes at the
        // paused position without preparing again.
        if (state == PlaybackState.Paused && player != null && (!playlist.isValidIndex(index) || AudioItem.isSameItem(playlist.getItem(index), currentItem))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index 9 in a 5-track list with current track 2 plays track 2; with no
            // current track (-1) it plays track 0.
            index = current != -1 ? current : 0;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack() {
        // A released player sends no more callbacks, so the old track cannot advance or fail into
        // the new one.
        releasePlayer();
        currentItem = playlist.getCurrent();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setNowPlayingText(currentItem.title);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // Order of sources: a downloaded copy first, then the network URL for non-asset items,
            // then the asset.
            String downloaded = downloadedCopy(currentItem.url);
            streaming = !currentItem.isAsset() && downloaded == null;
            if (downloaded != null) {
                player.setDataSource(downloaded);
            } else if (streaming) {
                player.setDataSource(currentItem.url);
            } else {
                // For example, folder "music" and url "a.mp3" open "music/a.mp3"; an empty folder
                // uses the url as it is.
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource has returned.
                fd.close();
            }
            // The result arrives later in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // Setup failures go through onError, so they get the same single retry as playback
            // errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * The file the cache has downloaded for the url, if it is there.
     */
    private static String downloadedCopy(String url) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_INDEX);
        // The entry must be in the index and its file must exist on disk; otherwise the track
        // streams or comes from the assets.
        if (cache != null && cache.contains(url) && new File(cache.getLocalPath(url)).isFile()) {
            return cache.getLocalPath(url);
        }
        return null;
    }

    private void pause() {
        // Only a playing track pauses; a request while Preparing, Paused or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // mp is the player that was just prepared.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC mode lets the playlist decide on repeat and end; false ends playback through
        // stop().
        if (playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        // The count is compared before it is incremented: 0 retries the track, 1 or more gives up,
        // until a screen resets it.
        if (retryCount++ < 1) {
            startTrack();
        } else {
            setState(PlaybackState.Stopped);
            Intent error = new Intent(PREFIX + "broadcast.ERROR");
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, currentItem.title));
            broadcast(error);
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent position = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        position.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
        broadcast(position);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Screens that read the playlist see the same state as the broadcast.
            playlist.playerState = newState;
        }
        Intent changed = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        changed.putExtra(PREFIX + "extra.STATE", newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(changed);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent changed = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches categories, so a receiver's IntentFilter must include
        // CATEGORY_DEFAULT to get these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A list handed over without a current track takes the place of the track the service holds.
     */
    void setPlaylist(Playlist playlist) {
        // The playing track becomes the new list's current track, so next and previous go on from
        // it.
        if (playlist != null && playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(playlist.indexOf(currentItem));
        }
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Playing from the network rather than from the app's assets or the cache.
     */
    boolean isStreaming() {
        // Stays false while nothing is loaded, even if the last track streamed.
        return player != null && streaming;
    }

    /**
     * A prepared track, with a position and a duration.
     */
    boolean hasTrack() {
        // Preparing is excluded because position and duration are only valid once prepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    String getTrackTitle() {
        return nowPlayingText;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    int getPosition() {
        // -1 stands for no track, as in getDuration.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (hasTrack()) {
            // onSeekComplete later broadcasts the new position.
            player.seekTo(millis);
        }
    }

    Playlist.PlaylistOrder getShuffleMode() {
        // Without a playlist, sequential order and repeat off are reported.
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
