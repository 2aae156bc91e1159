/*
 * Shows this playlist's tracks and drives three services: playback through a bound AudioService,
 * downloads through a bound AudioCacheService, and loading, expanding and saving through the
 * Audio556249_PlaylistManager service. The manager answers with local broadcasts, and
 * PlaylistManagerReceiver uses them to adopt the shared playlist here and hand it to the audio
 * service. onStart binds both services and registers the receivers; onStop undoes it.
 * AudioServiceReceiver and a self-reposting runnable keep the title, times and buttons in step,
 * but only while the service plays this playlist. Track context menu entries set system sounds
 * after permission steps, share, show details and manage cached downloads, which CacheSyncTask
 * reconciles once both services connect.
 */
package com.mivorio.dev876742.app999136;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the row click and context-menu
 * listener for the PlaylistAdapter it creates in refreshPlaylistView, so all three kinds of input
 * land in this class.
 */
public class Audio556249 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
	/**
	 * Keys in the getAppPreferences file; each stores an enum constant's name, which
	 * getShuffleMode and getRepeatMode turn back with valueOf, so a stored value must match a
	 * constant name exactly.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Intent extra giving a playlist index to start playing on launch; onCreate reads it into
	 * autoPlayTrack, with -1 meaning none.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_MUSIC_NOTIFICATION = "fromNotification";

	/**
	 * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
	 * each, and any other id falls through to the superclass.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Permission request codes. Codes 1 to 3 pick the sound type when the storage permission
	 * result comes back, and 50 marks the return from the system write-settings screen in
	 * onActivityResult, so it must stay different from the other three.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	private static final int SETTINGS_MODIFY_PERMISSION_REQUEST = 50;

	/**
	 * Context menu group ids. populateItemMenu adds each entry with one of these as its group and
	 * the track's playlist position as its item id, and onContextItemSelected switches on the
	 * group and reads the position back from the id.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int MENU_TRACK_INFO_GROUP = 6;

	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity; only isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	/**
	 * The list shown in the recycler. PlaylistManagerReceiver replaces it with the manager's
	 * shared playlist. When sameAs matches, onServiceConnected swaps in the service's own
	 * instance, so both then hold one object.
	 */
	Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	// State variables
	private String statusText;

	/**
	 * Stays -1 until onCreate resolves it through AppColors; its name is the share text used when
	 * nothing else is available.
	 */
	int accentColor = -1;

	// Pending permission parameters
	private int pendingRequestCode = -1;
	/**
	 * -1 in both pending fields means no sound request is waiting.
	 */
	private int pendingTrackIndex = -1;

	// Streaming player choice
	private PlayerType playerType = PlayerType.STREAM;

	// A single toast that is reused for all messages
	private Toast toast = null;

	// Best text/foreground color for currently selected theme
	private int primaryColor = -536870913;
	/**
	 * Overwritten by applyThemeColors. The secondary color starts as a copy of the primary and is
	 * then taken from the toolbar theme's palette when one resolves.
	 */
	private int secondaryColor = -536870913;

	// Service management
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected. bindRequested is raised before each
	 * bindService so onStart does not bind a second time while a connection is still pending.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;

	// Cache service management
	private AudioCacheService cacheService;
	/**
	 * cacheBound tracks the cache service connection; cacheSyncTask holds the most recent sync so
	 * onStop can cancel it.
	 */
	private boolean cacheBound;
	private CacheBinding pendingTask;
	private CacheSyncTask cacheSyncTask;

	// Manage broadcast receivers
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Gates for the context menu entries; each is checked both when the menu is built and when an
	 * entry is chosen. All start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Text for the track info dialog. showTrackInfo fills it, and it is saved and restored across
	 * recreation so onPrepareDialog can refill a dialog the system shows again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel clears it. onCreate also
	 * counts it as a fetch in progress when choosing the playlist's load age.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * URL of the last live stream whose details came back empty. isNewBadHtml compares against it,
	 * so the same stream is not asked again and the dialog shows empty details at once.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose details are being fetched. It is saved under "GettingTrackInfo", and a non-null
	 * value after restore counts as a fetch in progress.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;

	// Blinking of the current time
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted here run on the main thread.
	 */
	private final Handler handler = new Handler();

	private int initialRotation = -1;
	/**
	 * Index from the launch intent, or -1. refreshPlaylistView or onServiceConnected, whichever
	 * first sees it with both a playlist and a bound service, plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Recycler view and layout managers
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Toolbar coloring
	private int toolbarColor;

	/**
	 * playlistExpandable is true when the resource arrays call for the manager service to build
	 * the playlist. needRefreshAction keeps the refresh menu entry. startProgressWhenReady records
	 * a refresh requested before the menu existed, so onCreateOptionsMenu can show it.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	private boolean autoPlayPending;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Views looked up lazily and cached; onStop clears titleView and seekBar so they are looked up
	 * again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean retainedForConfigChange;

	/**
	 * Applies the foreground color to the player controls.
	 * 
	 * @param primaryColor The color to use, or -1 to take it from the toolbar theme.
	 */
	private void applyThemeColors(int primaryColor) {
		int themeRes;
		// With -1 the color comes from the toolbar theme's palette. If that attribute resolves to
		// 0, this.primaryColor keeps its earlier value rather than taking -1. onCreate passes -1
		// and onToolbarSwatchReady passes the swatch color.
		if (primaryColor == -1) {
			themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				primaryColor = ThemeUtils.primaryFromPalette(ThemeUtils.loadThemePalette(this, themeRes));
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}
		// The secondary color equals the primary unless a toolbar theme resolves; then its palette
		// supplies it, with the primary as input.
		secondaryColor = this.primaryColor;

		themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			secondaryColor = ThemeUtils.secondaryFromPalette(ThemeUtils.loadThemePalette(this, themeRes), this.primaryColor);
		}

		// Update the play buttons
		ImageView btnPlay = (ImageView) findViewById(R.id.play);
		if (btnPlay != null) {
			btnPlay.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView btnPause = (ImageView) findViewById(R.id.pause);
		if (btnPause != null) {
			btnPause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Update the title and time text
		TextView txtLabel = (TextView) findViewById(R.id.track_title);
		if (txtLabel != null) {
			txtLabel.setTextColor(this.primaryColor);
		}
		txtLabel = (TextView) findViewById(R.id.time_current);
		if (txtLabel != null) {
			txtLabel.setTextColor(this.primaryColor);
		}

		// Update previous and next buttons
		ImageView btnPrev = (ImageView) findViewById(R.id.prev);
		if (btnPrev != null) {
			btnPrev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView btnNext = (ImageView) findViewById(R.id.next);
		if (btnNext != null) {
			btnNext.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Update the shuffle and repeat buttons
		ImageView btnShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		// The shuffle and repeat indicators start in the secondary color; updateShuffleIcon and
		// updateRepeatIcon later switch an active mode to the primary.
		if (btnShuffle != null) {
			btnShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView btnRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (btnRepeat != null) {
			btnRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		txtLabel = (TextView) findViewById(R.id.time_total);
		if (txtLabel != null) {
			txtLabel.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Sets the playlist item as ringtone, notification or alarm sound.
	 * 
	 * @param index The index of the item in the playlist.
	 * @param soundType The RingtoneManager type of the sound.
	 */
	private void setAsSound(int index, int soundType) {
		// Checks run in order: storage mounted, playlist present, index valid, item not a live
		// stream, and a phone radio for ringtones. The first failing check shows a long toast and
		// nothing else happens. Otherwise SetRingtoneService receives the item, the playlist
		// folder and the RingtoneManager type.
		String status = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.stream.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are still allowed where hasTelephony is
						// false; only the ringtone is refused.
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
						} else {
							Intent setSound = new Intent(this, SetRingtoneService.class);
							setSound.putExtra("com.mivorio.dev876742.app999136.SetRingtoneService.AUDIO_ITEM", item);
							setSound.putExtra("com.mivorio.dev876742.app999136.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setSound.putExtra("com.mivorio.dev876742.app999136.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(setSound);
						}
					}
				} else {
					Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	/**
	 * statusText keeps the latest title even when the view is missing. The receivers and
	 * updatePlaybackUi compare it with the no_track string to decide whether to overwrite it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Like setTotalTime, looks the view up once and then reuses it, and does nothing while the
	 * layout lacks it.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Asks the manager service to load the saved JSON file, passing maxAgeMillis through. Callers
	 * pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The result comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent load = new Intent("com.mivorio.dev876742.app999136.Audio556249.PlaylistManager.action.LOAD", null, this, Audio556249_PlaylistManager.class);
		load.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.FILENAME", "Audio556249_playlist.json");
		load.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(load);
	}

	/**
	 * Builds a playlist with the stored shuffle and repeat modes and publishes it with
	 * setSharedPlaylist before starting the service. It then asks the manager to expand it from
	 * the four resource arrays and save it to the same JSON file. The refresh spinner shown at the
	 * end is hidden when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.mivorio.dev876742.app999136.Audio556249.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556249_PlaylistManager.class);
		Playlist.Expander expander = new Playlist.Expander(this);
		expander.playlistId = "Audio556249/playlist_999136_876742_556249";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = this.getClass().getName();
		Playlist playlist = expander.build();
		Audio556249_PlaylistManager.setSharedPlaylist(playlist);
		expand.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556249_track_files);
		expand.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556249_track_titles);
		expand.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556249_track_descriptions);
		expand.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556249_track_types);
		expand.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.FILENAME", "Audio556249_playlist.json");
		expand.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expand);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise only swaps in the current playlist. It then
	 * scrolls to the position savePlaylistPosition stored under "listIndex", defaulting to 0.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556249));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int posn = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(posn);
			}
		}
		if (playlist != null) {
			// With no bound service nothing is cleared here, so onServiceConnected can still run
			// the pending autoplay.
			if (audioService != null) {
				// Autoplay starts only when the service is stopped, or is paused on a different
				// playlist, so a track the user is already playing is not restarted. autoPlayTrack
				// is used at most once.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE marks a device
	 * without a phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and any
	 * other value reset the drawable and use the secondary color.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (mode) {
			case SEQUENTIAL:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The mode goes to both the activity's playlist and the one the service holds. The service's
	 * list is shuffled separately only when there is no activity list or it does not match it, so
	 * a matching list is not reshuffled. Then the icon updates, the mode is committed to the app
	 * preferences, and a non-empty message is toasted.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder policy, String message) {
		if (this.playlist != null) {
			this.playlist.order = policy;
			if (policy == Playlist.PlaylistOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist playbackPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playbackPlaylist != null) {
			playbackPlaylist.order = policy;
			if (policy == Playlist.PlaylistOrder.SHUFFLE) {
				if (this.playlist == null || !playbackPlaylist.matches(this.playlist)) {
					playbackPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(policy);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, policy.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the
	 * primary color; OFF and any other value use the secondary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			switch (mode) {
			case OFF:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
				btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service gets the mode first, then the activity's playlist, then the icon and the stored
	 * preference, so getRepeatMode reads the new value at once.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * True only while the service is bound and its playlist is sameAs this activity's. Receivers
	 * and controls use it to ignore playback of other playlists.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()));
	}

	/**
	 * Remembers the sound type and track before asking, because the answer comes back later
	 * through onActivityResult. OK opens the system write-settings screen for this package with
	 * request code 50. Cancel, any other button or dismissing the dialog clears both pending
	 * values to -1.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String text = getString(R.string.write_settings_permission_request);
		showConfirmDialog(text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					grantIntent.setData(Uri.parse("package:com.mivorio.dev876742.app999136"));
					startActivityForResult(grantIntent, SETTINGS_MODIFY_PERMISSION_REQUEST);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Runs the ringtone, notification or alarm action once storage permission is held. The
	 * request code is 1, 2 or 3, which is how onRequestPermissionsResult tells the three apart.
	 * trackIndex is the playlist index of the chosen track.
	 */
	private void applySoundWithPermission(int requestCode, final int trackIndex) {
		// Pending values are stored first, because the permission result callback reads
		// pendingTrackIndex rather than these arguments.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without the storage permission, a rationale dialog goes first when the system asks for
		// one, and the request carries the sound's request code either way. With the permission
		// already held, the sound is set now and both pending values are cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String text = getString(R.string.file_save_permission_request);
				showConfirmDialog(text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request reuses pendingRequestCode, which holds the request code
							// passed in above.
							ActivityCompat.requestPermissions(Audio556249.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_REQUEST:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Remember where we are in the playlist so we can restore position.
	 */
	private void savePlaylistPosition() {
		// When no row is fully visible, position 0 is stored.
		if (layoutManager != null) {
			// Besides the scroll position, the current player state name and track index go into
			// the same activity preferences; only "listIndex" is read back in this class.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstItem);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						int index = playlist.getCurrentIndex();
						ed.putInt("currentTrack", index);
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String name = "Audio";
		return name.toLowerCase() + "_event";
	}

	/**
	 * Preferences holding the shuffle and repeat modes set by the user.
	 */
	private SharedPreferences getAppPreferences() {
		// Opened by an explicit name rather than through getPreferences, so the stored modes live
		// in one file that any activity opening that name shares.
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev876742.app999136.AudioActivity", Context.MODE_PRIVATE);
		return sharedPref;
	}

	/**
	 * The preference read defaults to SEQUENTIAL, so mode is null only when no preferences object
	 * comes back. Only then does it fall back to the playlist, the service, and finally
	 * SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder mode = null;
		SharedPreferences sharedPref = getAppPreferences();
		if (sharedPref != null) {
			String oldPref = sharedPref.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name());
			mode = Playlist.PlaylistOrder.valueOf(oldPref);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.order;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getShuffleMode, with OFF as the default and the final fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPref = getAppPreferences();
		if (sharedPref != null) {
			String oldPref = sharedPref.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(oldPref);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the list position on every pause so a later refreshPlaylistView scrolls back to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainedForConfigChange = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * For an expandable playlist, a restart repeats the last step the manager recorded. EXPANDED
	 * triggers a new expansion and SAVED a reload with a one-day maximum age; other statuses
	 * change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio556249_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * When the menu already exists the refresh action view expands now. Otherwise the flag makes
	 * onCreateOptionsMenu do it once the item exists.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Publishes the current playlist as the manager's shared playlist, then asks the manager to
	 * save it to the JSON file.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.mivorio.dev876742.app999136.Audio556249.PlaylistManager.action.SAVE", null, this, Audio556249_PlaylistManager.class);
		save.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.FILENAME", "Audio556249_playlist.json");
		Audio556249_PlaylistManager.setSharedPlaylist(playlist);
		this.startService(save);
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track
	 * if the service is playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// The shown callers set the playlist field to newPlaylist first, so this checks
				// the service's list against the new one. When equalsPlaylist matches, the index
				// search is skipped. When it does not match and sameAs fails too, the method
				// returns and the service keeps its own list.
				if (!servicePlaylist.equalsPlaylist(playlist)) {
					if (!servicePlaylist.sameAs(newPlaylist)) {
						return;
					}
					// Prefer the service's own current index, but only while the new list holds
					// the item the service is playing there. Otherwise look the playing item up in the
					// new list, first as an item and then by url. For example, if the service is
					// at index 3 but its playing item now sits at index 5 of the new list, the new
					// list's current index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state, and the service's retry count
				// restarts at 0 with the new list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Checks the entry in each submenu that matches the stored modes. Any order other than
	 * SEQUENTIAL checks "shuffle on", and a repeat mode other than ALL_TRACKS or ONE_TRACK checks
	 * "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.PlaylistOrder order = getShuffleMode();
				int selectedMenuId = order == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(selectedMenuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int selectedMenuId = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					selectedMenuId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					selectedMenuId = R.id.repeat_mode_single;
					break;
				}
				item = submenu.findItem(selectedMenuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the
     * URL after a space when the item has one. With no title the URL alone is used. For title
     * "Intro", artist "X" and album "Y" the inner text is "Intro (X, Y)". The result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String givenStatusText = "";
        if (currentItem != null) {
            if (currentItem.title != null && currentItem.title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    givenStatusText = currentItem.title + " (";
                    if (hasArtist) {
                        givenStatusText += artist;
                        if (hasAlbum) {
                            givenStatusText += ", " + album;
                        }
                        if (hasYear) {
                            givenStatusText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        givenStatusText += album;
                        if (hasYear) {
                            givenStatusText += ", " + year;
                        }
                    } else if (hasYear) {
                        givenStatusText += year;
                    }
                    givenStatusText += ")";
                } else {
                    givenStatusText = currentItem.title;
                }
                if (currentItem.hasUrl()) {
                    if (givenStatusText.length() > 0) {
                        givenStatusText += " ";
                    }
                    givenStatusText += currentItem.url;
                }
            } else if (currentItem.url != null && currentItem.url.length() > 0) {
                givenStatusText = currentItem.url;
            }
        }
        return getString(R.string.listening_to, givenStatusText);
    }
	
	/**
	 * When sharing is on, the share item always shows as an icon; otherwise it is removed. The
	 * refresh item is kept and remembered only when needRefreshAction is set, and a refresh
	 * requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The shuffle entries report unhandled after changing the mode, so the superclass also sees
	 * them. The repeat entries act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			String txtNoTrack = getString(R.string.no_current_track);
			Toast.makeText(this, txtNoTrack, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
			// The share text prefers the service's track title, unless it equals the no_track
			// string, plus the current URL. Without a service track it uses the playlist's current
			// item, and with nothing at all the accent color's name.
			String textMessage = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					textMessage = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (textMessage.length() > 0) {
						textMessage += " ";
					}
					textMessage += currentItem.url;
				}
			} else if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					textMessage = buildNowPlayingText(playlist.getCurrent());
				}
			}
			if (textMessage.length() == 0) {
				String colorText = AppColors.getName(this, accentColor);
				textMessage = getString(R.string.listening_to, colorText);
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, textMessage);
			startActivity(share);
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// An unhandled item goes to the superclass, and false is returned only when that also
		// declines it.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			if (!handled) {
				return false;
			}
		}
		return true;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev876742.app999136.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev876742.app999136.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the service's state, position, now-playing, track and error
	 * broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped while the service plays another playlist or is not bound,
			// so these controls reflect only this playlist.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev876742.app999136.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.STATE");
				intent.getIntExtra("com.mivorio.dev876742.app999136.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; a missing or unknown name
				// makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				// Preparing shows the new title and the pause button and rewinds the bar and time
				// to zero before playback starts.
				case Preparing:
					if (audioService != null) {
						String title = audioService.getTrackTitle();
						setTrackTitle(title);
					}
					updatePlayPauseButtons(true);
					startBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					startBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.stop();
					}
					break;
				// On stop the bar and time reset, and the title is blanked unless it already shows
				// the no_track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					startBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Rows are redrawn after every state change so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev876742.app999136.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev876742.app999136.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev876742.app999136.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track. While the service is stopped and the title shows
				// anything else, the text is replaced with an empty one.
				String text = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev876742.app999136.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev876742.app999136.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED adopt the shared playlist, reapply the
	 * stored modes over whatever it holds, sync it to the service and redraw. NOT_LOADED starts an
	 * expansion, and an expansion error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev876742.app999136.Audio556249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the previous playlist; it is also true when the service has no list yet. When
				// true, the service gets the new list even if syncServicePlaylist returned early.
				boolean same = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder order = getShuffleMode();
				Playlist sharedPlaylist = Audio556249_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the loaded case saves here, because the expansion request already asks
					// the manager to save after expanding.
					savePlaylist();
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.stop();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev876742.app999136.Audio556249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev876742.app999136.Audio556249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean same = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder order = getShuffleMode();
				Playlist sharedPlaylist = Audio556249_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner shown by expandPlaylist is hidden whether or not a shared playlist
				// was available.
				hideRefreshAction();
			} else if ("com.mivorio.dev876742.app999136.Audio556249.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.STATUS");
				if (statusName == null) {
					return;
				}
				// A status name that matches no PlaylistStatus constant makes valueOf throw.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
				case ERROR_LOADING:
				case ERROR_SAVING:
					break;
				case ERROR_EXPANDING:
					hideRefreshAction();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The group picks the action and the item id is the track's playlist position, as
	 * populateItemMenu sets them; an id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean playbackRequested = false;
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case RINGTONE_MENU_GROUP:
			if (ringtoneEnabled) {
				// When writing system settings is not yet allowed, the user goes through
				// requestWriteSettingsPermission first, and onActivityResult later resumes at
				// applySoundWithPermission. Otherwise the storage permission step runs directly.
				if (canWriteSettings()) {
					applySoundWithPermission(RINGTONE_PERMISSION_REQUEST, itemId);
				} else {
					requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
				}
			}
			break;
		case NOTIFICATION_MENU_GROUP:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					applySoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
				} else {
					requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
				}
			}
			break;
		case ALARM_MENU_GROUP:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					applySoundWithPermission(ALARM_PERMISSION_REQUEST, itemId);
				} else {
					requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
				}
			}
			break;
		case SHARE_MENU_GROUP:
			if (shareEnabled) {
				// Share text for the chosen row comes from buildNowPlayingText, with the accent
				// color's name as the fallback; a missing item or playlist shows a toast instead.
				Intent share = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String textMessage = buildNowPlayingText(audioItem);
						if (textMessage.length() == 0) {
							String colorText = AppColors.getName(this, accentColor);
							textMessage = getString(R.string.listening_to, colorText);
						}
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, textMessage);
					} else {
						Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
				if (share != null) {
					startActivity(share);
				}
			}
			break;
		// Stores the row's item and shows the progress dialog; onPrepareDialog then starts
		// fetching its details.
		case MENU_TRACK_INFO_GROUP:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.stream.isLive();
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Downloads, then plays, a cacheable non-live item. The PLAY intent for AudioService
		// carries the index, playlist id, manager prefix, title and a PendingIntent that reloads
		// the playlist, and it is itself wrapped in a PendingIntent for the cache service to fire.
		// Each PendingIntent gets a fresh IdGenerator code, because the system ignores extras when
		// matching PendingIntents and would otherwise reuse an existing one.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
					int code = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String url = audioItem.url;
					String title = audioItem.title;
					Intent intent = new Intent("com.mivorio.dev876742.app999136.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev876742.app999136.extra.TRACK_INDEX", itemId);
					intent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						intent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					intent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYLIST_MANAGER_PREFIX", Audio556249_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.mivorio.dev876742.app999136.extra.TITLE", title);
					}
					Intent loadReady = Audio556249_PlaylistManager.createLoadIntent(this, "Audio556249_playlist.json");
					intent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadReady, PendingIntent.FLAG_IMMUTABLE));
					PendingIntent pi = PendingIntent.getService(this, code, intent, PendingIntent.FLAG_IMMUTABLE);
					if (pi != null) {
						if (cacheService != null) {
							cacheService.download(url, false, true, pi);
						} else {
							Intent download = new Intent("com.mivorio.dev876742.app999136.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", url);
							download.putExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY", true);
							download.putExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY_INTENT", pi);
							this.startService(download);
						}
						playbackRequested = true;
					} else {
						Toast.makeText(this, this.getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Queues a download without playback, again through an intent when the cache service is
		// unbound.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
					if (cacheService != null) {
						cacheService.enqueueDownload(audioItem.url);
					} else {
						Intent download = new Intent("com.mivorio.dev876742.app999136.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", audioItem.url);
						download.putExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY", false);
						this.startService(download);
					}
				}
			}
			break;
		// Cancelling needs a bound cache service; otherwise nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.url);
				}
			}
			break;
		// Deletes the cached file, directly or through a DELETE intent.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.url);
					} else {
						Intent delete = new Intent("com.mivorio.dev876742.app999136.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						delete.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", audioItem.url);
						this.startService(delete);
					}
				}
			}
			break;
		// Pause and stop act only when the service plays this playlist and the row is playable;
		// autoplay is turned off before the action is sent.
		case 16:
			if (audioService != null && playlist != null) {
				boolean isCurrent = playlist.sameAs(audioService.getPlaylist());
				if (isCurrent) {
					if (playlist.isPlayable(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				boolean isCurrent = playlist.sameAs(audioService.getPlaylist());
				if (isCurrent) {
					if (playlist.isPlayable(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
			}
			break;
		// Restarts a track. When it is the current playable track, the service seeks to 0 and the
		// cache progress resets. Otherwise only the cache progress resets, which needs a bound
		// cache service. Rows redraw when either happened.
		case 18:
			boolean resetListDisplay = false;
			if (audioService != null && playlist != null) {
				boolean isCurrent = playlist.sameAs(audioService.getPlaylist());
				if (isCurrent && playlist.isPlayable(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(itemId), 0);
					}
					resetListDisplay = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUrl(itemId), 0);
					resetListDisplay = true;
				}
				if (resetListDisplay) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Both play entries play the row's track.
		case 14:
		case 15:
			playTrack(itemId);
			playbackRequested = true;
			break;
		default:
			return super.onContextItemSelected(item);
  		}
		if (playbackRequested) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Looks up the seek bar each time. While the service plays this playlist, the bar is enabled
	 * with the track duration as its maximum and position and total time are shown, with -1 read
	 * as 0:00. The title is filled only if none or no_track is shown, and progressUpdater runs a
	 * second later while playing. Otherwise the bar is disabled and everything shows no track.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getTrackTitle();
						setTrackTitle(title);
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist plays; the time label follows
				// the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							String time = TimeFormatter.format(progress);
							setCurrentTime(time);
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Refreshes the bar and time from the service and reposts itself every 1000 ms while the
	 * service plays. The chain ends when the service is gone, playback stops, or onStop has
	 * cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Exactly one of the play and pause buttons is visible; pause shows only when the service
	 * plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing until setCurrentTime has looked up currentTimeView; the view is made visible as
	 * blinking starts.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Toggles the current-time view between visible and invisible on each tick.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * An override color of -1 leaves the controls' background unchanged. The primary color goes to
	 * applyThemeColors, where -1 means the toolbar theme decides.
	 */
	@Override
	protected void onToolbarSwatchReady(int overrideColor, int primary) {
		if (overrideColor != -1) {
			toolbarColor = overrideColor;
			LinearLayout btns = (LinearLayout) findViewById(R.id.music_controls);
			if (btns != null) {
				btns.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primary);
	}

	/**
	 * Play the track at the given index in the playlist.
	 * 
	 * @param trackIndex The index in the playlist to play.
	 */
	private void playTrack(int trackIndex) {
		// The index is set on the activity's playlist before the service receives that playlist.
		// The item is looked up through the adapter, so an index it cannot resolve, or a missing
		// service, starts nothing. titleView is cleared so the next title update finds the view
		// again, and an unbound service is bound with the same play intent.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItemAt(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				play.putExtra("com.mivorio.dev876742.app999136.extra.TRACK_INDEX", trackIndex);
				startService(play);
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Entries are added with the action's group and the row position as item id, and the ringtone
	 * entry appears only on devices with telephony. The last argument tells
	 * addCacheAndPlaybackEntries whether this row is the service's current track of this playlist.
	 */
	@Override
	public void populateItemMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					int stringId = R.string.audio_context_menu_track_info;
					menu.add(MENU_TRACK_INFO_GROUP, position, 0, stringId);
				} else {
					int stringId = R.string.audio_context_menu_title;
					menu.setHeaderTitle(stringId);
				}
				if (ringtoneEnabled && hasTelephony()) {
					int stringId = R.string.audio_context_menu_ringtone;
					menu.add(RINGTONE_MENU_GROUP, position, 0, stringId);
				}
				if (notificationEnabled) {
					int stringId = R.string.audio_context_menu_notification_sound;
					menu.add(NOTIFICATION_MENU_GROUP, position, 0, stringId);
				}
				if (alarmEnabled) {
					int stringId = R.string.audio_context_menu_alarm_sound;
					menu.add(ALARM_MENU_GROUP, position, 0, stringId);
				}
				if (shareEnabled) {
					int stringId = R.string.audio_context_menu_share;
					menu.add(SHARE_MENU_GROUP, position, 0, stringId);
				}
				addCacheAndPlaybackEntries(menu, position, item, cacheService, isPlayingPlaylist() && position == playlist.getCurrentIndex());
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio556249_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio556249_activity_title);

		// Create the music control layout
		ViewStub stub = (ViewStub) Audio556249.this.findViewById(R.id.music_controls);
		// The controls come from a stub inflated here, so the button lookups below must follow it.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this); 
		}

		// Shuffle/repeat mode icons
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this); 
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this); 
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppColors.resolve(this);
		}

		boolean gettingTrackInfo = false;
		// On restore, the info dialog text, its scroll offset, the status title and the refresh
		// flags come back from the keys onSaveInstanceState writes, so the two sets of keys must
		// stay identical.
		boolean isRestoring = savedInstanceState != null;
		if (isRestoring) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_MUSIC_NOTIFICATION, false);
		}
		this.autoPlayPending = false;
		// When the manager is idle, the resources decide. An expandable playlist is loaded from
		// its saved file, with maximum age 0 instead of one day while the track info dialog is
		// shown or being fetched. Otherwise the playlist is built directly from the four arrays
		// and shown at once.
		if (!Audio556249_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.loadFromResources(this, R.array.Audio556249_track_types,
					R.array.Audio556249_track_files);
			if (playlistExpandable) {
				long millis = 86400000;
				needRefreshAction = true;
				if (showingTrackInfo || gettingTrackInfo) {
					millis = 0;
				}
				loadPlaylist(millis);
			} else {
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.playlistId = "Audio556249/playlist_999136_876742_556249";
				expander = expander.withResources(this, R.array.Audio556249_track_files, R.array.Audio556249_track_titles,
						R.array.Audio556249_track_descriptions, R.array.Audio556249_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.order = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.loadFromResources(this, R.array.Audio556249_track_types,
						R.array.Audio556249_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio556249_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
		// Passing -1 makes applyThemeColors take colors from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * Cancels a running detail fetch and drops the item and service references before the
	 * superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The scroll offset is read from the live dialog only while it shows; otherwise no offset is
	 * saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog, each field's heading, divider
	 * and text show only when the field is non-empty, and the title falls back to the
	 * track_has_no_title string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		AudioItem track = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView txtLabel;
				View headingView;
				View lineView;

				txtLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (txtLabel != null) {
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					txtLabel.setText(title);
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				txtLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (txtLabel != null) {
						txtLabel.setText(trackInfoArtist);
						txtLabel.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (txtLabel != null) {
						txtLabel.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				txtLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (txtLabel != null) {
						txtLabel.setText(trackInfoAlbum);
						txtLabel.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (txtLabel != null) {
						txtLabel.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				txtLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (txtLabel != null) {
						txtLabel.setText(trackInfoYear);
						txtLabel.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (txtLabel != null) {
						txtLabel.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				txtLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (txtLabel != null) {
						txtLabel.setText(trackInfoShoutcast);
						txtLabel.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (txtLabel != null) {
						txtLabel.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				txtLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (txtLabel != null) {
						txtLabel.setText(trackInfoDescription);
						txtLabel.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it happens after the text is laid out,
							// restoring the offset saved across recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (txtLabel != null) {
						txtLabel.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Starts the fetch for pendingItem and returns before the code below. Live streams go to
		// HtmlMetadataLoader unless their URL equals lastBadHtml, in which case empty details show
		// at once. Other tracks use AssetMetadataLoader for assets and UrlMetadataLoader
		// otherwise. With no pendingItem, the progress dialog is removed with a toast.
		case DIALOG_GETTING_TRACK_INFO:
			if (pendingItem != null) {
				track = pendingItem;
				if (track.stream.isLive()) {
					if (isNewBadHtml(track.url)) {
						pendingItem = track;
						HtmlMetadataLoader task = new HtmlMetadataLoader(new TrackInfoTask.OnTrackInfoListener() {
							@Override
							public void onTrackInfo(AudioItem audioItem, AudioTag info) {
								// Remember streams without usable details so they are not asked again
								if (info == null || info == AudioTag.empty()) {
									lastBadHtml = audioItem.url;
								}
								showTrackInfo(audioItem, info);
							}
						});
						trackInfoTask = task;
						task.item = track;
						String[] args = { track.url };
						task.execute(args);
						return;
					}
					showTrackInfo(track, AudioTag.empty());
				} else {
					pendingItem = track;
					TrackInfoTask.OnTrackInfoListener listener = new TrackInfoTask.OnTrackInfoListener() {
						@Override
						public void onTrackInfo(AudioItem audioItem, AudioTag info) {
							// The tag's title wins when non-empty, else the item's title is kept.
							// Album, artist and year are copied only when the tag returns them
							// non-null. The null tag passed on tells showTrackInfo there are no
							// stream statistics.
							pendingItem = null;
							trackInfoTask = null;
							String title = (info.getTitle().length() > 0) ? info.getTitle() : audioItem.title;
							if (title != null) {
								audioItem.title = title;
								pendingItem = audioItem;
							}
							title = info.getAlbum();
							if (title != null) {
								audioItem.album = title;
								pendingItem = audioItem;
							}
							title = info.getArtist();
							if (title != null) {
								audioItem.artist = title;
								pendingItem = audioItem;
							}
							title = info.getYear();
							if (title != null) {
								audioItem.year = title;
								pendingItem = audioItem;
							}
							showTrackInfo(pendingItem, null);
						}
					};
					if (track.isAsset()) {
						AssetMetadataLoader assetTask = new AssetMetadataLoader(listener);
						trackInfoTask = assetTask;
						assetTask.item = track;
						try {
							// Assets live under the playlist folder when one is set, so folder
							// "sounds" and URL "a.mp3" open "sounds/a.mp3".
							String path = track.url;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							AssetFileDescriptor[] descriptors = { fd };
							assetTask.execute(descriptors);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Audio556249.this, R.string.cannot_get_downloaded_audio_details, Toast.LENGTH_LONG).show();
									}
								});
							}
						}

					} else {
						UrlMetadataLoader urlTask = new UrlMetadataLoader(listener);
						trackInfoTask = urlTask;
						urlTask.item = track;
						String[] args = { track.url };
						urlTask.execute(args);
					}
				}
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio556249.this, R.string.cannot_get_track_details, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the task and pending item at once, then does all dialog work in a runnable on the
	 * main-thread handler, whatever thread the loader calls back on.
	 */
	void showTrackInfo(final AudioItem item, final AudioTag tag) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String description = "";
					// Only a non-empty tag adds the online status, listener counts and bitrate.
					// Artist, album and year are the item's, which a file's tags have filled.
					if (tag != null && tag != AudioTag.empty()) {
						String separator = System.getProperty("line.separator");
						// With a tag description "D" the title becomes the item title, two line
						// separators, then "D"; an empty description leaves the item title alone.
						// A non-zero online field reads as online.
						trackInfoTitle = tag.getDescription().length() > 0 ? item.title + separator + separator + tag.getDescription() : item.title;
						description = getString(tag.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						description += separator;
						description += getString(R.string.metadata_current_listeners, tag.currentListeners, tag.totalListeners);
						description += separator;
						description += getString(R.string.metadata_peak_listeners, tag.peakListeners);
						description += separator;
						description += getString(R.string.metadata_max_listeners, tag.maxListeners);
						description += separator;
						description += getString(R.string.metadata_bitrate, tag.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = description;
					trackInfoArtist = item.artist;
					trackInfoAlbum = item.album;
					trackInfoYear = item.year;
					trackInfoDescription = item.description;
					// Each newly shown info dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * The info dialog's text is shown from its top.
	 */
	void prepareTrackInfoText() {
		trackInfoScrollY = 0;
	}

	/**
	 * The info dialog's text shows on the dialog's own background.
	 */
	void clearBackground() {
		if (trackInfoView != null) {
			trackInfoView.setBackground(null);
		}
	}

	/**
	 * A null URL never counts as new, so such a live stream skips the HTML loader and shows empty
	 * details.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * One toast is reused, so a new message replaces the text of one still showing instead of
	 * queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The info dialog's OK and cancel both clear showingTrackInfo. Cancelling the progress dialog
	 * cancels a running fetch and removes the dialog; with no task running, the cancel changes no
	 * state.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (Audio556249.this.trackInfoTask != null) {
						Audio556249.this.trackInfoTask.cancel(true);
						Audio556249.this.trackInfoTask = null;
						Audio556249.this.pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * On return from the system write-settings screen, the sound flow resumes at the storage
	 * permission step if the grant now holds and both pending values are set. Without the grant,
	 * both pending values are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SETTINGS_MODIFY_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					this.applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Each case maps the request code back to its RingtoneManager type. An empty grantResults
		// array, which a cancelled request can produce, counts as denied.
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATION_PERMISSION_REQUEST: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARM_PERMISSION_REQUEST: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending values are cleared after every result, including codes handed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

    /**
     * Binding and registration happen only when not already done, so a repeated onStart does not
     * double them. The audio service is bound with a START intent and the cache service with a
     * plain one.
     */
    @Override
	protected void onStart() {
		super.onStart();

		// Default player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Start audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev876742.app999136.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev876742.app999136.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receiver for streaming service
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev876742.app999136.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev876742.app999136.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev876742.app999136.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev876742.app999136.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev876742.app999136.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
            	localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev876742.app999136.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev876742.app999136.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev876742.app999136.Audio556249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev876742.app999136.Audio556249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev876742.app999136.Audio556249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev876742.app999136.Audio556249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev876742.app999136.Audio556249.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

		// Refreshes the UI with whatever service reference is held now; onServiceConnected
		// refreshes it again once the connection completes.
		updatePlaybackUi();
	}

    /**
     * For an expandable playlist, the list is saved unless the manager is already saving or
     * expanding. Then the sync task is cancelled, both services unbound, the three receivers
     * unregistered, cached views dropped and the spinner hidden.
     */
    @Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio556249_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        if (serviceBound) {
        	unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    
    @Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes the playlist's current index, or index 0 without a playlist.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev876742.app999136.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When this playlist is not the one playing, previous and next only move the
			// playlist's current index and redraw the rows; nothing starts playing.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				Playlist playlist = this.playlist;
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String txtNoPlaylist = getString(R.string.error_no_playlist);
					Toast.makeText(this, txtNoPlaylist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				Playlist playlist = this.playlist;
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String txtNoPlaylist = getString(R.string.error_no_playlist);
					Toast.makeText(this, txtNoPlaylist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with any non-SEQUENTIAL order
			// counting as on.
			Playlist.PlaylistOrder order = getShuffleMode();
			switch (order) {
			case SEQUENTIAL:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				break;
			default:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting each new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is taken from the binder's reference, and the steps below check it for
            // null before use.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			}
			// A service with no playlist or an empty one receives this one. A service whose list
			// is sameAs this one keeps it, and the activity and adapter switch to that same
			// object, so index changes made by the service show here. Pending autoplay then runs
			// once, and the cache sync starts if the cache service is bound too.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.sameAs(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

	/**
	 * Switches the cache service's file, loads this activity's cache data if needed, then calls
	 * syncCache. The audio connection also calls syncCache, so whichever service connects second
	 * starts the sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadIfNeeded("Audio556249_cache.dat");
			syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Runs the cache sync once both services are bound.
     */
    private void syncCache() {
        if (audioService != null && cacheService != null) {
            // Each call starts a new task, and the field keeps only the newest for onStop to
            // cancel.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * doInBackground reads and changes the activity's playlist and cache entries off the main
     * thread, stopping early once cancelled. onPostExecute redraws the rows only when something
     * changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    	Audio556249 activity;

		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCache = CacheSettings.keepCached();
				boolean autoDownload = CacheSettings.autoDownload();
				AudioItem currentItem;
				if (activity.audioService != null) {
					AudioService audioService = activity.audioService;
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean sameAs = activity.playlist.sameAs(servicePlaylist);
					CacheItem.CacheState extraState;
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// and the sameAs checks below keep those rows out of the playing-track branch.
					if (sameAs) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int n = activity.playlist.size();
					changed = false;
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							// Determine whether this item is the currently playing track
							boolean isPlayingTrack = item.matches(currentItem);
							if (activity.cacheService.isLoaded(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// For a kept item, the keep flag stays only while keepCache is set
								// and its local file exists; otherwise the flag drops. A
								// downloaded, unkept item gets the flag under the same test, or
								// else goes back to NONE. For example, with keepCache off, a
								// DOWNLOADED item becomes NONE and changed turns true.
								if (cacheItem.keep) {
									boolean keepIt = false;
									if (keepCache) {
										if (activity.cacheService != null) {
											if (cacheItem.url != null && cacheItem.url.length() > 0) {
												if (new File(activity.cacheService.getLocalPath(cacheItem.url)).exists()) {
													keepIt = true;
												}
											}
										}
									}
									if (!keepIt) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean keepIt = false;
										if (keepCache) {
											if (activity.cacheService != null) {
												if (cacheItem.url != null && cacheItem.url.length() > 0) {
													if (new File(activity.cacheService.getLocalPath(cacheItem.url)).exists()) {
														keepIt = true;
													}
												}
											}
										}
										if (keepIt) {
											activity.cacheService.setItemFlag(url, true);
										} else {
											extraState = CacheItem.CacheState.NONE;
											activity.cacheService.setItemState(url, extraState);
										}
										changed = true;
									}
								}
								extraState = cacheItem.state;
								// With autoDownload on, a QUEUED item that is cacheable and not
								// live is enqueued. In every other case, a PLAYING or STREAMING
								// state on anything but the service's current track of this
								// playlist becomes STOPPED.
								if (!autoDownload || extraState != CacheItem.CacheState.QUEUED) {
									if ((extraState == CacheItem.CacheState.PLAYING || extraState == CacheItem.CacheState.STREAMING) && (!sameAs || !isPlayingTrack)) {
										extraState = CacheItem.CacheState.STOPPED;
										activity.cacheService.setItemState(url, extraState);
										changed = true;
									}
								} else {
									if (item.isCacheable() && !item.stream.isLive()) {
										activity.cacheService.enqueueDownload(item.url);
									}
								}
							}
							// This is the track currently playing
							if (sameAs && isPlayingTrack) {
								// The current track gets STREAMING or PLAYING while the service
								// plays, chosen by isStreaming, or PAUSED while it is paused;
								// other service states leave it untouched.
								if (activity.audioService.isPlaying()) {
									AudioCacheService service = activity.cacheService;
									CacheItem.CacheState state;
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
									service.setItemState(url, state);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									AudioCacheService service = activity.cacheService;
									CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
									service.setItemState(url, state);
									changed = true;
								}
							}
						}
					}
				} else {
					int n = activity.playlist.size();
					changed = false;
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.isLoaded(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.keep) {
									boolean keepIt = false;
									if (keepCache) {
										if (activity.cacheService != null) {
											if (cacheItem.url != null && cacheItem.url.length() > 0) {
												if (new File(activity.cacheService.getLocalPath(cacheItem.url)).exists()) {
													keepIt = true;
												}
											}
										}
									}
									if (!keepIt) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keepIt = false;
									if (keepCache) {
										if (activity.cacheService != null) {
											if (cacheItem.url != null && cacheItem.url.length() > 0) {
												if (new File(activity.cacheService.getLocalPath(cacheItem.url)).exists()) {
													keepIt = true;
												}
											}
										}
									}
									if (keepIt) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
