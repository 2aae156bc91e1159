/*
 * Runs playlist loading, expansion and saving as queued work on the IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. A load reads a playlist
 * file, rejects it as stale when it is older than a given age, and passes the result to
 * AudioService. An expand builds a full playlist from the current one plus four string-array
 * resources, passes it to AudioService and may save it, while a save writes the current playlist
 * to a file. Each step records a PlaylistStatus in a field and in shared preferences, so the
 * static query methods can report progress to other components. A cancel intent is caught in
 * onStartCommand on the main thread, before it is queued, and stops the running file handler or
 * expander.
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

public class Audio556603_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance and is shared with every caller in the
	 * process; expand and save act on whatever was stored here last, so a load or
	 * setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Set in onCreate; every broadcast below goes through it, so it must exist before any intent
	 * is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio556603_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio556603_PlaylistManager");
	}

	// LOAD
	static public final String ACTION_LOAD = "com.mivorio.dev876742.app999136.Audio556603.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.mivorio.dev876742.app999136.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev876742.app999136.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Sets the maximum age to 0, which turns the staleness check in loadPlaylist off; the one-day
	 * default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio556603_PlaylistManager.class);
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * Returns null unless the read finishes without being cancelled or aborted and the file passes
	 * the age check. STALE, NOT_FOUND and ERROR_LOADING are left in status for the caller to
	 * broadcast; an aborted read leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist thePlaylist = null;

		fileHandler = new Playlist.PlaylistFile();
		if (fileHandler != null)
		{
			try
			{
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				long currentTimeMillisecs = System.currentTimeMillis();

				fileHandler.read(this,filename);

				if (!fileHandler.isCancelled() && !fileHandler.isAborted()) {
					// check age of loaded file
					long ageMillisecs = currentTimeMillisecs - fileHandler.timestamp;
					// With a maximum of 86400000 ms, a file stamped 100000 ms ago is fresh. One
					// stamped 90000000 ms ago is stale, as is one stamped in the future, since
					// that gives a negative age.
					if (maxAgeMillisecs>0L && (ageMillisecs<0L || ageMillisecs>maxAgeMillisecs)) {
						setStatus( PlaylistStatus.STALE );
					} else {
						thePlaylist = fileHandler.toPlaylist(this);
						setStatus( PlaylistStatus.FRESH );

						// AudioService gets the playlist here, before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(thePlaylist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return thePlaylist;
	}

	// STATUS
	private static final String PREFS_FILENAME = "com.mivorio.dev876742.app999136.Audio556603.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Returns UNKNOWN when nothing has been stored yet; static so other components can query the
	 * status without a service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PREFS_FILENAME, MODE_PRIVATE );
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusString = prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf( statusString );
			}
		}
		return status;
	}

	/**
	 * Updates the field and the preference together so the in-service status and readStatus agree.
	 */
	private void setStatus(PlaylistStatus theStatus)
	{
		status = theStatus;

		SharedPreferences prefs = getSharedPreferences( PREFS_FILENAME, MODE_PRIVATE );
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString( PREF_STATUS, theStatus.name() );
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev876742.app999136.Audio556603.PlaylistManager.";
	}

	/**
	 * Safe in any static initialisation order because getActionPrefix returns a literal.
	 */
	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_STATUS = "com.mivorio.dev876742.app999136.PlaylistManager.extra.STATUS";

	/**
	 * Always carries the current status name, so receivers tell the failure kind apart by
	 * EXTRA_STATUS; filename and playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent theIntent = new Intent();
		theIntent.setAction( BROADCAST_ERROR );
		theIntent.addCategory( Intent.CATEGORY_DEFAULT );
		theIntent.putExtra( EXTRA_STATUS, status.name() );
		if (fileName != null)
			theIntent.putExtra( EXTRA_FILENAME, fileName );
		if (playlistId != null)
			theIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast(theIntent);
	}

	// PLAYLIST_LOADED
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.PLAYLIST_ID";

	// CURRENT PLAYLIST
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// IS EXPANDING
	static boolean isExpanding(ContextWrapper context)
	{
		boolean isExpandingPlaylist = false;
		PlaylistStatus currentStatus = readStatus( context );
		if (currentStatus == PlaylistStatus.EXPANDING) {
			isExpandingPlaylist = true;
		}

		return isExpandingPlaylist;
	}

	// IS LOADING OR EXPANDING
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean isLoadingOrExpandingPlaylist = false;
		PlaylistStatus currentStatus = readStatus( context );
		if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING ) {
			isLoadingOrExpandingPlaylist = true;
		}

		return isLoadingOrExpandingPlaylist;
	}

	// IS SAVING OR EXPANDING
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean isSavingOrExpandingPlaylist = false;
		PlaylistStatus currentStatus = readStatus( context );
		if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING ) {
			isSavingOrExpandingPlaylist = true;
		}

		return isSavingOrExpandingPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a read, or a write outside SAVING, is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isReading() || fileHandler.isWriting())) {
			fileHandler.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) )
			{
				setStatus( PlaylistStatus.LOADING );

				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day, used only when the intent has no max-age extra.
				long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );

				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus( PlaylistStatus.ERROR_LOADING );

					broadcastError( playlistFilename, null );
				} else {

	                Playlist loadedPlaylist = loadPlaylist( playlistFilename, maxAgeMillisecs );
	                // Any cancellation overrides the status loadPlaylist left. The cancelled flag
	                // is only set in onStartCommand and never cleared, so it stays true for the
	                // rest of this service instance.
	                if (cancelled || (fileHandler!=null && fileHandler.isCancelled()) || (expander!=null && expander.isCancelled())) {
	            		setStatus( PlaylistStatus.CANCELLED_LOADING );

	            		broadcastError( playlistFilename, null );
	                } else if (loadedPlaylist == null) {
                		// A null result covers stale, missing, unreadable and aborted files;
                		// EXTRA_STATUS tells them apart.
                		Intent theIntent = new Intent();
                		theIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                		theIntent.addCategory( Intent.CATEGORY_DEFAULT );
                		theIntent.putExtra( EXTRA_STATUS, status.name() );
                		theIntent.putExtra( EXTRA_FILENAME, playlistFilename );
                		broadcastManager.sendBroadcast(theIntent);
	                } else if (loadedPlaylist != null) {
	                	if (loadedPlaylist != null) {
		                	Intent theIntent = new Intent();
		                	theIntent.setAction( BROADCAST_PLAYLIST_LOADED );
		                	theIntent.addCategory( Intent.CATEGORY_DEFAULT );
		                	// Stored before the broadcast so receivers calling getCurrentPlaylist
		                	// see the new playlist.
		                	setCurrentPlaylist( loadedPlaylist );
		                	theIntent.putExtra( EXTRA_FILENAME, playlistFilename );
		                	theIntent.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.id );
		                	broadcastManager.sendBroadcast(theIntent);
	                	}
	                }
				}
			}




			// EXPAND AND SAVE
			else if ( ACTION_EXPAND.equals(action) )
			{
				setStatus( PlaylistStatus.EXPANDING );

            	Playlist expandingPlaylist = getCurrentPlaylist();
            	if (expandingPlaylist == null) {
            		setStatus( PlaylistStatus.ERROR_EXPANDING );
            		broadcastError( null, null );
            		return;
            	}

            	String playlistId = expandingPlaylist.id;

				// Resource IDs default to 0 when the extras are absent.
				int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null one passes through and ends in
				// ERROR_SAVING inside savePlaylist.
				boolean saveNeeded = ("".equals(saveFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist fullPlaylist = null;
                if (cancelled) {
            		setStatus( PlaylistStatus.CANCELLED_EXPANDING );

            		broadcastError( null, expandingPlaylist.id );
                } else if (expandingPlaylist != null) {
                    Resources res = getResources();
                    if (res!=null) {
		                expander = new Playlist.PlaylistExpander( expandingPlaylist.id, expandingPlaylist.title );
		                if (expander != null) {
	                        String[] files        = res.getStringArray(filesResId);
	                        String[] titles       = res.getStringArray(titlesResId);
	                        String[] descriptions = res.getStringArray(descriptionsResId);
	                        String[] types        = res.getStringArray(trackTypesResId);

		                    // Carries the current playlist's index and wrap fields into the
		                    // expander so the expanded playlist starts with the same values.
		                    expander.trackIndex  = expandingPlaylist.trackIndex;
		                    expander.randomIndex = expandingPlaylist.randomIndex;
		                    expander.tracksWrap  = expandingPlaylist.tracksWrap;
		                    expander.randomWrap  = expandingPlaylist.randomWrap;

		                    fullPlaylist = expander.expand( files, titles, descriptions, types ).toPlaylist();
		                }
                    }
                }
				// A cancel during expand replaces any other outcome, and the expanded playlist is
				// neither stored nor broadcast.
				if (expander != null && expander.isCancelled()) {
            		setStatus( PlaylistStatus.CANCELLED_EXPANDING );

            		broadcastError( null, playlistId );
				} else {
	                // update service
	                if (fullPlaylist != null) {
	            		// The order is status, AudioService, current playlist with broadcast, then
	            		// the optional save, which moves status on to SAVING and then SAVED or
	            		// ERROR_SAVING.
	            		setStatus( PlaylistStatus.EXPANDED );

	            		AudioService.onPlaylistExpanded(fullPlaylist);
	            		if (fullPlaylist != null) {
		            		// broadcast
		                	Intent theIntent = new Intent();
		                	theIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
		                	theIntent.addCategory( Intent.CATEGORY_DEFAULT );
		                	setCurrentPlaylist( fullPlaylist );
		                	theIntent.putExtra( EXTRA_PLAYLIST_ID, fullPlaylist.id );
		                	broadcastManager.sendBroadcast(theIntent);
	            		}

	            		// save
	                	if (saveNeeded) {
	                    	savePlaylist(fullPlaylist, saveFilename);
	                	}
	                } else if (!cancelled) {
	            		setStatus( PlaylistStatus.ERROR_EXPANDING );
	            		broadcastError( null, playlistId );
	                }
				}
			}




			// SAVE
			else if ( ACTION_SAVE.equals(action) )
			{
				setStatus( PlaylistStatus.SAVING );

            	// May be null; savePlaylist then records ERROR_SAVING.
            	Playlist savingPlaylist = getCurrentPlaylist();

				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

            	savePlaylist(savingPlaylist,saveFilename);
			}





			// CANCEL
			else if ( ACTION_CANCEL.equals(action) )
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from write all end in
	 * ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist savingPlaylist, String saveFilename)
	{
		boolean successfullySaved = false;
		if (savingPlaylist != null && saveFilename != null && !"".equals(saveFilename)) {
			setStatus( PlaylistStatus.SAVING );

			fileHandler = new Playlist.PlaylistFile( savingPlaylist );
			if (fileHandler != null) {
				try {
		        	fileHandler.write(this,saveFilename);

		    		setStatus( PlaylistStatus.SAVED );

					Intent theIntent = new Intent();
					theIntent.setAction( BROADCAST_PLAYLIST_SAVED );
					theIntent.addCategory( Intent.CATEGORY_DEFAULT );
					theIntent.putExtra( EXTRA_FILENAME, saveFilename );
					broadcastManager.sendBroadcast(theIntent);
					successfullySaved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

    	if (!successfullySaved) {
    		setStatus( PlaylistStatus.ERROR_SAVING );

    		broadcastError( saveFilename, null );
    	}
	}


	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread before super queues the intent, so it can interrupt the job
			// the worker is running; the queued cancel intent itself does nothing in
			// onHandleIntent.
			if ( ACTION_CANCEL.equals(action) )
			{
				// stop any running load or expansion before the queued intent is handled
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, which also runs onDestroy and its own cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Carries the resource ID of the string array of track files for an expand.
	 */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.FILES_RES_ID";

	// EXPAND
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev876742.app999136.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Ignored when the intent's filename is empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev876742.app999136.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// CANCEL
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// SAVE
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
}
