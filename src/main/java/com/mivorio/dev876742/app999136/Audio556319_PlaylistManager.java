/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, chosen by the intent action. Each step records a status through setStatus, which keeps
 * it in a volatile field and also commits it to SharedPreferences, so the static helpers such as
 * getStatus and isLoadingOrExpanding can read it from any ContextWrapper. Outcomes go out as local
 * broadcasts. A playlist that loads or expands successfully is kept in the static loadedPlaylist,
 * which EXPAND and SAVE read, so a load or setLoadedPlaylist must come first. CANCEL is handled in
 * onStartCommand on the main thread, so it can stop a worker job while it runs.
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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Audio556319_PlaylistManager extends IntentService {
	/**
	 * Base for the action, broadcast and preference names below; getPrefix exposes it to other
	 * classes.
	 */
	private static final String PREFIX = "com.mivorio.dev876742.app999136.Audio556319.PlaylistManager.";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

	// Status
	private static final String PREFS_NAME = "com.mivorio.dev876742.app999136.Audio556319.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getPrefix() {
		return PREFIX;
	}

	// Actions
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	// Parameters
	private static final String EXTRA_PREFIX = "com.mivorio.dev876742.app999136.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Max age
	private static final long MAX_AGE_DEFAULT = (24L * 60L * 60L * 1000L); // 24 hours

	/**
	 * Obtained in onCreate, so it is set before any broadcast sent from onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The loader and expander are volatile because onStartCommand and onDestroy cancel them from
	 * the main thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent, and it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance and is shared with any later EXPAND
	 * or SAVE request.
	 */
	private static Playlist loadedPlaylist;

	public Audio556319_PlaylistManager() {
		super("Audio556319_PlaylistManager");
	}

	/**
	 * Create an Intent to load a playlist from a file, regardless of its age
	 *
	 * @param context  Calling context
	 * @param filename The name of the file that will be loaded
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio556319_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check in loadPlaylist off; an intent without this extra
		// gets the 24-hour default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the read finishes and the file is young enough. Otherwise it
	 * returns null and leaves the reason in the status: STALE, NOT_FOUND or ERROR_LOADING, or
	 * still LOADING if the read was cancelled or aborted.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the time the read itself takes is not
				// counted in the age.
				long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				playlist = null;
				if (!playlistLoader.isCancelled() && !playlistLoader.isAborted()) {
					long age = now - playlistLoader.timestamp;
					// A max age of 0 or less disables the check. Example: with 86,400,000 and
					// timestamp one hour earlier, the age is 3,600,000 and the file is
					// accepted. A negative age, from a timestamp later than now, counts as
					// STALE.
					if (maxAgeMillis <= 0L || ((age >= 0L) && (age <= maxAgeMillis))) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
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
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_PREF))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio556319_PlaylistManager.loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);

					// The early return keeps a successful save out of the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save the status in shared prefs
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				// commit() writes synchronously, so a getStatus call made right after this sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so callers must call setStatus before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the stored status rather than an instance field, so they work without
		// a reference to the running service.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Playlist File?
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			// A read or write in progress is marked cancelled, except while saving, so that a save
			// is left to finish.
			if (playlistLoader.isReading() || playlistLoader.isWriting())
				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		// Playlist Expander?
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The stored status becomes LOADING before the filename is checked.
				setStatus(PlaylistStatus.LOADING);

				// Get the filename
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Get the max age in milliseconds
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_DEFAULT);

				// Initialize
				Playlist playlist = null;
				// A missing or empty filename ends the request with ERROR_LOADING and an error
				// broadcast.
				if ((filename != null) && !("".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Check if loading was cancelled...
				if (cancelled
						|| ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
					// Loading was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Cancellation wins even when the playlist did load, so no loaded broadcast is
					// sent and loadedPlaylist is not replaced.
					broadcastError(filename, null);
				} else if (playlist == null) {
					// Failed to load playlist
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn why loading failed from this extra, for example STALE when
					// the file is older than the max age.
					intentBroadcast.putExtra(EXTRA_STATUS, status.name());
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentBroadcast);
				} else if (playlist != null) {
					// Loaded, so now broadcast
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(PLAYLIST_LOADED_BROADCAST);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so a receiver that calls getLoadedPlaylist sees
					// the new playlist.
					loadedPlaylist = playlist;
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Where is the loaded playlist?
				Playlist playlist = loadedPlaylist;
				// Kept apart from the playlist so the later error broadcasts can name the
				// playlist.
				String playlistId = null;
				if (playlist != null)
					playlistId = playlist.id;
				else {
					// Failed to expand so exit completely
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Get the resource IDs
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Filename for optional save after expanding
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename does not, because
				// "".equals(null) is false; savePlaylist then rejects the null name and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(filename))
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				// Already set to EXPANDING at the top of this action

				// Initialize
				Playlist expandedPlaylist = null;

				// If we get to here we have a playlist
				// Check if the user has cancelled...
				if (cancelled) {
					// Expanding was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copy the playlist's settings into the expander
							Playlist.PlaylistExpander expander = playlistExpander;
							// Carries the current track and random positions and the wrap flags
							// over, so the expanded playlist keeps them.
							expander.trackIndex = playlist.trackIndex;
							expander.randomIndex = playlist.randomIndex;
							expander.tracksWrap = playlist.tracksWrap;
							expander.randomWrap = playlist.randomWrap;
							expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.toPlaylist();
						}
					}
				}

				// Check if the user has cancelled expanding...
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					// Expanding was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// This is checked after expand returns, because a CANCEL handled on the main
					// thread can cancel the expander while it runs.
					broadcastError(null, playlistId);
				} else
					// Was it successful?
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before receivers get
						// the broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Expanded, so now broadcast
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded playlist.
							loadedPlaylist = expandedPlaylist;
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}

						// Need to save?
						if (saveAfterExpanding) {
							// savePlaylist moves the status on from EXPANDED to SAVING, then to
							// SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						// Failed to expand playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// The !cancelled guard stops a second error broadcast when the cancelled
						// branch above has already reported CANCELLED_EXPANDING.
						broadcastError(null, playlistId);
					}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The filename comes only from the intent; savePlaylist reports ERROR_SAVING if it
				// is missing or if nothing is loaded.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Take special action?
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// takes effect while an earlier request is still running in onHandleIntent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				// Cancel any loaders
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;

				// Cancel any expanders
				if (playlistExpander != null)
					playlistExpander.cancel();

				// Stop the playlist manager self ie, the current service intent
				stopSelf();
			}
		}
		// The superclass queues every intent, including CANCEL, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
