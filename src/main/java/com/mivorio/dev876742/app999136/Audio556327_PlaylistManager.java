/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step's PlaylistStatus name is committed
 * to private shared preferences, so the static is-helpers can read progress from any context. A
 * loaded or expanded playlist becomes the static currentPlaylist, which expand and save then work
 * on; with none set, both end in an error status and an error broadcast. Cancel intents are acted
 * on in onStartCommand on the main thread, which sets volatile fields that the worker checks
 * between steps.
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

public class Audio556327_PlaylistManager
        extends IntentService
{
	/**
	 * The ACTION_ and BROADCAST_ constants begin with this prefix; the EXTRA_ constants do not.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.";
	}

	/**
	 * IntentService uses this string as the name of its worker thread.
	 */
	public Audio556327_PlaylistManager()
	{
		super("Audio556327_PlaylistManager");
	}

	private static final String ACTION_LOAD = "com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev876742.app999136.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev876742.app999136.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev876742.app999136.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev876742.app999136.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES_NAME = "com.mivorio.dev876742.app999136.Audio556327.PlaylistManager";
	/**
	 * 86,400,000 ms is 24 hours; it applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Returns UNKNOWN when there are no preferences or no STATUS key. Otherwise it maps the stored
	 * name back through valueOf, which throws IllegalArgumentException for a name that matches no
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
		       PREFERENCES_NAME, Context.MODE_PRIVATE);

		if ( prefs == null )
			return status;

		boolean gotIt = prefs.contains("STATUS");
		if ( gotIt )
			status = PlaylistStatus.valueOf(
			         prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * These checks read the committed status, not the running worker, so they report the last
	 * state that setStatus committed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus psStatus = readStatus(context);
		return ( psStatus == PlaylistStatus.LOADING
		         ||  psStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus psStatus = readStatus(context);
		return (psStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus psStatus = readStatus(context);
		return ( psStatus == PlaylistStatus.SAVING
		         ||  psStatus == PlaylistStatus.EXPANDING);
	}

	private LocalBroadcastManager localBroadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile Playlist.PlaylistFile fileTask;
	/**
	 * Static, so the playlist is shared by every instance and outlives a single run of the service
	 * within the process.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
		                           Audio556327_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);

		return intent;
	}

	/**
	 * The field is set first, so broadcastError can still report the status if preferences are
	 * unavailable. commit() writes synchronously, so readStatus sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
		         PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if ( prefs == null )
			return;

		editor = prefs.edit();

		if ( editor == null )
			return;

		editor.putString("STATUS", status.name());
		editor.commit();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcaster
		         = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The call arrives here on the main thread before the intent is queued. A cancel is therefore
	 * seen while the worker is still busy with an earlier request. The cancel intent still goes to
	 * super and is queued, but onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null )
		{
			String action = intent.getAction();

			if ( ACTION_CANCEL.equals(action) )
			{
				cancelled = true;

				if ( fileTask != null )
					fileTask
					.state = Playlist.PlaylistFile.State.CANCELLED;

				if ( expandTask != null )
					expandTask.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A read is cancelled, and so is a write unless the status is SAVING. This lets an
		// in-progress save finish when the service is destroyed.
		if (	status != PlaylistStatus.SAVING
		                && fileTask != null
		                &&	( fileTask.isReading()
		                      || fileTask.isWriting() ) )
			fileTask.state = Playlist.PlaylistFile.State.CANCELLED;

		if ( expandTask != null  &&	(  expandTask.isRunning()
		                                || expandTask.isPending() ) )
			expandTask.cancel();

		super.onDestroy();
	}

	/**
	 * Returns null on cancel, abort, stale data or failure. fileTask is assigned before reading so
	 * onStartCommand can mark it cancelled. A cancelled or aborted read returns without changing
	 * the status, which stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistFile();

		if ( fileTask == null )
			return playlist;

		try
		{
			// The time is taken before reading, so the read's duration does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			fileTask.read(this, filename);

			if ( fileTask.isCancelled()  || fileTask.isAborted() )
				return playlist;

			// Example: now 1,000,000 and timestamp 900,000 give an age of 100,000. That passes the
			// default limit, but fails a limit of 50,000 and yields STALE. A negative age, meaning
			// a timestamp in the future, is also treated as stale.
			long age = now - fileTask.timestamp;

			if ( maxAgeMillis > 0
			                &&  ( age < 0 || age > maxAgeMillis ) )
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = fileTask.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified here, before onHandleIntent stores the playlist as
			// currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch ( FileNotFoundException e )
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e )
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// err stays true unless write() completes. A null playlist or a null or empty filename goes
		// straight to ERROR_SAVING and an error broadcast.
		boolean err = true;

		if ( playlist != null && filename != null && ! "".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistFile(playlist);

			if ( fileTask != null )
			{
				try
				{
					// If write throws IOException, err stays true and the method ends in
					// ERROR_SAVING.
					fileTask.write(this, filename);
					err = false;
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME,
					                     filename);
					localBroadcaster.sendBroadcast(localIntent);
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}

		if ( err )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The broadcast carries the current status field, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());

		if ( filename != null )
			localIntent.putExtra(EXTRA_FILENAME, filename);

		if ( playlistId != null )
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcaster.sendBroadcast(localIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			String action = intent.getAction();

			if ( ACTION_LOAD.equals(action) )
			{
				Playlist playlist;
				Intent localIntent;
				// LOADING is set even before the filename is checked, so a missing filename moves
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
				                            EXTRA_MAX_AGE_MILLIS,
				                            DEFAULT_MAX_AGE_MILLIS);

				if ( filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillis);

				// A cancellation outranks the load result. Even after a successful read, the
				// status becomes CANCELLED_LOADING and currentPlaylist is left unchanged. The
				// check also covers a cancelled expander from an earlier expand in this instance.
				if ( cancelled
				                ||  ( fileTask != null && fileTask.isCancelled() )
				                ||	( this.expandTask != null && this.expandTask.isCancelled() ) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if ( playlist != null )
				{
					if ( null != playlist )
					{
						localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						localIntent
						.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID,
						                     playlist.id);
						localBroadcaster.sendBroadcast(localIntent);
					}
				}
				else
				{
					// The status extra says why loading failed: STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING when the read was cancelled or aborted.
					localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent
					.putExtra(EXTRA_STATUS, status.name());
					localIntent
					.putExtra(EXTRA_FILENAME, filename);
					localBroadcaster.sendBroadcast(localIntent);
				}
			}
			else if ( ACTION_EXPAND.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean save = false;
				Playlist newPlaylist = null;
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				String filename = null;
				Resources res;
				int filesArrayId = 0;
				int titlesArrayId = 0;
				int descsArrayId = 0;
				int typesArrayId = 0;

				if ( playlist != null )
				{
					playlistId = playlist.id;
					// Missing resource extras default to 0. Resources.getStringArray throws
					// NotFoundException for an ID that does not exist.
					filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. With the flag set,
					// savePlaylist then reports ERROR_SAVING.
					save = ! "".equals(filename)
					       && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A cancel that came before expansion started is reported here. Control still
				// reaches the later checks, but newPlaylist stays null and cancelled is true, so
				// no second error is sent unless an earlier cancelled expander is still set.
				if ( cancelled )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if ( playlist != null && null != (res = getResources()) )
				{
					this.expandTask = new Playlist.PlaylistExpander(
					        playlist.id, playlist.title);

					if ( this.expandTask != null )
					{
						String[] filesArray = res.getStringArray(filesArrayId);
						String[] titlesArray = res.getStringArray(titlesArrayId);
						String[] descsArray = res.getStringArray(descsArrayId);
						String[] typesArray = res.getStringArray(typesArrayId);
						// Copying the playback position and wrap flags carries them over into the
						// expanded playlist.
						this.expandTask.trackIndex = playlist.trackIndex;
						this.expandTask.randomIndex = playlist.randomIndex;
						this.expandTask.tracksWrap = playlist.tracksWrap;
						this.expandTask.randomWrap = playlist.randomWrap;

						newPlaylist = this.expandTask.expand(filesArray, titlesArray,
						                  descsArray, typesArray).toPlaylist();
					}
				}

				// A cancel during expansion takes priority over any playlist it produced.
				if ( this.expandTask != null && this.expandTask.isCancelled() )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if ( newPlaylist != null )
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified of the expanded playlist before currentPlaylist
					// is replaced with it.
					AudioService.onPlaylistExpanded(newPlaylist);

					if ( null != newPlaylist )
					{
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID,
						                     newPlaylist.id);
						localBroadcaster.sendBroadcast(localIntent);
					}

					// Saving runs on this worker thread, so the status goes on to SAVING and then
					// SAVED or ERROR_SAVING.
					if ( save )
					{
						// N.B. Save the playlist in this thread,
						// and there's nothing more to do.
						savePlaylist(newPlaylist, filename);
						return;
					}
				}
				else if ( !cancelled )
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ( ACTION_SAVE.equals(action) )
			{
				// savePlaylist sets SAVING again. With no currentPlaylist, it moves straight to
				// ERROR_SAVING and sends an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if ( ACTION_CANCEL.equals(action) )
			{
				// Cancelling is handled in onStartCommand(Intent, int, int).
			}
		}
	}
}
