/*
 * Shows one playlist's tracks, drives a bound AudioService for playback, and mirrors the service's
 * state in a play/pause bar, a seek bar and the track list. onStart binds the audio and cache
 * services and registers local receivers for player state, ringtone results and playlist-manager
 * results; onStop undoes all of this. The playlist is either built at once from resource arrays,
 * or loaded and expanded from a JSON file by Audio556270_PlaylistManager. The manager's broadcasts
 * replace the playlist field and merge it with whatever the service is playing. A per-track
 * context menu opens track info (fetched asynchronously into a dialog), sets a track as ringtone,
 * notification or alarm after permission steps, shares it, and runs cache actions; CacheSyncTask
 * reconciles cache records with playback state.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the player bar and its own track-click and
 * context-menu callback for the adapter, which is why refreshTrackList passes this three times to
 * PlaylistAdapter.
 */
public class Audio556270 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

    /**
     * Holds the last swatch color applied to the music controls background; it changes only when
     * onToolbarSwatchReady receives a color other than -1.
     */
    private int toolbarColor;
    /**
     * Holds the text last put in the track title by setTrackTitle, even when the view is missing.
     * It is saved as StatusText, and refreshPlayerUi compares it with the no_track string to
     * decide whether to overwrite it with the service's title.
     */
    private String statusText;

    /**
     * Taken from the binder in serviceConnection and cleared in onDestroy; it stays null until the
     * first connection, so nearly every use checks it before calling.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recent sync task started by syncCache; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheBinding cacheHelper;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private View trackInfoView;

    /**
     * -1 means not yet resolved. onCreate resolves it once through AppColors, and the share
     * fallbacks use it to name the app in the listening_to text.
     */
    int accentColor = -1;

    /**
     * Text for the track-info dialog (id 2): showTrackInfoDialog fills it, onPrepareDialog copies
     * it into the views, and onSaveInstanceState/onCreate carry it across recreation so a reopened
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog; it is read from the ScrollView when state is saved and
     * re-applied by a posted scrollTo in onPrepareDialog, and reset to 0 for each newly fetched
     * track.
     */
    int trackInfoScrollY;

    /**
     * The running metadata loader, if any. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfoDialog clears it once results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * Track whose info is being fetched: set by the context menu before showDialog(3), consumed by
     * onPrepareDialog, and saved as GettingTrackInfo so an interrupted fetch is noticed after
     * recreation.
     */
    AudioItem pendingTrack;
    /**
     * URL of the last live stream whose HTML metadata gave no usable tag; isNewHtml returns false
     * for it, so that stream is not fetched again. Being volatile, a write made from whichever
     * thread runs the loader callback is visible to later reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu item captured when the menu is built; null while no menu exists or the item was
     * removed, which is why showRefreshAction falls back to a pending flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu can
     * expand the refresh action once the item is there; it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * True from the moment the info dialog is filled until OK or cancel; it gates
     * onPrepareDialog's filling and the saving of the scroll position.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist is backed by the manager's JSON file; it controls saving in onStop and
     * the status check in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When set, the service connection and refreshTrackList play track 0 and then clear it;
     * autoPlayTrack takes priority over it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    private Playlist playlist;
    /**
     * Sound-type code (1 ringtone, 2 notification, 3 alarm) carried across the write-settings
     * screen and the permission dialog; -1 means nothing is pending. Every outcome, whether grant,
     * denial or cancel, resets it.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index paired with pendingPermissionRequest; onRequestPermissionsResult applies the
     * sound to this index, so both must be set together and cleared together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and then
     * save it to the JSON file. The Expander's playlist, carrying the current shuffle and repeat
     * settings, is placed in the manager's shared current-playlist slot before the intent goes
     * out. The result comes back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which
     * hides the refresh action again.
     */
    private void expandPlaylist() {

        // Build the expand options
        Intent serviceIntent = new Intent("com.mivorio.dev876742.app999136.Audio556270.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556270_PlaylistManager.class);

        Playlist.Expander pe = new Playlist.Expander(this);
        // Uses the same playlist id as the Expander built in onCreate for non-expandable
        // playlists.
        pe.playlistId = "Audio556270/playlist_999136_876742_556270";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.order = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClass = getClass().getName();
        // Puts the built playlist into the manager's static slot; the intent itself carries only
        // resource ids and the file name.
        Audio556270_PlaylistManager.setCurrentPlaylist(pe.build());

        serviceIntent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556270_track_files);
        serviceIntent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556270_track_titles);
        serviceIntent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556270_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556270_track_types);
        serviceIntent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.FILENAME", "Audio556270_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Marks the refresh action busy, or remembers to do so once the options menu exists.
        showRefreshAction();
    }

    /**
     * Builds a track's context menu. The group id encodes the action and the item id carries the
     * track index, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share, plus the cache and playback entries. A missing playlist or an invalid
     * index leaves the menu empty.
     */
    @Override
    public void populateItemMenu(ContextMenu menu, int trackIndex) {

        // Returns before adding anything, so no menu entry can carry an index outside the
        // playlist.
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // A null item at a valid index gets the generic header and no track-info entry, but the
        // sound, share and cache entries are still added.
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Add Track Info item
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add set as ringtone, notification sound, alarm sound, and share text
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
        // The last argument is true only when the service is playing this playlist and this row is
        // its current track, so the helper can offer the entries that apply to the playing item.
        addCacheAndPlaybackEntries(menu, trackIndex, item, audioCacheService, isPlayingThisPlaylist() && playlist.isCurrent(trackIndex));
    }

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it with the material key.
     */
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();
    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts. Any value other than
     * ringtone, notification or alarm throws IllegalArgumentException; every caller here passes
     * one of the three TYPE_ constants.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Write-settings is a runtime grant only from API 23 (M); older systems report true, so the
     * flow goes straight to the storage permission.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    /**
     * A single listener handles both buttons and tells them apart by the which argument. The
     * cancel listener covers back-press or an outside tap, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step for setting a sound on API 23+: remember the type and track, then ask the user to
     * open the system write-settings page. OK launches it with request code 50, which
     * onActivityResult matches in order to resume with requestRingtonePermission; cancel or
     * dismissal drops the pending pair.
     */
    private void requestWriteSettingsPermission(final int soundType, int pos) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = pos;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app's own
                                // package.
                                requestIntent.setData(Uri.parse("package:com.mivorio.dev876742.app999136"));
                                startActivityForResult(requestIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step for setting a sound: make sure WRITE_EXTERNAL_STORAGE is granted, then call
     * setTrackAsSound. The sound-type code doubles as the permission request code, so
     * onRequestPermissionsResult knows which type to apply. For example, choosing alarm on track 5
     * without the permission requests it with code 3, and a grant then calls setTrackAsSound(5,
     * TYPE_ALARM).
     */
    private void requestRingtonePermission(final int soundType, int pos) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = pos;

        // Check whether permission to write the ringtone has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission not granted.  Should we show "why" message?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // once the user accepts it.
                String message = getString(R.string.file_save_permission_request);
                // The rationale dialog requests the permission only after OK; cancel or dismissal
                // clears the pending pair, since no permission callback will follow.
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Sends pendingPermissionRequest as the request code,
                                        // which holds the same type that was stored at the top of
                                        // this method.
                                        ActivityCompat.requestPermissions(Audio556270.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {

            // Permission already granted.
            switch (soundType) {
                // The numeric codes map to RingtoneManager types in the same way as in
                // onRequestPermissionsResult.
                case 1:
                    setTrackAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // On this path no permission callback will arrive, so the pending pair is cleared
            // here.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Reuses one Toast, created on first use, so successive messages update that toast; null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Track the Toast object so we can reuse it
    private Toast toast = null;

    /**
     * A color of -1 means no swatch, so the controls' background stays as it is; colorDark goes on
     * to applyToolbarColors, where -1 likewise means derive the colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorDark) {
        int finalColor = color;
        if (finalColor != -1) {
            toolbarColor = finalColor;

            // Set the background color of the music controls to match the swatch
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(colorDark);
    }

    // Placeholder colors until the toolbar theme colors are known
    private int activeIndicatorColor = -536870913;
    private int inactiveIndicatorColor = -536870913;

    /**
     * Derives two colors: active (play, pause, prev, next, title and times) and inactive (shuffle
     * and repeat indicators). With -1, the active color is the toolbar theme palette's primary if
     * the theme attribute resolves; otherwise it keeps its previous value. With any other value,
     * that value becomes the active color. The inactive color starts equal to the active one.
     */
    private void applyToolbarColors(int defaultColor) {
        if (defaultColor == -1) {
            int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeIndicatorColor = ThemeUtils.primaryFromPalette(ThemeUtils.loadThemePalette(this, theme));
                defaultColor = activeIndicatorColor;
            }
        } else {
            activeIndicatorColor = defaultColor;
        }
        inactiveIndicatorColor = activeIndicatorColor;
        // The theme is resolved again regardless of the branch above, so when a theme exists the
        // indicator color always comes from its palette's secondary, with the active color passed
        // as that call's fallback argument.
        int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIndicatorColor = ThemeUtils.secondaryFromPalette(ThemeUtils.loadThemePalette(this, theme), activeIndicatorColor);
        }
        // Set the colors of the controls
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIndicatorColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIndicatorColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start inactive; updateShuffleIndicator and updateRepeatIndicator switch
        // them to the active color when a mode is on.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIndicatorColor);
        }
    }

    /**
     * Last step for setting a sound. It checks storage, playlist, index, stream kind and
     * telephony, then hands the AudioItem, the playlist's folder and the type to
     * SetRingtoneService. Its result arrives later as a local broadcast to SetRingtoneReceiver.
     * Each failed check shows a long toast and returns without starting the service.
     */
    private void setTrackAsSound(int index, final int soundType) {
        // External storage must report MEDIA_MOUNTED; otherwise the toast names the sound type
        // through getSoundTypeName.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Can't write to the media store
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem track = item;

        // Live streams are refused for every sound type.
        if (track.stream.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure we can support the ringtone type
        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The folder travels beside the item because a track's url is relative to the playlist
        // folder; onPrepareDialog joins the two in the same way for assets.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev876742.app999136.SetRingtoneService.AUDIO_ITEM", track);
        serviceIntent.putExtra("com.mivorio.dev876742.app999136.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev876742.app999136.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(serviceIntent);
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only a reported
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step of the track-info flow, reached from the loader callbacks, from the asset-open
     * failure path, and directly for a stream known to give no data. It clears the task and
     * pending track, then posts to the handler: it removes the progress dialog (id 3), fills the
     * trackInfo fields and shows dialog 2, whose views onPrepareDialog fills. Posting puts the
     * dialog work on the handler's thread whatever thread calls this.
     */
    void showTrackInfoDialog(final AudioItem item, final AudioTag tag) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, rather than dismiss, discards the progress dialog so the next
                    // showDialog(3) creates it again and runs onPrepareDialog, which starts a new
                    // load.
                    removeDialog(3);

                    String shoutcast = null;
                    // AudioTag.empty() is compared by identity. Both the empty tag and null fall
                    // through to the plain title with no stream block, and so does a file's tag,
                    // which fills artist, album and year instead.
                    if ((tag != null) && (tag != AudioTag.empty()) && item.stream.isLive()) {
                        // Example: title "Radio X" and description "Jazz" give "Radio X", a blank
                        // line, then "Jazz"; an empty description leaves just "Radio X".
                        String separator = System.getProperty("line.separator");
                        if (tag.getDescription().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + tag.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder streamInfo = new StringBuilder();
                        // Any nonzero online value shows the online status string, and 0 shows
                        // offline; each stream statistic then goes on its own line.
                        streamInfo.append(getString((tag.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        streamInfo.append(separator);
                        streamInfo.append(getString(R.string.metadata_current_listeners, tag.currentListeners, tag.totalListeners));
                        streamInfo.append(separator);
                        streamInfo.append(getString(R.string.metadata_peak_listeners, tag.peakListeners));
                        streamInfo.append(separator);
                        streamInfo.append(getString(R.string.metadata_max_listeners, tag.maxListeners));
                        streamInfo.append(separator);
                        streamInfo.append(getString(R.string.metadata_bitrate, tag.bitrate));
                        shoutcast = streamInfo.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // A null tag leaves artist, album and year empty, so onPrepareDialog hides
                    // those three rows and the dialog shows only title and description.
                    trackInfoArtist = (tag != null) ? tag.getArtist() : "";
                    trackInfoAlbum = (tag != null) ? tag.getAlbum() : "";
                    trackInfoYear = (tag != null) ? tag.getYear() : "";
                    trackInfoDescription = item.description;
                    // Every new result opens scrolled to the top; only a recreated dialog restores
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }

    }

    /**
     * The track-info callbacks' steps before the info dialog shows: its text from the top, on the
     * dialog's own background.
     */
    void prepareTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info view's background; before dialog 2 has been created there is no view and
     * nothing happens.
     */
    void clearBackground() {
        if (trackInfoView != null) {
            trackInfoView.setBackground(null);
        }
    }

    /**
     * Returns false for a null url or for the url last marked unusable; onPrepareDialog then shows
     * the empty tag directly instead of fetching the page again.
     */
    private boolean isNewHtml(String url) {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Builds the listening_to share text for a track: the title, an optional parenthesised
     * artist/album/year part, then the url when hasUrl. For example, title "Song", artist "A" and
     * year "1999" give "Song (A, 1999)" followed by a space and the url. With only album "B" it
     * gives "Song (B)". A null or empty title falls back to the url alone, and a null track gives
     * an empty label, but every result still passes through the format string.
     */
    private String buildTrackLabel(AudioItem track) {
        String label = "";
        if (track != null) {
            label = track.title;
            if ((label != null) && (label.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The brackets appear only when at least one of the three parts is non-empty, so
                // no empty "()" is produced.
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            label += year;
                        }
                    } else {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    label += ")";
                }
                // The url is appended after the brackets, separated by one space.
                if (track.hasUrl()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += track.url;
                }
            } else {
                // Without a title the label is the url alone, or empty when there is no url
                // either.
                label = "";
                String url = track.url;
                if ((url != null) && (url.length() > 0)) {
                    label = track.url;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Negative indices are ignored; otherwise the tapped row starts playing through playTrackAt.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) return;

        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * On connect it takes the service from the binder, redraws the player and resumes the paused
     * blink. It then reconciles playlists: a service with no or an empty playlist is given ours;
     * one holding an equivalent playlist (sameAs) replaces our object, so the activity and the
     * service share one instance and its current index; an unrelated playlist is left playing.
     * Finally a requested auto-play runs, the indicators redraw and the cache sync starts.
     */
    final private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;

            // Restore state of player's UI
            refreshPlayerUi();
            // A paused service that is playing this playlist gets the blinking time display back
            // when the activity returns.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciliation needs both a loaded playlist and a live service reference; otherwise
            // the indicators and the sync below still run.
            if ((playlist != null) && (audioService != null)) {
                Playlist existing = audioService.getPlaylist();
                if ((existing == null) || (existing.size() == 0)) {
                    // Audio service has no playlist or has an empty playlist.  Assign our loaded
                    // playlist to it.
                    audioService.setPlaylist(playlist);
                    // The hand-off resets the service's retry count and turns off its auto-play,
                    // as the other hand-offs to the service do.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.sameAs(existing)) {
                    // We have a valid existing loaded playlist
                    playlist = existing;
                    // After adopting the service's instance, the adapter is pointed at it as well,
                    // so the highlighted row follows the service's current index.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    // Force initial display of tracks in this playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
                    // The adapter may not exist yet if refreshTrackList has not run; in that case
                    // the later refresh picks up the adopted playlist.
                    if (adapter != null) {
                        adapter.setPlaylist(existing);
                    }
                }
                // A track index from the launching intent wins over autoPlayPending; both are
                // cleared once used, so a reconnection does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // If the cache service is not bound yet this does nothing, and the cache connection's
            // own call starts the sync later.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the cache files by name, then syncs. Disconnect clears cacheBound so
     * the next onStart binds again.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            // The file is switched before loadIfNeeded, so the load applies to the cache after the
            // switch.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio556270_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * The cache sync runs once both services are bound.
     */
    private void syncCache() {
        // A task starts on each call that finds both services set; the field keeps only the newest
        // task, which is the one onStop cancels.
        if ((audioService != null) && (audioCacheService != null)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Toggles the current time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick hides the time, the next shows it, and
            // so on; stopBlinking leaves the time visible.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets up the player views and the list, restores track-info and status text from the bundle,
     * and then chooses one of three playlist paths. While the manager is already loading, only the
     * flags and the refresh action are restored. When Playlist.loadFromResources reports an
     * expandable playlist, a load from the JSON file is requested and the list fills when
     * PLAYLIST_LOADED arrives. Otherwise the playlist is built in place from the resource arrays
     * and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The same LocalBroadcastManager instance registers and unregisters all three receivers in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556270_activity_title);
        // setInflatedId(NO_ID) keeps the inflated root's own id instead of giving it the stub's
        // id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility on every state change.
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
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        trackRecycler = (RecyclerView) findViewById(R.id.recycler);

        trackRecycler.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(trackLayoutManager);

        // Resolved once; an instance that already has a color keeps it.
        if (accentColor == -1) {
            accentColor = AppColors.resolve(this);
        }


        // Values from saved instance
        boolean alreadyLoading = false;
        // Restores what onSaveInstanceState wrote under the same keys. A saved pendingTrack means
        // a metadata fetch was cut off by recreation; alreadyLoading then changes the load's max
        // age below.
        if (savedInstanceState != null) {

            // Saved value:  Track info task
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Saved value:  Last non-parsable HTML
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // onPrepareDialog reads this when the system restores the progress dialog and uses it
            // to start the fetch again.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                alreadyLoading = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Saved value:  Status text
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status back on the title bar at once, before any service connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Saved value:  Progress
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Saved value:  Need refresh action
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent and the track to play automatically
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. A requested index is played when the service
            // connects or when refreshTrackList runs with the service bound, and then it is reset.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is off for every launch through this path.
        autoPlayPending = false;

        // Get our playlist
        if (Audio556270_PlaylistManager.isLoading(this)) {
            // On a fresh start during a running load, the flags come from the resources; on
            // recreation, the bundle has already restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.loadFromResources(this,
                        R.array.Audio556270_track_types, R.array.Audio556270_track_files);
                needRefreshAction = playlistExpandable;
            }

            // already expanding
            if (Audio556270_PlaylistManager.isExpanding(this)) {
                // Make sure refresh action stays active
                showRefreshAction();
            }
        } else if (Playlist.loadFromResources(this, R.array.Audio556270_track_types, R.array.Audio556270_track_files)) {
            // An expandable playlist keeps the refresh action and is saved in onStop.
            needRefreshAction = true;
            playlistExpandable = true;
            long maxAge;
            // The max age is one day (86,400,000 ms) normally, and 0 when the info dialog is
            // showing or a fetch was pending before recreation; it travels as MAX_AGE_MILLISECS in
            // the load request.
            if (!showingTrackInfo && !alreadyLoading) maxAge = DateUtils.DAY_IN_MILLIS;
            else maxAge = 0;
            loadPlaylist(maxAge);
        } else {
            // The resources describe a fixed playlist, so it is built here from the four arrays,
            // with no manager round-trip and no refresh action.
            playlistExpandable = false;
            Playlist.Expander pe = new Playlist.Expander(this);
            pe.playlistId = "Audio556270/playlist_999136_876742_556270";
            pe = pe.withResources(this, R.array.Audio556270_track_files,
                    R.array.Audio556270_track_titles, R.array.Audio556270_track_descriptions,
                    R.array.Audio556270_track_types);
            pe.source = Playlist.PlaylistSource.AUTOMATIC;
            pe.order = getShuffleMode();
            pe.repeatMode = getRepeatMode();
            pe.ownerClass = getClass().getName();
            playlist = pe.build();
            // The list fills immediately on this path; on the other two it fills when the
            // manager's broadcast arrives.
            refreshTrackList();
        }

        // Prepare audio system
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the layout's ad container; onDelayedAdLoad loads into the same
        // container again.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Find out what display to use...
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes the colors theme-derived until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }


    /**
     * Requests a LOAD of the JSON playlist. PLAYLIST_LOADED then adopts it, while
     * PLAYLIST_NOT_LOADED makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {

        // Build the load options
        Intent serviceIntent = new Intent("com.mivorio.dev876742.app999136.Audio556270.PlaylistManager.action.LOAD", null, this,
                Audio556270_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.FILENAME", "Audio556270_playlist.json");
        // Callers pass one day normally and 0 after an interrupted info fetch.
        serviceIntent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Shows the playlist field in the list, restores the saved scroll row, and then performs any
     * pending auto-play. The adapter is created on the first call and only re-pointed afterwards,
     * so its listeners and row layout are set once.
     */
    private void refreshTrackList() {

        if (trackRecycler == null) return;

        // The adapter receives the activity as its context, track-click listener and context
        // listener.
        if (trackRecycler.getAdapter() == null) {
            trackRecycler.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio556270));
        } else {

            // Reset the data in our list (after a load or merge, for example)
            PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll back to where we were in the list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Uses the activity's getPreferences file, where savePlaybackState stores listIndex; this
        // is a different file from the one getPrefs returns for the shuffle and repeat modes.
        if (prefs != null) {
            int currentListIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(currentListIndex);
            }
        }
        // Auto-play needs both a playlist and a bound service; without them the request stays
        // pending for serviceConnection.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean alreadyPlaying = playlist.sameAs(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on another playlist; this avoids
                // interrupting playback, or a pause, of this same playlist. For example, with the
                // service paused on this playlist, autoPlayTrack 4 is dropped without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not it played, so a later refresh does not retry it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean alreadyPlaying = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was requested, so autoPlayPending is already false and needs no reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Records the text in statusText first, so it is saved and compared even when the title view
     * does not exist; the view is looked up again after onStop or playTrackAt null the field.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Track index requested by the launching intent; -1 means none, and it is reset after it
     * plays.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556270_activity_title);
    }

    /**
     * Handles the player bar buttons. Play hands our playlist to the service and plays its current
     * index. Prev and next send service actions only while the service plays this playlist;
     * otherwise they just move our playlist's cursor and redraw the list. Shuffle toggles, and
     * repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        // Play replaces whatever playlist the service holds with ours, so pressing it switches the
        // service to this playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // With no playlist, index 0 is sent.
                serviceIntent.putExtra("com.mivorio.dev876742.app999136.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist is true only with a non-null service, so the service calls in
            // this branch are reached only with a bound service.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            } else {
                // Without playback the cursor moves locally, and notifyDataSetChanged lets the
                // adapter show the new current row.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL switches to sequential, so the toggle always lands
            // on one of the two.
            Playlist.PlaylistOrder order = getShuffleMode();
            if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press moves one step; for example, ONE_TRACK becomes ALL_TRACKS with the
            // "repeating all songs" toast.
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

    /**
     * SHUFFLE keeps the current drawable and uses the active color. SEQUENTIAL and any other order
     * reset the shuffle drawable and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        switch (order) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveIndicatorColor;
                break;
            case SHUFFLE:
                color = activeIndicatorColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the order to our playlist, reshuffling it on SHUFFLE, then to the service's
     * playlist. The service's playlist is reshuffled only when ours is null or
     * servicePlaylist.matches(ours) is false, so a playlist that matches ours is not shuffled a
     * second time. The order is persisted as PLAYLIST_MODE, where getShuffleMode reads it back,
     * and the message is shown if given.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            // Only SHUFFLE triggers a reshuffle; switching to SEQUENTIAL just records the order.
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            // For example, when the service plays an unrelated playlist, turning shuffle on
            // reshuffles both lists; when it plays a playlist matching ours, only ours is
            // shuffled.
            if ((order == Playlist.PlaylistOrder.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        // This file is the source of truth for the mode: loaded and expanded playlists get it
        // reapplied in PlaylistManagerReceiver.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so a following getShuffleMode, such as the one in
                // onPrepareOptionsMenu, sees the new value.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat mode. OFF uses the repeat icon in the inactive color, ONE_TRACK the
     * repeat-one icon in the active color, ALL_TRACKS the repeat icon in the active color, and any
     * other value resets to the inactive repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIndicatorColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeIndicatorColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
                color = activeIndicatorColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the service first, then our playlist, the indicator and the persisted REPEAT_MODE
     * that getRepeatMode reads; the toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * serviceBound is true from connect until onStop or disconnect. serviceBinding is set as soon
     * as bindService is called and stays true until onStop, so onStart does not bind a second time
     * while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and the handling in onContextItemSelected;
     * shareOptionEnabled controls the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Counterpart of onStop: it binds the audio service (the START action with BIND_AUTO_CREATE)
     * and the cache service, registers the three local receivers if they are not already
     * registered, and draws the player from whatever state exists.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding while already bound or while a bind is pending.
        if (!serviceBound && !serviceBinding) {
            // bind to our player service
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev876742.app999136.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound separately; its connection loads the cache files and
            // triggers syncCache.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Prepare broadcast receivers
        if (audioServiceReceiver == null) {
            // Player events from AudioService that AudioServiceReceiver turns into UI updates.
            IntentFilter filter = new IntentFilter("com.mivorio.dev876742.app999136.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev876742.app999136.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev876742.app999136.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev876742.app999136.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev876742.app999136.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is created only when its field is null, and onStop nulls the field
            // after unregistering, so registration happens once per start.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev876742.app999136.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev876742.app999136.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev876742.app999136.Audio556270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev876742.app999136.Audio556270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev876742.app999136.Audio556270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev876742.app999136.Audio556270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev876742.app999136.Audio556270.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Usually draws the idle state, since the service connection has not arrived yet; the
        // connection calls this method again.
        refreshPlayerUi();
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. Without a
     * service, or while it plays another playlist, everything resets to idle: bar disabled at 0,
     * "0:00" times, the no_track title and no blinking. Otherwise the bar's max is the duration, a
     * position of -1 shows as 0:00, and polling starts if playing.
     */
    private void refreshPlayerUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // The list is redrawn too, so no row stays highlighted as playing.
        if ((audioService == null) || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackRecycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            int maxSeek = audioService.getDuration();
            seekBar.setMax(maxSeek);
            String description;
            // The service's title replaces the status only when nothing specific is shown, such as
            // an empty status or no_track; an error message set by the ERROR broadcast is kept.
            if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                description = audioService.getTrackTitle();
                setTrackTitle(description);
            }
            // The service reports -1 when it has no position.
            int seek = audioService.getPosition();
            if (seek != -1) {
                seekBar.setProgress(seek);
                setTimeCurrent(TimeFormatter.format(seek));
            } else {
                seekBar.setProgress(0);
                setTimeCurrent("0:00");
            }
            int total = audioService.getDuration();
            setTimeTotal((total != -1) ? TimeFormatter.format(total) : "0:00");
            // Starts the one-second poll; progressUpdater re-posts itself while playing.
            if (audioService.isPlaying()) {
                // Start updating progress
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is installed again on each refresh, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the setProgress calls made by polling and
                // broadcasts arrive with fromUser false and are ignored.
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // Seeking happens only while this playlist plays; the time label
                            // follows the thumb in either case.
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }
        });
        // updatePlayPauseButtons also checks isPlayingThisPlaylist, which is already true at this
        // point.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private SeekBar seekBar;
    /**
     * Created while the activity is constructed, so its posts run on that thread's looper;
     * showTrackInfoDialog and the asset error path rely on this.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second: it sets the bar and time label, then re-posts itself only
     * while the service is playing, so the poll ends by itself on pause or stop. A null service or
     * a null seek bar (after onStop) also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Checked on each tick because onDestroy nulls the service.
            if (audioService == null) return;

            if (seekBar == null) return;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }
            // The next tick is scheduled on the seek bar, the same view used by the first post.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Phase of the blinking time display; each blinker tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * The view is looked up lazily and cached; stopBlinking and the blinker use the same field, so
     * they act only after a time has been set once.
     */
    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Plays one track of our playlist. The playlist's cursor moves first. If the adapter has no
     * item at that index, or the service is not bound, the method returns with only the cursor
     * moved. Otherwise our playlist goes to the service and the play action starts with
     * TRACK_INDEX. Without a binding it binds using the same play intent; otherwise it redraws the
     * player.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter's item lookup checks the index; getItemAt returning null for an out-of-range
        // index ends the call.
        PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItemAt(index);
        }
        if (track == null) {
            return;
        }
        // Without a service nothing starts; a later connection can still auto-play if
        // autoPlayTrack is set.
        if (audioService == null) {
            return;
        }
        // Our playlist replaces the service's, with the retry count reset and the service's
        // auto-play off.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        serviceIntent.putExtra("com.mivorio.dev876742.app999136.extra.TRACK_INDEX", index);
        startService(serviceIntent);

        // Force creation of new player UI
        trackTitleView = null;

        if (!serviceBound) {
            // bind to our player service
            serviceBinding = true;
            // The play intent doubles as the bind intent.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // When already bound, the UI is redrawn at once; otherwise serviceConnection redraws
            // it after connecting.
            refreshPlayerUi();
        }
    }

    /**
     * A playlist counts as this one's only when the service's playlist sameAs ours. Most player
     * UI updates depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist()));
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, and play
     * in every other case, including when the service plays another playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Determine play / pause state
        playing = playing && isPlayingThisPlaylist();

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
     * Stores the first fully visible row as listIndex, plus the playlist's player state name and
     * current index, in the activity's preferences. refreshTrackList scrolls back to listIndex.
     */
    private void savePlaybackState() {

        if (trackLayoutManager != null) {

            // Save track list view's current position
            int currentListIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is fully visible, for example with an empty list; 0
            // is stored instead.
            if (currentListIndex == RecyclerView.NO_POSITION) {
                currentListIndex = 0;
            }
            // Same preferences file that refreshTrackList reads; a missing file or editor ends the
            // save.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs == null) return;
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) return;
            editor.putInt("listIndex", currentListIndex);
            if (playlist != null) {
                // Save the state of the player
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. Whether the grant happened is
     * decided by canWriteSettings rather than by the result code; if it now holds and a type and
     * index are pending, the flow continues with the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // Write-settings still refused: the remembered type and track are dropped.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Decodes the entries built by populateItemMenu and addCacheAndPlaybackEntries: the group id
     * selects the action and the item id is the track index. An id of -1 and unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the track and shows the progress dialog (id 3); onPrepareDialog for
        // that dialog picks and starts the loader.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.stream.isLive();
                    // pendingTrack must be set before showDialog(3), because the dialog's
                    // preparation reads it.
                    pendingTrack = track;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 go through write-settings first when it is missing, then the storage
        // permission; the group number is passed on as the sound-type code.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Shares the track's label as plain text through the chooser of ACTION_SEND apps.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String label = buildTrackLabel(track);
                            // The app-name fallback applies when the label is empty.
                            String text = (label.length() == 0)
                                    ? getString(R.string.listening_to, AppColors.getName(this, accentColor))
                                    : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download, then play: builds an AudioService PLAY intent for this track (index,
            // player type 0, playlist id, manager prefix, title when non-empty, and a
            // PendingIntent that reloads the JSON playlist), wraps it in an immutable
            // PendingIntent and gives it to the cache service for when the download finishes. The
            // bound service is called directly; otherwise the same request goes as a DOWNLOAD
            // intent.
            case 11:
                // Download the track and play it when it is ready
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Only cacheable, non-live tracks are downloaded; any other choice just
                    // consumes the menu event.
                    if ((track != null) && track.isCacheable() && !track.stream.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev876742.app999136.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev876742.app999136.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio556270_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev876742.app999136.extra.TITLE", title);
                        }
                        // The reload intent gets its own fresh request code as well, for the same
                        // reason given for the play PendingIntent below.
                        Intent loadIntent = Audio556270_PlaylistManager.createLoadIntent(this, "Audio556270_playlist.json");
                        playIntent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // FLAG_IMMUTABLE reuses an existing PendingIntent whose intent matches and
                        // whose request code is the same, and extras are not part of that match.
                        // The fresh request code from IdGenerator keeps one track's index, playlist
                        // id and title from being delivered for a different track.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(track.url, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev876742.app999136.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Download without playing: the bound service queues it directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY false is sent.
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isCacheable() && !track.stream.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(track.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev876742.app999136.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", track.url);
                        downloadIntent.putExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancel needs the bound cache service; with it unbound the event is consumed without
            // any action.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.url);
                        return true;
                    }
                }
                return true;
            // Both entries start the track through the same path as a row tap.
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause acts only on the service's current track from this playlist; for any other row
            // it does nothing.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Stop, with the same guard as pause.
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Rewind: the track now playing from this playlist seeks to 0 and its stored progress
            // is reset. Any other track only has its stored progress reset, and only with a bound
            // cache service. The list is redrawn when either happened.
            case 18:
                // Rewind the track to its beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is unbound.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev876742.app999136.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", track.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Dialog 2 is the track-info dialog: its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clears showingTrackInfo. Dialog 3
     * is the indeterminate progress dialog shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated once per created dialog; onPrepareDialog refills the same view each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running loader and discards the
                        // dialog, so no result arrives and the next request creates it afresh.
                        // With no task running, cancel only closes it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Reloads the banner into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Counterpart of onStart. It saves an expandable playlist unless the manager is already
     * saving, cancels the cache sync, unbinds both services, unregisters the three receivers,
     * drops cached views and collapses the refresh action. Manager broadcasts sent while stopped
     * are not received; onRestart reads the manager's status instead.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager reports a save in progress.
        if (playlistExpandable && !Audio556270_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {

            // serviceBinding is cleared along with serviceBound so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are re-found on next use; refreshPlayerUi and the receiver look up the seek
        // bar again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

    }

    /**
     * Asks the manager to SAVE our playlist to the JSON file. The intent carries only the file
     * name, so the playlist goes through setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        // Build the save options
        Intent serviceIntent = new Intent("com.mivorio.dev876742.app999136.Audio556270.PlaylistManager.action.SAVE", null, this, Audio556270_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.FILENAME", "Audio556270_playlist.json");

        Audio556270_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position and playback state on each pause; a configuration change after this
     * sets retainingConfig again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Dialog 2: copies the trackInfo fields into the view, showing each of the artist, album,
     * year, stream and description rows (heading, line and text) only when its text is non-empty,
     * and posting the saved scroll. Dialog 3: starts the loader suited to pendingTrack. Live
     * streams use HtmlMetadataLoader unless the url is the last bad one, assets use
     * AssetMetadataLoader on an opened descriptor, and anything else uses UrlMetadataLoader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filling happens only while info is meant to be showing and after onCreateDialog has
            // inflated the view.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats for album, year, stream info and
                // description, so a tag without a year hides that row completely.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream block is non-empty only for live streams with a real tag, as built in
                // showTrackInfoDialog.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Only a visible description restores the scroll position; without one there is
                // nothing long enough to scroll.
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the refilled view has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied into a final local so the callbacks below refer to this track even if
            // pendingTrack changes later.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams read metadata from the stream's HTML page; if that url already
                // failed, the empty tag is shown without another request.
                if (track.stream.isLive()) {
                    if (isNewHtml(track.url)) {
                        // pendingTrack stays set while the load runs, so onSaveInstanceState can
                        // store it and the fetch can restart after recreation.
                        pendingTrack = track;
                        HtmlMetadataLoader shoutcastTask = new HtmlMetadataLoader(new TrackInfoTask.OnTrackInfoListener() {
                            @Override
                            public void onTrackInfo(AudioItem item, AudioTag tag) {
                                // A stream without usable details is not asked again.
                                if (tag == null || tag == AudioTag.empty()) lastBadHtml = track.url;
                                showTrackInfoDialog(track, tag);
                            }
                        });
                        // Recorded so the progress dialog's cancel and onDestroy can stop it.
                        metadataTask = shoutcastTask;
                        shoutcastTask.item = track;
                        shoutcastTask.execute(new String[]{track.url});
                        return;
                    }
                    // AudioTag.empty() here makes showTrackInfoDialog show the plain title with no
                    // stream block.
                    showTrackInfoDialog(track, AudioTag.empty());
                    return;
                }
                // Non-live tracks get the same listener whichever loader runs.
                pendingTrack = track;
                TrackInfoTask.OnTrackInfoListener listener = new TrackInfoTask.OnTrackInfoListener() {
                    @Override
                    public void onTrackInfo(AudioItem item, AudioTag tag) {
                        showTrackInfoDialog(track, tag);
                    }
                };
                // Assets are read through an AssetFileDescriptor; any other url falls through to
                // the URL loader below.
                if (track.isAsset()) {
                    AssetMetadataLoader assetTask = new AssetMetadataLoader(listener);
                    metadataTask = assetTask;
                    assetTask.item = track;
                    try {
                        String fileName = track.url;
                        String folder = playlist.folder;
                        // For example, folder "audio" and url "a.mp3" give "audio/a.mp3"; a null
                        // or empty folder gives just "a.mp3".
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened, and the catch
                        // below handles that.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the task and pending track are cleared first, so a later
                        // cancel or save finds nothing running.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null tag still opens the info dialog, with only the title
                                    // and the description.
                                    showTrackInfoDialog(track, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Remote files are read from their url by the URL loader.
                UrlMetadataLoader remoteTask = new UrlMetadataLoader(listener);
                metadataTask = remoteTask;
                remoteTask.item = track;
                remoteTask.execute(new String[]{track.url});
                return;
            }
            // With no pending track there is nothing to load, which can happen when the system
            // re-shows the dialog after recreation, so the progress dialog is removed on the next
            // handler turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The request code is the sound-type code from requestRingtonePermission, and a grant applies
     * that type to pendingTrackIndex. Every outcome, grant or denial, clears the pending pair
     * afterwards; codes other than 1 to 3 go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, which occurs when the request is interrupted, counts as a
                // denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * While stopped, the receivers are unregistered, so the manager's results are read back from
     * its status when the activity restarts. EXPANDED runs expandPlaylist again and SAVED reloads
     * with a one-day max age; any other status leaves the playlist as it is. Fixed playlists skip
     * all of this.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio556270_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Sets retainingConfig while a configuration change retains instances; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is read from the live
     * view only while the info dialog shows; otherwise no offset is stored and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is pending, so its presence after recreation means a fetch was
        // interrupted.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        // Keeps a refresh-action start that the menu has not yet shown, so it survives into the
        // recreated menu.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any metadata load and drops the track and service references before the superclass
     * tears down the activity.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Checks the radio items that match the persisted shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                // Any order other than SEQUENTIAL checks the shuffle-on item.
                Playlist.PlaylistOrder order = getShuffleMode();
                if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF is the starting choice, in case the switch matches no case.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, pins the share item as an always-shown action (or removes it),
     * and keeps the refresh item only for expandable playlists. A refresh start that was requested
     * before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem it = menu.findItem(R.id.share);
            if (it != null) {
                it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (it != null) {
                    it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    it.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A pending refresh start is applied now that refreshMenuItem exists.
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            // Nulling the field makes showRefreshAction fall back to the pending flag for a fixed
            // playlist.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle items change the mode but leave handled false, so they are passed to the
     * superclass as well. The repeat items act only when a playlist exists. Refresh saves the list
     * position and expands the playlist again. Share prefers the service's now-playing title and
     * url, then our playlist's current track, and finally the app-name fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

        } else if (id == R.id.refresh) {
            // The list position is saved first so refreshTrackList returns to it once the expanded
            // playlist arrives.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            // Refresh action displayed in the activity
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;

        } else if (id == R.id.share) {
            String text = "";
            // The service's title is used only when it has a track and the title is not the
            // no_track text; the current item's url follows after a space.
            if ((audioService != null) && audioService.hasTrack()) {
                String nowPlaying = audioService.getTrackTitle();
                if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.url;
                }
            } else if (playlist != null) {
                // With no service track, the playlist's current index picks the label; -1 means no
                // current track and leads to the fallback.
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    AudioItem track1 = playlist.getCurrent();
                    text = buildTrackLabel(track1);
                }
            }
            // For example, with nothing playing and no current track, the text is listening_to
            // with the app name resolved from accentColor.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppColors.getName(this, accentColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            return true;
        }
        // Unhandled items, including the two shuffle items, go to the superclass.
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    /**
     * The persisted REPEAT_MODE wins, with default OFF, so mode is null only when getPrefs returns
     * null; the fallbacks are then our playlist, then the service, then OFF. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE with default SEQUENTIAL; the fallback chain
     * is our playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
            order = Playlist.PlaylistOrder.valueOf(modeName);
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.order;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the activity's
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev876742.app999136.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Match up what the service is playing with the new playlist
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureLoaded();
                if (!audioPlaylist.equalsPlaylist(playlist)) {
                    // The service is playing something else, so it is left untouched.
                    if (!audioPlaylist.sameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if it points at the item the service
                    // reports as current in the new playlist. Otherwise the current item is looked up in the
                    // new playlist, first as an item and then by uri. An index of -1 leaves the
                    // new playlist's position unchanged.
                    int index = audioPlaylist.getCurrentIndex();

                    // See if the "currently playing" track is still valid
                    if ((index == -1) ||
                            !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // For example, if the service's index is 3 but the new playlist holds a
                        // different item at 3, the playing item is searched for as an item (say it
                        // is found at 5), then by its url; with no playing item the index becomes
                        // -1.
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1) {
                                // Match on uri instead
                                index = newPlaylist.indexOf(playing.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1, or any index outside the new playlist, leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        // Track found;  force playlist to it
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the persisted repeat and shuffle modes, merge it with the service and
     * redraw the list. LOADED also saves and redraws the player, while EXPANDED hides the refresh
     * action. NOT_LOADED falls back to expanding, and ERROR hides the refresh action only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcasts arrive only between onStart and onStop, while the receiver is
            // registered.
            String action = intent.getAction();
            if ("com.mivorio.dev876742.app999136.Audio556270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service only if it is playing ours
                boolean resume = true;
                // Computed before the playlist field is replaced: resume is true when the service
                // exists and holds no playlist, or one that is sameAs ours, and false when there
                // is no service or it plays something else.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().sameAs(playlist))) {
                    resume = false;
                }

                // Apply our playback settings (from shared prefs) to the loaded playlist
                Playlist.RepeatMode loopMode = getRepeatMode();
                // Read from the preferences so the modes survive a playlist swap.
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();

                // Use newly loaded playlist if it is valid
                Playlist newPlaylist = Audio556270_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist and list untouched.
                if (newPlaylist != null) {
                    // Use the newly loaded playlist
                    playlist = newPlaylist;
                    // The loaded playlist's own modes are overwritten with the persisted ones.
                    playlist.repeatMode = loopMode;
                    playlist.order = playlistOrder;

                    // Match up what we're playing with the new playlist.
                    mergeWithServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Sends a SAVE of the adopted playlist back to the manager.
                    savePlaylist();

                    // resume can only be true with a non-null service, so audioService is safe to
                    // call here.
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The player is redrawn from the merged state, and the blink resumes if the
                    // service is paused on this playlist.
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            // Restart blinking for audio paused state
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev876742.app999136.Audio556270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Try to expand playlist
                expandPlaylist();
            } else if ("com.mivorio.dev876742.app999136.Audio556270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Hand the new playlist to the service only if it is playing ours
                boolean resume = true;
                // Same resume rule as for LOADED, computed before the swap.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().sameAs(playlist))) {
                    resume = false;
                }

                // Apply our playback settings (from shared prefs) to the loaded playlist
                Playlist.RepeatMode loopMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();

                // Use newly expanded playlist if it is valid
                Playlist newPlaylist = Audio556270_PlaylistManager.getCurrentPlaylist();
                // The merge and redraw mirror the LOADED branch, but without a save or a player
                // redraw.
                if (newPlaylist != null) {
                    // Use the newly expanded playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.order = playlistOrder;

                    // Match up what we're playing with the new playlist.
                    mergeWithServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Hidden even when no playlist came back, so the refresh action does not stay
                // busy.
                hideRefreshAction();
            } else if ("com.mivorio.dev876742.app999136.Audio556270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // For the moment, nothing to do
            } else if ("com.mivorio.dev876742.app999136.Audio556270.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other string.
                String status = intent.getStringExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    boolean hideRefresh = false;
                    // Load and save errors leave the refresh action as it is.
                    switch (state) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh = true;
                            break;
                    }
                    if (hideRefresh) {
                        hideRefreshAction();
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show that work is in progress. Before the menu
     * exists, it sets startProgressPending instead, and onCreateOptionsMenu applies that later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapsing needs the menu item; the pending flag is cleared in every case so a later menu
     * build does not start the action again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Acts only when the time view has been found; it stops the blinker and leaves the time
     * visible whatever phase it was in.
     */
    private void stopBlinking() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file existing at the service's
     * local path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Translates AudioService broadcasts into UI updates, but ignores every broadcast unless the
     * service is playing this playlist. STATE_CHANGED switches the buttons, the seek bar and
     * blinking for each state and redraws the list. POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist would otherwise overwrite this screen's player
            // bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev876742.app999136.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.STATE");
                intent.getIntExtra("com.mivorio.dev876742.app999136.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's title and the pause button, and puts the bar
                    // back at 0 before playback begins.
                    case Preparing:
                        // Change the title bar
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // Toggle correct buttons
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Set slider to beginning
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // The seek bar may have been nulled by onStop, so it is looked up again here.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        // Toggle correct buttons
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear "current track" display
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            // Stopping blanks the title unless it already shows no_track.
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole player, which also restarts the one-second
                    // progress poll.
                    case Playing:

                        // Fill in the seekbar
                        refreshPlayerUi();

                        // Toggle correct buttons
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time display;
                    // Preparing, Stopped and Playing all stop it.
                    case Paused:

                        // Toggle correct buttons
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Adjust track highlight
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev876742.app999136.broadcast.POSITION_CHANGED".equals(action)) {

                // Update seek bar
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev876742.app999136.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeCurrent(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev876742.app999136.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Update track title
                String title = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a real text is
                // blanked if the title currently shows something else. For example, if the title
                // shows "Song A" and the service is stopped, a new text "Song B" leaves the title
                // empty.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev876742.app999136.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do
            } else if ("com.mivorio.dev876742.app999136.broadcast.ERROR".equals(action)) {

                // Only a present message replaces the title; the error text stays until a later
                // state or title update.
                String message = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Put the message in the status bar
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles AudioCacheService's per-url records with the files on disk
     * and with the player's state. It returns whether any record changed, so that onPostExecute
     * redraws the list. The activity reference is set by syncCache before execute, and every loop
     * checks isCancelled so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist, services and list this task reads.
         */
        Audio556270 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Two passes over the playlist: with a service, file checks plus play-state correction;
         * without one, file checks only. Items whose url has no loaded record are skipped except
         * for the current-track update.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;

            // Make sure the cache states of all items in the current playlist (visible
            // or not) agree with the AudioCacheService
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                // See if we should try to use the cached files
                boolean useCache = CacheSettings.keepCached();
                // Read once per run; both settings apply to every item in the pass.
                boolean autoDownload = CacheSettings.autoDownload();

                // With a bound audio service, play states are reconciled as well as files.
                if (activity.audioService != null) {

                    // See if the current track is playing
                    boolean playingThisPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playingThisPlaylist is false and
                    // the current-track update below never runs.
                    AudioItem playing = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once; the loop stops early on cancellation.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.url;

                        // Decides below whether a PLAYING or STREAMING record is genuine.
                        boolean isCurrent = item.matches(playing);

                        // Only urls with a loaded record are checked against the files.
                        if (activity.audioCacheService.isLoaded(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            // A kept item loses its keep flag when caching is off or its file is
                            // gone.
                            if (cacheItem.keep) {

                                // Item was set to use its cached file - make sure that it is still valid
                                if (!(useCache && activity.isCachedFilePresent(cacheItem.url))) {

                                    // No cached file to fall back upon.
                                    activity.audioCacheService.setItemFlag(key, false);
                                    // For example, with keepCached off, every kept item is
                                    // unflagged and updated becomes true.
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // Item is cached;  decide whether or not to use cached file
                                if (useCache && activity.isCachedFilePresent(cacheItem.url)) {
                                    // A downloaded, unkept item is flagged to use its file when
                                    // caching is on and the file exists, and otherwise reset to
                                    // NONE; either way the record changed.
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // Queue any items needing to be cached to automatically cache
                            CacheItem.CacheState state = cacheItem.state;
                            // With autoDownload on, queued items that are cacheable and not live
                            // are handed to the download queue.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable()) {
                                    if (!item.stream.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {

                                // Cache service thinks we're playing.  Make sure that it is
                                // correct!
                                if (!playingThisPlaylist || !isCurrent) {
                                    // A record claiming playback for an item that is not the
                                    // service's current item from this playlist is set to STOPPED.
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // Update state of currently playing track
                        if (playingThisPlaylist && isCurrent) {
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other service states leave it
                            // alone.
                            if (activity.audioService.isPlaying()) {

                                // Update by what we're actually doing
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }

                } else {

                    // There is no current audio service.  Make sure every entry in our playlist
                    // reflects the current cache state.
                    int count = activity.playlist.size();
                    // Without a service no play states are touched; only the keep and download
                    // checks from the first pass run.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.url;
                        if (activity.audioCacheService.isLoaded(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            // Same keep check as in the service pass.
                            if (cacheItem.keep) {

                                // Item was set to use its cached file - make sure that it is still valid
                                if (!(useCache && activity.isCachedFilePresent(cacheItem.url))) {

                                    // No cached file to fall back upon.
                                    activity.audioCacheService.setItemFlag(key, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // Item is cached;  decide whether or not to use cached file
                                if (useCache && activity.isCachedFilePresent(cacheItem.url)) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(updated);
        }

        /**
         * Redraws the list only when some record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task (after onStop) skips the redraw.
            if (isCancelled()) return;

            // Update the view if the cache status of any item has changed
            if (updated && (activity.trackRecycler != null)) {
                RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev876742.app999136.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev876742.app999136.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
