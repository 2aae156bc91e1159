/*
 * Loads, expands and saves a playlist on the IntentService worker thread, stores each stage as a
 * PlaylistStatus in shared preferences, and reports outcomes through local broadcasts. A load
 * reads a file through Playlist.PlaylistFile, rejects it if it is too old, keeps it in the static
 * currentPlaylist and notifies AudioService. An expand builds a new playlist from four
 * string-array resources with PlaylistExpander and can then save it. A save writes currentPlaylist
 * to a file. A cancel is handled on the main thread in onStartCommand, which sets volatile flags
 * that the worker checks after each step.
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

public class Audio556270_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read and
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last value passed to setStatus; broadcasts read their EXTRA_STATUS
	 * from here, not from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by reads and writes: loadPlaylist and savePlaylist each replace it, so it refers to
	 * whichever file operation ran last.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Static so the playlist outlives this service instance and can be reached through the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	public Audio556270_PlaylistManager() {
		super("Audio556270_PlaylistManager");
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel takes effect while
    	// the worker is still busy with an earlier load or expand.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader!=null) {
    			loader.state = Playlist.PlaylistFile.State.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
    	// The cancel intent is still queued, but onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		// Only an expander that has not finished is cancelled.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// The default is 86400000 ms, or 24 hours. createLoadIntent sends 0, which turns
        		// the age check in loadPlaylist off.
        		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		} else {
	    			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    			// A result is accepted only if no cancel came from the flag, the loader or a
	    			// leftover expander. Otherwise the load is reported as CANCELLED_LOADING, even
	    			// if a playlist was read.
	    			if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
	    				if (playlist != null) {
	    					if (playlist!=null) {
			        			Intent broadcast = new Intent();
			        			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				        		// Set before the broadcast so that receivers calling
				        		// getCurrentPlaylist see the new playlist.
				        		currentPlaylist = playlist;
	    	        			broadcast.putExtra(EXTRA_FILENAME, filename);
	    	        			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        		broadcaster.sendBroadcast(broadcast);
	    					}
	    				} else {
		        			Intent broadcast = new Intent();
		        			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    	        			// Carries the status that loadPlaylist left behind, for example STALE,
    	        			// NOT_FOUND or ERROR_LOADING.
    	        			broadcast.putExtra(EXTRA_STATUS, status.name());
	    	        		broadcast.putExtra(EXTRA_FILENAME, filename);
    	        			broadcaster.sendBroadcast(broadcast);
	    				}
	    			} else {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
	        		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
	    		final Playlist original = currentPlaylist;
            	if (original != null) {
	        		final String playlistId = original.id;
	        		final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename passes this test. savePlaylist then rejects it and reports
	        		// ERROR_SAVING.
	        		final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	        		
	            	Playlist playlist = null;
	    			if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, original.id);
	    			} else {
		    			if (original != null) {
		    				Resources resources = getResources();
		    				if (resources != null) {
								// Stored in the field before expanding so that onStartCommand or
								// onDestroy can cancel the expansion while it runs.
								this.expander = new Playlist.PlaylistExpander(original.id, original.title);
								if (expander != null) {
				    				String[] files = resources.getStringArray(filesResourceId);
				    				String[] titles = resources.getStringArray(titlesResourceId);
				    				String[] descriptions = resources.getStringArray(descriptionsResourceId);
				    				String[] types = resources.getStringArray(typesResourceId);

				    				// The expanded playlist keeps the original's place in the list
				    				// and its wrap settings.
				    				expander.trackIndex = original.trackIndex;
				    				expander.randomIndex = original.randomIndex;
				    				expander.tracksWrap = original.tracksWrap;
				    				expander.randomWrap = original.randomWrap;
				    				playlist = expander.expand(files, titles, descriptions, types).toPlaylist();
				    			}
		    				}
		    			}
	    			}
	    			// Checked after expansion, so a cancel that arrives during expand wins over
	    			// any playlist it returned.
	    			if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	    			} else if (playlist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// AudioService is told about the expanded playlist, not the original one.
	    				AudioService.onPlaylistExpanded(playlist);

	        			if (playlist!=null) {
		        			Intent broadcast = new Intent();
		        			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			        		// The expanded playlist replaces the original as the shared current
			        		// playlist.
			        		currentPlaylist = playlist;
			        		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        		broadcaster.sendBroadcast(broadcast);
	        			}
		    			// Saving comes after the EXPANDED broadcast, so the status moves on to
		    			// SAVING and then to SAVED or ERROR_SAVING.
		    			if (save) {
		    				savePlaylist(playlist, filename);
		    			}
	    			} else if (!cancelled) {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
		    	// Saves whatever currentPlaylist holds. A null playlist or a missing filename ends
		    	// in ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		final Playlist original = currentPlaylist;
    			savePlaylist(original, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or aborted; the reason
     * is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistFile();
		Playlist result = null;
		if (loader != null) {
	    	try {
	    		// Taken before the read, so the age is measured from the moment of the request,
	    		// not from when the read ended.
	    		long currentTime = System.currentTimeMillis();
	    		loader.read(this, filename);
	    		if (!loader.isCancelled() && !loader.isAborted()) {
	    			long ageOfPlaylist = currentTime - loader.timestamp;
	    			// A timestamp in the future gives a negative age and counts as stale too.
	    			// Example: with a max age of 86400000, a file written 25 hours ago has an age
	    			// of 90000000 ms, which is greater, so the result is STALE and null.
	    			if (maxAgeMillis > 0 && (ageOfPlaylist<0 || ageOfPlaylist > maxAgeMillis)) {
	        			setStatus(PlaylistStatus.STALE);
	    				return null;
	    			}
		    		result = loader.toPlaylist(this);
	        		setStatus(PlaylistStatus.FRESH);
	        		// AudioService is told here, before onHandleIntent checks for a cancel, so it
	        		// can receive a playlist that is then reported as cancelled.
	        		AudioService.onPlaylistLoaded(result);
	    		}
	    	}
	    	catch (FileNotFoundException e) {
	    		// Caught ahead of IOException because FileNotFoundException is a subclass of it;
	    		// the order keeps NOT_FOUND apart from general read errors.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean error = false;
    	if (playlist!=null && filename!=null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
			// Placed in the shared field so onDestroy can see it. While status is SAVING,
			// onDestroy leaves it running.
			loader = new Playlist.PlaylistFile(playlist);
	    	if (loader != null) {
	    		try {
		    		loader.write(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
		        	Intent broadcast = new Intent();
		        	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        		
	        		broadcast.putExtra(EXTRA_FILENAME, filename);
	        		broadcaster.sendBroadcast(broadcast);
	    		} catch (IOException e) {
	    			e.printStackTrace();
					error = true;
	        	}
	    	} else {
	    		error = true;
	    	}
    	} else {
    		error = true;
    	}
    	if (error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }
    
    /**
     * commit writes synchronously, so readStatus in other components sees the new stage as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(KEY_PREFIX, ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences!=null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor!=null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
    }
    
    private void broadcastError(String filename, String id) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Reads the field, so callers must call setStatus before broadcastError, as every call
		// site here does.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id!=null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(broadcast);
    }
    
    /* static methods */
    
    static boolean isLoading(ContextWrapper wrapper) {
		// EXPANDING also counts as loading, because an expand produces the playlist that will be
		// used.
		PlaylistStatus status = readStatus(wrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
    	// EXPANDING also counts as saving, since an expand can end with a save when
    	// EXTRA_SAVE_AFTER_EXPANDING is set.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
    	return "com.mivorio.dev876742.app999136.Audio556270.PlaylistManager.";
    }
    private static String getBroadcastPrefix() {
    	return getActionPrefix()+"broadcast.";
    }
    private static String getExtraPrefix() {
    	// Extras use their own prefix, not the action prefix, so any sender must use these
    	// constants rather than building keys itself.
    	return "com.mivorio.dev876742.app999136.PlaylistManager.extra.";
    }
    /**
     * Used as the shared-preferences file name, and KEY_STATUS is the only key written to it.
     */
    private static final String KEY_PREFIX = "com.mivorio.dev876742.app999136.Audio556270.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    
    static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";   
    static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";   
    static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";   
    static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = getBroadcastPrefix()+"PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getBroadcastPrefix()+"PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = getBroadcastPrefix()+"PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED = getBroadcastPrefix()+"PLAYLIST_SAVED";
    
    static final String BROADCAST_PLAYLIST_ERROR = getBroadcastPrefix()+"ERROR";

    static final String EXTRA_FILENAME = getExtraPrefix()+"FILENAME";
    static final String EXTRA_STATUS = getExtraPrefix()+"STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix()+"MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = getExtraPrefix()+"PLAYLIST_ID";

    static final String EXTRA_FILES_RES_ID = getExtraPrefix()+"FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = getExtraPrefix()+"TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix()+"DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix()+"TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix()+"SAVE_AFTER_EXPANDING";

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences(KEY_PREFIX, ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences!=null && sharedPreferences.contains(KEY_STATUS)) {
			// valueOf throws if the stored string is not a constant name. setStatus only ever
			// stores status.name().
			status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    /**
     * Replaces the shared playlist directly, without an intent, a status change or a broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio556270_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 means the loaded file is never rejected as stale, however old its
    	// timestamp is.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
}
