/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each result through local broadcasts. Each step writes a PlaylistStatus to private
 * shared preferences, so other components can poll it through the static readStatus helpers
 * without binding to the service. A successful load or expand stores the playlist in the static
 * shared slot before the broadcast goes out, and the save action writes whatever that slot holds.
 * Cancel requests skip the job queue: onStartCommand flags and cancels the active loader or
 * expander from the main thread.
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

public class Audio556249_PlaylistManager extends IntentService {

    /**
     * The volatile fields are read and written both by the main thread (onStartCommand, onDestroy)
     * and by the worker thread running onHandleIntent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is the only channel through which receivers
     * get the playlist itself; broadcasts carry only its id.
     */
    private static Playlist sharedPlaylist;

    // Constructors

    public Audio556249_PlaylistManager() {
        super("Audio556249_PlaylistManager");
    }

    // Create Intents

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(actionLoad, null, context, Audio556249_PlaylistManager.class);
        intent.putExtra(extraFileName, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
        // maxAge > 0. Without this extra, onHandleIntent would default to one day.
        intent.putExtra(extraMaxAgeMillisecs, 0L);
        return intent;
    }

    // Getters

    static Playlist getSharedPlaylist() { return sharedPlaylist; }

    // Shared access

    private static final String sharedPrefsName = "com.mivorio.dev876742.app999136.Audio556249.PlaylistManager";
    private static final String keyStatus = "STATUS";

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name must match a PlaylistStatus
     * constant, because valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
        if (preferences != null && preferences.contains(keyStatus)) {
            status = PlaylistStatus.valueOf(preferences.getString(keyStatus, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) { return readStatus(context)==PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
    }

    // Actions
    private static final String actionPrefix = "com.mivorio.dev876742.app999136.Audio556249.PlaylistManager.";
    static public String getActionPrefix() { return actionPrefix; }
    static private final String actionCancel = actionPrefix + "action.CANCEL";
    static private final String actionLoad = actionPrefix + "action.LOAD";
    static private final String actionSave = actionPrefix + "action.SAVE";
    static private final String actionExpand = actionPrefix + "action.EXPAND";
    private static final String actionPrefixBroadcast = actionPrefix + "broadcast.";
    static private final String actionPlayListLoaded = actionPrefixBroadcast + "PLAYLIST_LOADED";
    static private final String actionPlayListNotLoaded = actionPrefixBroadcast + "PLAYLIST_NOT_LOADED";
    static private final String actionPlaylistExpanded = actionPrefixBroadcast + "PLAYLIST_EXPANDED";
    static private final String actionPlaylistSaved = actionPrefixBroadcast + "PLAYLIST_SAVED";
    static private final String actionPlaylistError = actionPrefixBroadcast + "ERROR";

    // Extras
    private static final String extraPrefix = "com.mivorio.dev876742.app999136.PlaylistManager.";
    private static final String extraFilesResId = extraPrefix + "extra.FILES_RES_ID";
    private static final String extraTitlesResId = extraPrefix + "extra.TITLES_RES_ID";
    private static final String extraDescriptionsResId = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    private static final String extraPlaylistId = extraPrefix + "extra.PLAYLIST_ID";
    private static final String extraFileName = extraPrefix + "extra.FILENAME";
    private static final String extraMaxAgeMillisecs = extraPrefix + "extra.MAX_AGE_MILLISECS";
    private static final String extraSaveAfterExpanding = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String extraStatus = extraPrefix + "extra.STATUS";

    // Save status to shared prefs
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Uses commit rather than apply so the new value is on disk before the next step runs. A
        // readStatus call from elsewhere then sees the current phase.
        SharedPreferences preferences = getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(keyStatus, newStatus.name());
                editor.commit();
            }
        }
    }

    // Broadcast an error
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(actionPlaylistError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which kind of failure this was, for example
        // ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING.
        intent.putExtra(extraStatus, status.name());
        if (filename != null) intent.putExtra(extraFileName, filename);
        if (playlistId != null) intent.putExtra(extraPlaylistId, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    // Lifecycle methods

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The file handle is left alone during a save, so a write in progress runs to completion.
        // Only reads, or writes outside the SAVING phase, are marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle a cancel request immediately
        if (intent!=null && actionCancel.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent==null) return;
        final String action = intent.getAction();
        if (actionLoad.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(extraFileName);
            // If the extra is missing, the default max age is one day (86400000 ms).
            long maxAge = intent.getLongExtra(extraMaxAgeMillisecs, 86400000L);
            if (filename==null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result. A playlist that was loaded but then
                // cancelled is reported as CANCELLED_LOADING, not as loaded.
                if (cancelled
                        || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())
                        ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    broadcastPlayList(playlist,actionPlayListLoaded,filename);
                } else {
                    // Reached for a stale, missing, unreadable or aborted file. The status extra
                    // tells these cases apart, for example STALE or NOT_FOUND.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(actionPlayListNotLoaded);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(extraStatus, status.name());
                    broadcastIntent.putExtra(extraFileName, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (actionExpand.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            Playlist playlist = getSharedPlaylist();
            if (playlist != null) {
                // The id is kept so that error broadcasts can name the playlist that failed to
                // expand.
                String oldPlaylistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra(extraFilesResId,0);
                int titlesResId = intent.getIntExtra(extraTitlesResId,0);
                int descriptionsResId = intent.getIntExtra(extraDescriptionsResId,0);
                int trackTypesResId = intent.getIntExtra(extraTrackTypesResId,0);
                String filename = intent.getStringExtra(extraFileName);
                // A null filename also passes this test. In that case savePlaylist rejects the
                // name and broadcasts an ERROR_SAVING error.
                boolean save = (!"".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpanding, false) );

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {

                    Resources resources = (playlist != null) ? getResources() : null;
                    if (resources != null) {

                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.playlistExpander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            // Copies the current position and wrap settings into the expander so
                            // the expanded playlist continues from where the old one was.
                            expander.trackIndex = playlist.trackIndex;
                            expander.randomIndex = playlist.randomIndex;
                            expander.tracksWrap = playlist.tracksWrap;
                            expander.randomWrap = playlist.randomWrap;
                            expandedPlaylist = expander
                                    .expand(filenames, titles, descriptions, trackTypes)
                                    .toPlaylist();
                        }
                    }
                }
                // The expander may be cancelled from the main thread while expand runs, so this is
                // checked after expand returns and takes priority over any result.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,oldPlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. broadcastPlayList then
                        // makes it the shared playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Saving runs only after the broadcast. Receivers learn about the new
                        // playlist first, and a save failure is reported separately.
                        broadcastPlayList(expandedPlaylist,actionPlaylistExpanded,null);
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
            }
        } else if (actionSave.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(extraFileName);
            // Writes whatever playlist is in the static slot at this moment. A null playlist or an
            // empty filename ends in ERROR_SAVING.
            savePlaylist(getSharedPlaylist(), filename);
        } else if (actionCancel.equals(action)) {
            // Handled immediately in onStartCommand
        }
    }

    /**
     * Lets other components replace the playlist that a later save action will write.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void broadcastPlayList(Playlist playlist, String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver that calls getSharedPlaylist finds it.
        sharedPlaylist = playlist;
        if (filename != null) intent.putExtra(extraFileName, filename);
        intent.putExtra(extraPlaylistId, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist on success and null otherwise, with the reason left in status. Example:
     * with maxAge 86400000 and a file timestamp 25 hours before the read started, ageMillis is
     * 90000000, which exceeds maxAge, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark
        // this reader cancelled while it runs.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the measured
                // age.
                final long nowMillis = System.currentTimeMillis();
                playlistLoader.read(this,filename);
                if (playlistLoader.isCancelled() || playlistLoader.isAborted()) {
                    // If the read was cancelled or aborted, this returns null and leaves the
                    // status as LOADING. The caller then reports cancellation or broadcasts
                    // PLAYLIST_NOT_LOADED.
                    return playlist;
                }
                long ageMillis = nowMillis - playlistLoader.timestamp;
                // A negative age means the file's timestamp is later than now, and such a file is
                // also treated as stale.
                if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean successful = false;
        if (playlist!= null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the reader reference with this writer. Because the status is now SAVING,
            // onDestroy will not cancel it.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    successful = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(actionPlaylistSaved);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(extraFileName, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Covers the rejected null or empty arguments as well as a failed write. Either way the
        // status becomes ERROR_SAVING and an error naming the filename is broadcast.
        if (!successful) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
