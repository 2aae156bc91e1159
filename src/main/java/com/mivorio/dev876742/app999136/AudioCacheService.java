/*
 * Keeps one audio cache map active for the current file and ties it to separate downloader, saver,
 * loader and updater services, which it starts with intents and which answer through local
 * broadcasts. Download requests go through download(), which counts each started download, holds a
 * foreground notification and tags the request with the current file name; the
 * FileDownloaderReceiver then updates the map and uncounts the download on its terminal event.
 * When the count drops to zero the active map is saved if it changed since the last finished save.
 * Maps are shared with the other services through the static cacheMaps registry keyed by file
 * name, so a map is registered before a save or load of its key starts. Switching files registers
 * and saves the old map, then either reuses a registered map or creates an empty one and starts a
 * load that is applied when its LOADED reply arrives.
 */
package com.mivorio.dev876742.app999136;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach it through the ServiceBinder returned by onBind, and started clients through
 * the actions in onStartCommand; every method and receiver here works on the single field cache,
 * which onDestroy sets to null.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Static, so it outlives any one service instance; it stays null until the first registerCache
     * call creates it as a ConcurrentHashMap, which is why each reader checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * An empty currentFilename means no file has been chosen yet. A non-empty pendingFilename is
     * loaded by the saver receiver once the running save ends, and loadFile or a LOADED reply
     * clears it.
     */
    private String currentFilename = "", pendingFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download is counted in activeDownloads. It is null rather than empty: every
     * removal that empties it sets it back to null, and isPending treats null as holding nothing.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised only in download(); each terminal downloader or updater event for a counted URI
     * lowers it, clamps it at 0 and, on reaching 0, saves the map if changed and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * hasUnsavedChanges compares these two: every state change, load or merge moves
     * lastChangeTime, and only a SAVED reply moves lastSaveTime, to the time its save started.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Key of the save in flight, or empty when none. startSaver refuses a second save of the same
     * key, and saver replies are ignored unless their key matches.
     */
    private String savingFilename;
    /**
     * Key of the ordinary load in flight, or empty; loadFile will not restart a load of this key,
     * and loader CANCELLED, FILE_NOT_FOUND and ERROR replies only count when they match it.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast helper and the receiver registrations depend on it, so none
     * of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * When set, it gets each state change after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheListener externalListener;
    /**
     * Attached to each map this service makes current, turning the map's own delete results into a
     * DELETED broadcast on success or a per-item ERROR with a readable message on failure.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built with only the delete listener; onCreate adds broadcastListener, so state changes made
     * before onCreate would not be broadcast.
     */
    AudioCacheMap cache = new AudioCacheMap(mapDeleteListener);
    /**
     * Set as cacheListener on each map the service makes current; every state change in that map
     * passes through here.
     */
    private CacheListener broadcastListener = new CacheListener() {

        @Override
        public void onStateChanged(String key, final CacheItem.CacheState state) {
            // Stamping the change time here is what makes hasUnsavedChanges true after any item
            // state change, so the next zero download count or onDestroy starts a save.
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.mivorio.dev876742.app999136.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name string together with the item key.
            i.putExtra("com.mivorio.dev876742.app999136.extra.STATUS", state.name());
            i.putExtra("com.mivorio.dev876742.app999136.extra.FILE", key);
            localBroadcaster.sendBroadcast(i);
            if (externalListener != null) externalListener.onStateChanged(key, state);
        }
    };

    /**
     * An empty or null key is ignored; a null cache removes the entry, otherwise the map replaces
     * any map already registered under that key.
     */
    public static void registerCache(final String key, final AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null) cacheMaps.put(key, cache);
                else cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when no map is registered
     * under the key.
     */
    public static AudioCacheMap findCache(final String key) {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0 && cacheMaps != null) result = cacheMaps.get(key);
        return result;
    }

    /**
     * Saves under currentFilename only when a change is newer than the last finished save;
     * startSaver then drops the request if currentFilename is empty or a save of it is already
     * running.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Writes the flag "notfound_" plus the key into the private preferences file
     * "AudioCacheService"; loadIfNeeded reads the same flag to stop merge-loading that file again.
     * apply() writes in the background and does not report failure.
     */
    private static void markNotFound(final Context context, final String key) {
        if (key != null && key.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean(("notfound_" + key), true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Nothing happens for an empty key, a null map or a key that is already being saved. Only the
     * key is put in the intent, so the map is registered under it first.
     */
    private void startSaver(final String key, final AudioCacheMap theCache) {
        if (key != null && key.length() > 0 && theCache != null && !key.equals(savingFilename)) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(key, theCache);
            i.putExtra("com.mivorio.dev876742.app999136.extra.FILENAME", key);
            savingFilename = key;
            // The SAVED reply copies this start time, not its own arrival time, into lastSaveTime.
            // Example: change at 100, save starts at 200, change at 250, SAVED arrives;
            // lastSaveTime becomes 200, which is below 250, so the data still counts as unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, i);
        }
    }

    // Activate the cache of the specified file, loading it if none is registered yet.
    // Optionally merges the current cache into an already registered one.
    private void setCurrentCache(final String key, final boolean copy) {
        // Without a registered map the new file starts empty and a load is requested; the LOADED
        // reply calls this method again with the same key, which then finds the registered map.
        AudioCacheMap map = findCache(key);
        if (map == null) {
            cache = new AudioCacheMap(mapDeleteListener);
            cache.cacheListener = broadcastListener;
            registerCache(key, cache);
            loadFile(key);
        } else {
            // Listeners are set again because onDestroy clears them on every registered map, and a
            // map registered by another path may carry none.
            map.deleteListener = mapDeleteListener;
            map.cacheListener = broadcastListener;
            // Merging happens only when asked for and when the target is a different object; the
            // old current map is merged into the registered one, which then becomes current.
            if (copy && cache != null && map != cache) map.merge(cache);
            cache = map;
        }
        // Set in both branches. A LOADED reply is only applied when its key equals
        // currentFilename, and the loader service runs separately, so its reply is handled later
        // on the main thread.
        currentFilename = key;
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so this is false until the first state change, load or merge.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for the foreground notification and each progress update, on the
     * "audio_cache" channel that onCreate creates on Android 8 and later; callers change the
     * shared builder's text and progress before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles the five FileDownloader broadcasts. An event is applied to the active map when the
     * download was tagged with the current file name, or when the active map already holds its
     * URI, so downloads started before a switch can still update the new map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String download_cache_name = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.AUDIO_CACHE_FILENAME");
            // Downloads are tagged in download() with the file name that was current when they
            // started; a null tag never matches.
            final boolean download_for_current = download_cache_name != null && download_cache_name.equals(currentFilename);
            if ("com.mivorio.dev876742.app999136.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FROM_URI");
                // Marks the item DOWNLOADING and records it as pending; adding it to the set twice
                // has no effect. The count itself is only raised in download().
                if (fromUri != null && fromUri.length() > 0 && (download_for_current || cache.isLoaded(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.mivorio.dev876742.app999136.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (download_for_current || cache.isLoaded(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.TO_PATH");
                        // The flag is set before the state, so the STATUS_CHANGE broadcast sent
                        // for DOWNLOADED finds the flag already set in the map.
                        cache.setFlag(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY", false)) {
                            // A cancelled PendingIntent throws CanceledException, which is ignored
                            // so the rest of the event is still handled.
                            final PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Intentionally left blank
                                }
                            }
                        }
                        // Read before the removal below, since isPending would be false
                        // afterwards; a download for the current file counts even if it never
                        // entered the pending set.
                        final boolean was_pending = download_for_current || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (was_pending) {
                            activeDownloads--;
                            // Clamped at 0 so stray or repeated terminal events cannot drive the
                            // count below zero; at zero the map is saved if it changed and
                            // stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another file is handed to AudioCacheUpdater with all its
                    // original extras plus the cache file name, key and path, so that file's
                    // stored map gets the result. The updater's SAVED reply uncounts the download
                    // if it is still pending here.
                    if (!download_for_current) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.TO_PATH");
                        if (download_cache_name != null && !download_cache_name.isEmpty()
                                && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updater = new Intent("com.mivorio.dev876742.app999136.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.mivorio.dev876742.app999136.extra.AUDIO_CACHE_FILENAME", download_cache_name);
                            updater.putExtra("com.mivorio.dev876742.app999136.extra.KEY", fromUri);
                            updater.putExtra("com.mivorio.dev876742.app999136.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            // Updates the shared notification with the downloaded file's name and byte progress;
            // the counts are cast to int because setProgress takes ints.
            if ("com.mivorio.dev876742.app999136.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (download_for_current || cache.isLoaded(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev876742.app999136.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev876742.app999136.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    final String toPath = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.TO_PATH");
                    if (toPath != null) {
                        // Takes the text after the last '/', falling back to '\\'. Example:
                        // "/data/audio/song.mp3" gives "song.mp3"; a path with no separator is
                        // shown whole.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) pos = toPath.lastIndexOf('\\');
                        if (pos >= 0) filename = toPath.substring(pos + 1);
                        else filename = toPath;
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Uses the same id as startForeground in download(), so each update replaces
                    // the foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev876742.app999136.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download started before a switch is still counted when it ends.
                    if (download_for_current || cache.isLoaded(fromUri)) cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // Uncounting is separate from the state change: the current-file tag or the
                    // pending set decides it, even when the active map does not hold the URI.
                    if (download_for_current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Same clamp-save-stop sequence as for DOWNLOADED, so a cancelled last
                        // download still releases the foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev876742.app999136.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (download_for_current || cache.isLoaded(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.ERROR_MESSAGE");
                        // A non-empty message goes out with the item key; otherwise the generic
                        // error with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorFor(fromUri, errorMessage);
                        } else broadcastError();
                    }
                    if (download_for_current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Created lazily as an ArraySet; re-adding a URI has no effect, so one URI is never held
     * twice.
     */
    private void addPending(final String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Accepts replies only for the save in flight. Each of the three outcomes clears
     * savingFilename and then starts any pending load; only SAVED moves lastSaveTime, so after
     * CANCELLED or ERROR the changes still count as unsaved and the next trigger saves again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev876742.app999136.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(key);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev876742.app999136.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    broadcastCancelled(key);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev876742.app999136.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: ordinary loads started by loadFile, and merge-and-delete loads
     * started by loadIfNeeded, told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev876742.app999136.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    final boolean merge_mode = intent.getBooleanExtra("com.mivorio.dev876742.app999136.extra.MERGE_AND_DELETE", false);
                    if (merge_mode) {
                        boolean success = false;
                        // Merge mode folds another file's map into the current one. Example:
                        // current "a", loadIfNeeded("b"); map "b" receives a's entries, becomes
                        // current and is registered under "a"; b's private file is deleted,
                        // "notfound_b" is set and "b" leaves the registry.
                        if (key.length() > 0 && !key.equals(currentFilename)) {
                            final AudioCacheMap loaded = findCache(key);
                            if (loaded != null) {
                                success = true;
                                if (loaded != null) {
                                    loaded.deleteListener = mapDeleteListener;
                                    loaded.cacheListener = broadcastListener;
                                    if (loaded != cache && cache != null) loaded.merge(cache);
                                    cache = loaded;
                                    // Re-registering under currentFilename makes later saves and
                                    // lookups of the current file use the merged map; an empty
                                    // currentFilename is ignored by registerCache.
                                    registerCache(currentFilename, cache);
                                }
                                // getFileStreamPath gives the app-private file named by the key;
                                // its delete runs in the background and the callback ignores the
                                // result.
                                final File data = getFileStreamPath(key);
                                final String jsonPath = data.getAbsolutePath();
                                if (data.exists()) {
                                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean deleted) {
                                        }
                                    });
                                    task.execute(jsonPath);
                                }
                                markNotFound(AudioCacheService.this, key);
                                if (cacheMaps != null) cacheMaps.remove(key);
                            }
                        }
                        if (success) {
                            // Marks the merged map as changed so it is saved later under the
                            // current file's name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else if (key.equals(currentFilename)) {
                        // Copy is true, so entries the empty interim map gathered while loading
                        // are merged into the registered map before it becomes current.
                        setCurrentCache(key, true);
                        if (key.equals(pendingFilename)) pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev876742.app999136.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FILENAME");
                if (key != null && key.equals(loadingFilename)) {
                    broadcastCancelled(key);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev876742.app999136.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev876742.app999136.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key);
                } else {
                    if (key != null && key.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev876742.app999136.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FILENAME");
                // Errors of merge-mode loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev876742.app999136.extra.MERGE_AND_DELETE", false)) {
                    if (key != null && key.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads handed off by the DOWNLOADED handler.
     * If that handler already uncounted the URI, isPending is false here and only DOWNLOADED is
     * broadcast; otherwise this is where the download leaves the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev876742.app999136.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.KEY");
                // Replies without a key are dropped before any autoplay or broadcast.
                if (key == null || key.length() <= 0) return;
                final String path = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.PATH");
                if (intent.getBooleanExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY", false)) {
                    final PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Intentionally left blank
                        }
                    }
                }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev876742.app999136.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.KEY");
                if (key == null || key.length() <= 0) return;
                // Cancelled and failed updates only release the count; no broadcast is sent for
                // them.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev876742.app999136.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Each helper sends only within the app through LocalBroadcastManager and adds
     * CATEGORY_DEFAULT, so a receiving IntentFilter must list that category to match.
     */
    void broadcastSaved(final String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev876742.app999136.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev876742.app999136.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(i);
    }

    void broadcastLoaded(final String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev876742.app999136.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev876742.app999136.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(i);
    }

    void broadcastCancelled(final String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev876742.app999136.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev876742.app999136.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * The empty FILE extra marks an error that is not tied to one item, unlike broadcastErrorFor.
     */
    void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev876742.app999136.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev876742.app999136.extra.FILE", "");
        localBroadcaster.sendBroadcast(i);
    }

    void broadcastErrorFor(final String key, final String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev876742.app999136.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev876742.app999136.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev876742.app999136.extra.FILE", key);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extra names as the downloader's own broadcasts.
     */
    void broadcastDownloaded(final String key, final String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev876742.app999136.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", key);
        i.putExtra("com.mivorio.dev876742.app999136.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(i);
    }

    void broadcastDownloading(final String key, final String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev876742.app999136.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", key);
        i.putExtra("com.mivorio.dev876742.app999136.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(i);
    }

    void broadcastDeleted(final String key, final String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev876742.app999136.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", key);
        i.putExtra("com.mivorio.dev876742.app999136.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(i);
    }

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: every receiver registration below and all later broadcasts use it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8; the channel is low importance, hidden
        // on the lock screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the shared EMPTY map, so the listener below is never attached to
        // a shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(mapDeleteListener);
        cache.cacheListener = broadcastListener;
        // Each receiver is registered once, with a filter listing that service's broadcast actions
        // plus CATEGORY_DEFAULT, matching the category its sender adds.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev876742.app999136.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev876742.app999136.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev876742.app999136.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev876742.app999136.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev876742.app999136.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev876742.app999136.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev876742.app999136.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev876742.app999136.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) localBroadcaster.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev876742.app999136.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev876742.app999136.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev876742.app999136.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev876742.app999136.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) localBroadcaster.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev876742.app999136.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev876742.app999136.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev876742.app999136.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no reply reaches this instance once it is being
        // destroyed.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was just cleared above, so the duplicate-key guard in startSaver cannot
        // block this final save of the current file.
        saveCurrentIfChanged();
        if (cache != null) {
            // Detaching listeners keeps maps held by the static registry from calling back into
            // this destroyed service.
            cache.cacheListener = null;
            cache.deleteListener = null;
        }
        // Maps of the files switched from stay registered too.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.cacheListener = null;
                map.deleteListener = null;
            }
        }
        // After this the public accessors fall back to their defaults, and download and delete
        // return false.
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service. For LOAD_CACHE and SAVE_CACHE
        // an empty FILENAME falls back to the current file.
        String intentAction = intent.getAction();
        if (intentAction.equals("com.mivorio.dev876742.app999136.AudioCache.action.START")) {
        } else if (intentAction.equals("com.mivorio.dev876742.app999136.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FILENAME");
            if ((key == null || key.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                key = currentFilename;
            }
            loadFile(key);
        } else if (intentAction.equals("com.mivorio.dev876742.app999136.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FILENAME");
            if ((key == null || key.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                key = currentFilename;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev876742.app999136.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped unless a change is newer than the last
            // finished save.
            if (!onlyIfChanged || hasUnsavedChanges()) saveFile(key);
        } else if (intentAction.equals("com.mivorio.dev876742.app999136.AudioCache.action.SET_ITEM")) {
        } else if (intentAction.equals("com.mivorio.dev876742.app999136.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev876742.app999136.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY_INTENT"));
        } else if (intentAction.equals("com.mivorio.dev876742.app999136.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed the system does not recreate the service to
        // redeliver work.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    final void loadFile(final String key) {
        // Skips an empty key and a key whose load is already in flight; a different key replaces
        // loadingFilename, so replies of the earlier load no longer match.
        if (key != null && key.length() > 0 && !key.equals(loadingFilename)) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev876742.app999136.extra.FILENAME", key);
            loadingFilename = key;
            AudioCacheService.this.startService(i);
            if (key.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * Always saves the active map, whatever key is given, so SAVE_CACHE with another name stores
     * the current data under that name.
     */
    private void saveFile(final String key) {
        startSaver(key, cache);
    }

    /**
     * Each accessor checks for null because onDestroy clears cache; after that they return false,
     * "" or do nothing.
     */
    public final void setItemProgress(final String key, int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    public final void setItemState(final String key, final CacheItem.CacheState state) {
        if (cache != null) cache.setState(key, state);
    }

    public final boolean isLoaded(final String key) {
        if (cache != null) return cache.isLoaded(key);
        return false;
    }

    public final boolean hasEntry(final String key) {
        if (cache != null) return cache.contains(key);
        return false;
    }

    public final String getLocalPath(final String key) {
        if (cache != null) return cache.getLocalPath(key);
        return "";
    }

    public final void setItemFlag(final String key, final boolean checked) {
        if (cache != null) cache.setFlag(key, checked);
    }

    /**
     * Returns true when the URI is already pending, is cached with its file on disk, or a download
     * was started; false for an empty URI, no active map, or caching turned off in CacheSettings.
     * A cached entry whose file is gone falls through and is downloaded again.
     */
    public final boolean download(final String uri, final boolean forceOverwrite,
                                  final boolean startPlayback, final PendingIntent pi) {
        // Ignore if already pending
        if (isPending(uri)) return true;
        if (cache != null && uri != null && uri.length() > 0) {
            final boolean alreadyCached = !forceOverwrite && cache.contains(uri);
            if (alreadyCached) {
                final String path = cache.getLocalPath(uri);
                final File f = new File(path);
                if (f.exists()) {
                    // Setting READY broadcasts a state change, and ALREADY_IN_CACHE then tells
                    // callers the local path without any download.
                    cache.setState(uri, CacheItem.CacheState.READY);
                    Intent result = new Intent();
                    result.setAction("com.mivorio.dev876742.app999136.AudioCache.broadcast.ALREADY_IN_CACHE");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", uri);
                    result.putExtra("com.mivorio.dev876742.app999136.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(result);
                    return true;
                }
            }
            if (CacheSettings.isEnabled()) {
                // Only a download that is started enters the foreground, so every count has its
                // terminal event. This is the same notification id that PROGRESS updates replace.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count is raised before startForeground, and the URI joins the pending set
                // only after the downloader is started.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                cache.setState(uri, CacheItem.CacheState.QUEUED);
                String cacheDir = cache.getDirectory();
                File dir = new File(cacheDir);
                dir.mkdirs();
                // The path is built and stored in the map first, and TO_PATH is then read back
                // from the map, so the downloader writes where the map points.
                final String downloadTo = cache.buildPath(uri);
                cache.setPath(uri, downloadTo);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.mivorio.dev876742.app999136.extra.TO_PATH", cache.getLocalPath(uri));
                downloadIntent.putExtra("com.mivorio.dev876742.app999136.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY", startPlayback);
                // The tag lets the downloader receiver tell which file's map a result belongs to
                // after a switch.
                downloadIntent.putExtra("com.mivorio.dev876742.app999136.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.mivorio.dev876742.app999136.extra.TIMESTAMP", System.currentTimeMillis());
                if (pi != null) downloadIntent.putExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY_INTENT", pi);
                // OVERWRITE is always sent as false to the downloader, whatever forceOverwrite
                // was.
                downloadIntent.putExtra("com.mivorio.dev876742.app999136.extra.OVERWRITE", false);
                final ArrayList<String> rejected_mime_types = new ArrayList<>();
                rejected_mime_types.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev876742.app999136.extra.UNACCEPTABLE_MIME_TYPES", rejected_mime_types);
                startService(downloadIntent);
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Queues a download without overwriting and without autoplay.
     */
    public final boolean enqueueDownload(final String where) {
        return download(where, false, false, null);
    }

    public final void cancelDownload(final String where) {
        if (cache != null && where != null && where.length() > 0) {
            // Only QUEUED or DOWNLOADING items are cancelled; the count is released later when the
            // downloader's CANCELLED broadcast arrives.
            final CacheItem.CacheState state = cache.getState(where);
            if (state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.mivorio.dev876742.app999136.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", where);
                i.putExtra("com.mivorio.dev876742.app999136.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.mivorio.dev876742.app999136.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(i);
            }
        }
    }

    /**
     * Returns true when caching is enabled and the map has the entry, even if its path is empty or
     * the background delete later fails; the result then comes as DELETED or ERROR.
     */
    public final boolean deleteCachedFile(final String where) {
        if (cache != null && where != null && where.length() > 0) {
            if (CacheSettings.isEnabled()) {
                if (cache.contains(where)) {
                    final String path = cache.getLocalPath(where);
                    if (path != null && path.length() > 0) {
                        final File f = new File(path);
                        if (f.exists()) {
                            // onDestroy may clear cache before the delete ends.
                            final AudioCacheMap map = cache;
                            DeleteFileTask task = new DeleteFileTask(
                                    new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            if (success) {
                                                map.setFlag(where, false);
                                                map.setState(where, CacheItem.CacheState.READY);
                                                broadcastDeleted(where, path);
                                            } else {
                                                broadcastErrorFor(where, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                            task.execute(path);
                        } else {
                            // With the file already gone, the entry is reset at once without a
                            // broadcast beyond the state change.
                            cache.setFlag(where, false);
                            cache.setState(where, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // Switch to specified file, possibly saving the current one.
    public final void switchFile(final String newFile) {
        // A same-file switch does nothing. With no file chosen yet, the new file's registered map,
        // if any, absorbs the entries gathered so far; otherwise the old map is registered and
        // saved before switching without merging.
        if (newFile.length() > 0) {
            if (cache != null) {
                if (newFile.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentCache(newFile, true);
                    return;
                }
                // Registering before the save lets switching back find this map again in
                // setCurrentCache without reloading it.
                registerCache(currentFilename, cache);
                saveFile(currentFilename);
            }
            setCurrentCache(newFile, false);
        }
    }

    /**
     * Starts a merge-and-delete load of another file's map into the current one. Files flagged not
     * found and the current file are skipped; loadingFilename is not set, so this runs beside an
     * ordinary load.
     */
    public final void loadIfNeeded(final String filename) {
        if (filename.length() > 0) {
            boolean not_found = false;
            final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) not_found = prefs.getBoolean("notfound_" + filename, false);
            if (not_found || filename.equals(currentFilename)) return;
            Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev876742.app999136.extra.FILENAME", filename);
            i.putExtra("com.mivorio.dev876742.app999136.extra.MERGE_AND_DELETE", true);
            AudioCacheService.this.startService(i);
        }
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has cleared the map.
     */
    public final CacheItem getCacheItem(final String key) {
        if (cache != null) return cache.getItem(key);
        return CacheItem.empty();
    }
}
