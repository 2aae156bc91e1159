/*
 * Runs playlist load, expand and save jobs, one at a time, on a background worker; the intent's
 * action string picks the job. Each job records its progress through setStatus, which stores the
 * status name in shared preferences so the static isLoading, isExpanding and isSaving checks can
 * read it without a service instance. Each job ends with a local broadcast that reports success or
 * carries the error status. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which later expand and save jobs work from, so a load or setCurrentPlaylist must come first.
 * Cancel requests skip the queue in onStartCommand and flag the file and expander that the worker
 * checks afterwards.
 */
package com.mivorio.dev876742.app999136;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each queued intent to onHandleIntent on a single worker thread, so jobs
 * never overlap, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio556248_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev876742.app999136.Audio556248.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev876742.app999136.Audio556248.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev876742.app999136.Audio556248.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev876742.app999136.Audio556248.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev876742.app999136.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev876742.app999136.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev876742.app999136.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev876742.app999136.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev876742.app999136.Audio556248.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev876742.app999136.Audio556248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev876742.app999136.Audio556248.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev876742.app999136.Audio556248.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "com.mivorio.dev876742.app999136.Audio556248.PlaylistManager.broadcast.ERROR";

    /**
     * 1440 minutes × 60 s × 1000 ms = 86,400,000 ms; used only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 1440 * 60 * 1000; // 24 hours
    private static final String PREFS_NAME = "com.mivorio.dev876742.app999136.Audio556248.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Created in onCreate; every result broadcast goes through it, so the broadcasts stay inside
     * the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request on the main thread and read by the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the reader or writer of the job in progress, so onStartCommand and onDestroy can mark
     * it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
     * name, while the static checks read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance that set it and is shared with callers of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio556248_PlaylistManager() {
        super("Audio556248_PlaylistManager");
    }

    /**
     * Builds an explicit load intent with max age 0, which makes loadPlaylist skip the staleness
     * check, so the file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio556248_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no playlist was produced: a stale file (STALE), a missing file
     * (NOT_FOUND), an I/O failure (ERROR_LOADING), or a read that was cancelled or aborted, where
     * the status is left as the caller set it. On success it marks FRESH and hands the playlist to
     * AudioService before returning it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field before read() so a cancel arriving during the open can mark it
        // cancelled.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before read(), so time spent opening does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.isAborted()) {
                        // Example: with maxAgeMilliSecs 86,400,000, a file stamped 90,000,000 ms
                        // before now has an age of 90,000,000, exceeds the limit and is reported
                        // STALE; a max age of 0 or less accepts any age.
                        long age = now - playlistFile.timestamp;
                        if (maxAgeMilliSecs > 0) {
                            // the check for < 0 deals with the clock going backwards
                            if (age < 0 || age > maxAgeMilliSecs) {
                                setStatus(PlaylistStatus.STALE);
                                return null;
                            }
                        }
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when the key has never been
     * written. The stored text is turned back into the enum with PlaylistStatus.valueOf, so it
     * must match a constant name exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN
                            .name()));
        }
        return status;
    }

    /**
     * The preferences file name followed by a dot separator.
     */
    public static String getPrefsPrefix() {
        return PREFS_NAME + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise it writes the file, marks SAVED and broadcasts PLAYLIST_SAVED with the filename.
     * An IOException from write becomes ERROR_SAVING plus an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // send broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the shared-preferences copy. Because commit writes synchronously, the
     * new status is visible to readStatus before any broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs
                    .edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS,
                        newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name, which tells receivers which job
     * failed and how; the filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context The context of the calling activity
     * @return Whether or not a Playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context The context of the calling activity
     * @return Whether or not a Playlist is being loaded from its
     * persisted state or in the process of being expanded
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * An expansion also counts as saving, matching the expand path that may end in savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every job path ends in sendBroadcast.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a playlist file that is being saved is left alone
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        // cancel a running expansion
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets the 24-hour default; createLoadIntent passes 0
                // instead.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result. A cancel flag, a cancelled file
                    // read or a cancelled expander all end as CANCELLED_LOADING, even if
                    // loadPlaylist returned a playlist.
                    if (cancelled
                            || (playlistFile != null && playlistFile
                            .isCancelled())
                            || (playlistExpander != null && playlistExpander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // send broadcast
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist already see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // send broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point status is STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when the read was aborted.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                String playlistId = null;
                // Expansion works from the static currentPlaylist; without an earlier load or
                // setCurrentPlaylist it fails with ERROR_EXPANDING and an error broadcast with no
                // ids.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Resource id extras that are missing default to 0.
                    final int filesResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // saveAfter needs the save flag and a filename other than the empty string. A
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfter = (!"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // check for a cancel request before starting
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        // get the string arrays from the app resources
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // Copies the current track and random indices and wrap flags, so
                                // the expanded playlist keeps the positions of the one it
                                // replaces.
                                playlistExpander.trackIndex = playlist.trackIndex;
                                playlistExpander.randomIndex = playlist.randomIndex;
                                playlistExpander.tracksWrap = playlist.tracksWrap;
                                playlistExpander.randomWrap = playlist.randomWrap;
                                // the playlist will be returned if expanded, null otherwise
                                expandedPlaylist = playlistExpander.expand(files, titles,
                                        descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // check if a cancel was requested while expanding
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // A non-null result is published only when the expander was not cancelled;
                        // an expander cancelled mid-run overrides any result.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which currentPlaylist
                            // below becomes too.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // send broadcast
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(PLAYLIST_EXPANDED_BROADCAST);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast is sent, as in the load path.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs only after the expanded broadcast, so receivers are
                            // told of the expansion before the SAVED or error broadcast.
                            if (saveAfter) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist then replaces this with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while a job is still running on the worker. The cancel intent is still passed to
        // super and later reaches onHandleIntent, which does nothing with it.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                // mark the playlist file as cancelled
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            // cancel the expansion
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Once onDestroy runs, it repeats these cancellations: for an active expander always,
            // and for the file unless the status is SAVING.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
