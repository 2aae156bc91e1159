/*
 * Shows an audio playlist built from resource arrays, plays it through a bound AudioService and
 * keeps each track's download state in line through a bound AudioCacheService. The list is either
 * built directly in onCreate or obtained from the playlist manager service, which answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new list for the adapter and the
 * audio service. Playback changes come back through AudioServiceReceiver, which drives the seek
 * bar, time labels, title, play or pause buttons and a blinking time while paused. Row context
 * menus set a track as a ringtone, notification or alarm sound after a write-settings step and a
 * storage-permission step, share it, fetch its details into dialogs 3 then 2, and manage
 * downloads. Shuffle and repeat live in shared preferences and are read back whenever a mode is
 * needed. onStart binds both services and registers the receivers, and onStop releases them all.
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

public class Audio556327 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean optionsEnabled;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static final MivorioActivity.ActivityHelper navigationChecker;
    /**
     * Starts at -1, meaning not yet resolved; onCreate fills it from AppColors.resolve, and both
     * share actions pass it to AppColors.getName for their fallback text.
     */
    int accentColor;
    /**
     * These six strings hold the sections of the info dialog. showTrackInfo fills them,
     * onPrepareDialog(2) shows each section only when its string is non-empty, and
     * onSaveInstanceState stores them so a recreated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata loader started by onPrepareDialog(3), or null. It is cancelled when the
     * progress dialog is cancelled or the activity is destroyed, and cleared as soon as
     * showTrackInfo runs.
     */
    TrackInfoTask loadTask;
    /**
     * Url of the last live stream whose lookup gave no usable tag. onPrepareDialog skips the
     * network lookup for that url and opens the dialog with an empty tag. The loader's listener
     * writes it, and it is saved across recreation under LastBad7Html.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel. onCreate
     * reads it back to choose a zero max age for the playlist load, and onSaveInstanceState reads
     * the dialog's scroll position only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle. It is saved and restored across recreation, and
     * refreshPlaybackUi and the receivers compare it with the no_track string to decide whether a
     * shown title may be replaced.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int primaryColor;
    /**
     * Each of these flags is set true in the constructor; populateItemMenu adds an entry, and
     * onContextItemSelected or onCreateOptionsMenu acts on it, only while its flag is set.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Track whose details are being fetched for the progress dialog. It is saved as a parcelable,
     * so a recreated activity knows a lookup was under way; it is cleared when showTrackInfo runs
     * or when the lookup fails or is cancelled.
     */
    private AudioItem trackInfoItem;
    private Toast toast;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, so it stays set after
     * onStop unbinds; serviceBound tells whether a binding is live.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Set when the cache service connects. The download, enqueue and delete actions call it
     * directly when present and otherwise start the cache service with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list this activity shows. It is built in onCreate from resource arrays or replaced by
     * the list the playlist manager loads or expands; when the bound service already holds a list
     * that sameAs reports equal, the activity adopts that same object.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.loadFromResources. When true the list goes through the playlist manager
     * (load, expand, save), and onRestart and onStop do their playlist work only while it is set.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu. onCreate sets it together with
     * playlistExpandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private PlayerType playerType;
    private boolean retainingInstance;
    private Audio556327.CacheSyncTask cacheTask;
    private CacheBinding cacheSession;
    private int rotationValue;
    /**
     * Asks for track 0 to be played once both a list and a service are present; onServiceConnected
     * and refreshAdapter consume it and reset it to false.
     */
    private boolean pendingAutoPlay;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's text. onSaveInstanceState records it, and a
     * posted scrollTo applies it when the description section is shown.
     */
    int trackInfoScrollY;
    private int swatchColor;
    private int activeColor;
    /**
     * Set while a bindService call is outstanding, so onStart and playTrack do not bind a second
     * time; onStop resets it together with serviceBound.
     */
    private boolean bindingInProgress;
    /**
     * Menu group (1, 2 or 3) and row index of a sound request waiting on a permission dialog or
     * the system settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts the animation, which clears it.
     */
    private boolean refreshAnimating;
    private Blinker blinker;
    /**
     * Phase of the paused-time blink: the next blinker tick shows the label when true and hides it
     * when false, then flips the flag.
     */
    private boolean blinkVisible;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread and may touch views.
     */
    private final Handler handler;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. It is played once the
     * service and the list are both ready, then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressTicker;

    /**
     * Builds the share text for one track. With a title it gives the title, then any of artist,
     * album and genre in parentheses, then the url when hasUrl is true; without a title it gives
     * the url alone. For title Song, artist Ann, genre Rock and url a.mp3 the inner text is Song
     * (Ann, Rock) a.mp3, and the returned value is the listening_to string formatted with that
     * text.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        String artist;
        String album;
        String genre;
        if(item != null) {
            if(item.title != null && item.title.length() > 0) {
                result = item.title;
                artist = item.artist;
                album = item.album;
                genre = item.genre;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // Absent fields are skipped without empty commas: album and genre alone give
                // (Album, Genre), genre alone gives (Genre), and no field at all adds no
                // parentheses.
                if(hasArtist || hasAlbum || hasGenre) {
                    result += " (";
                    if(hasArtist) {
                        result += artist;
                        if(hasAlbum) {
                            result += ", " + album;
                            if(hasGenre) {
                                result += ", " + genre;
                            }
                        } else if(hasGenre) {
                            result += ", " + genre;
                        }
                    } else if(hasAlbum) {
                        result += album;
                        if(hasGenre) {
                            result += ", " + genre;
                        }
                    } else if(hasGenre) {
                        result += genre;
                    }

                    result += ")";
                }

                if(item.hasUrl()) {
                    if(result.length() > 0) {
                        result += " ";
                    }

                    result += item.url;
                }
            } else {
                // A track without a title falls back to its url; with neither, listening_to is
                // formatted with an empty argument.
                if(item.url != null && item.url.length() > 0) {
                    result = item.url;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{result});
    }

    /**
     * Second step of setting a track as a sound. The pending fields are stored first so that the
     * rationale dialog, the permission callback or onActivityResult can resume the same request
     * later with the same group and row.
     */
    private void requestStoragePermissionAndSet(final int menuGroup, int trackIndex) {
        this.pendingRequestCode = menuGroup;
        this.pendingTrackIndex = trackIndex;
        // Without the storage permission it is requested first. The menu group (1, 2 or 3)
        // doubles as the permission request code, and onRequestPermissionsResult maps it back.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true after an earlier denial; the user is then told why
            // storage access is needed before the system prompt appears.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    // BUTTON_POSITIVE requests the permission. Any other answer drops the pending
                    // request.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio556327.this.pendingRequestCode = -1;
                            Audio556327.this.pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio556327.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio556327.this.pendingRequestCode);
                            return;
                        default:
                            Audio556327.this.pendingRequestCode = -1;
                            Audio556327.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio556327.this.pendingRequestCode = -1;
                        Audio556327.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult under this same code, which is
                // why the group number is used as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
            }
        } else {
            // Menu groups 1, 2 and 3 map to the ringtone, notification and alarm types, the only
            // three getRingtoneTypeName accepts.
            switch(menuGroup) {
            case 1:
                this.setAudioAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAudioAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAudioAsType(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            // The request is complete at this point, so the pending pair goes back to -1 and a
            // later callback cannot repeat it.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to read the list saved in Audio556327_playlist.json. The
     * reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter leads to expandPlaylist. Callers pass 86400000,
     * which is one day in milliseconds, or 0 from onCreate while a track info dialog is involved.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.action.LOAD", null, this, Audio556327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.FILENAME", "Audio556327_playlist.json");
        intent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Turns the result of a metadata lookup into dialog 2. loadTask and trackInfoItem are cleared
     * at once, and the dialog work is posted to the handler so it runs on the main thread whatever
     * thread the loader's listener uses.
     */
    void showTrackInfo(final AudioItem item, final AudioTag tag) {
        this.loadTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog so Activity stops managing it; the next
                    // showDialog(3) creates a new one through onCreateDialog.
                    Audio556327.this.removeDialog(3);
                    String shoutcast = "";
                    // The tag is compared by identity with AudioTag.empty(), so only a real loaded
                    // tag of a live stream produces the stream section; a file's tag fills artist,
                    // album and year instead.
                    if(tag != null && tag != AudioTag.empty() && item.stream.isLive()) {
                        String newLine = System.getProperty("line.separator");
                        if(tag.getDescription().length() > 0) {
                            Audio556327.this.trackInfoTitle = item.title + newLine + newLine + tag.getDescription();
                        } else {
                            Audio556327.this.trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline (tag.online != 0 means online), current
                        // and unique listeners, peak listeners, maximum listeners, and bitrate.
                        shoutcast = Audio556327.this.getString(tag.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newLine + Audio556327.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(tag.currentListeners), Integer.valueOf(tag.totalListeners)}) + newLine + Audio556327.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(tag.peakListeners)}) + newLine + Audio556327.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(tag.maxListeners)}) + newLine + Audio556327.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(tag.bitrate)});
                    } else {
                        Audio556327.this.trackInfoTitle = item.title;
                    }

                    Audio556327.this.trackInfoShoutcast = shoutcast;
                    // A null tag leaves artist, album and year empty, which hides those sections
                    // in onPrepareDialog.
                    Audio556327.this.trackInfoArtist = tag != null ? tag.getArtist() : "";
                    Audio556327.this.trackInfoAlbum = tag != null ? tag.getAlbum() : "";
                    Audio556327.this.trackInfoYear = tag != null ? tag.getYear() : "";
                    Audio556327.this.trackInfoDescription = item.description;
                    // The new dialog's text starts at the top.
                    Audio556327.this.trackInfoScrollY = 0;
                    Audio556327.this.showingTrackInfo = true;
                    Audio556327.this.showDialog(2);
                    Audio556327.this.isDifferentFromLastHtml(item.url);
                }
            });
        }

    }

    /**
     * The info dialog's text is shown from its top.
     */
    void prepareTrackInfoText() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The info dialog's text shows on the dialog's own background.
     */
    void clearBackground() {
        if(this.trackInfoView != null) {
            this.trackInfoView.setBackground(null);
        }
    }

    /**
     * The activity's list is reshuffled on every switch to SHUFFLE. The service's list is
     * reshuffled only when matches is false for the activity's list, or when the activity
     * has no list.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.order = order;
            if(order == Playlist.PlaylistOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist pls = null;
        if(this.audioService != null) {
            pls = this.audioService.getPlaylist();
        }

        if(pls != null) {
            pls.order = order;
            if(order == Playlist.PlaylistOrder.SHUFFLE) {
                if(this.playlist != null) {
                    if(!pls.matches(this.playlist)) {
                        pls.shuffle();
                    }
                } else {
                    pls.shuffle();
                }
            }
        }

        this.updateShuffleIcon(order);
        // The order is stored under PLAYLIST_MODE as the enum name. getShuffleMode reads it back,
        // so onClick, the options menu and later list builds all follow the preference rather than
        // any list.
        SharedPreferences pref = this.getAudioPreferences();
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it activeColor; SHUFFLE keeps the current
     * drawable and tints it primaryColor, so the on state shows in the primary color. Nothing
     * happens when the indicator view is absent.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order) {
        ImageButton iv = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        int tint;
        if(iv != null) {
            switch(order) {
            case SEQUENTIAL:
                iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = this.activeColor;
                break;
            case SHUFFLE:
                tint = this.primaryColor;
                break;
            default:
                iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * OFF uses the plain repeat drawable tinted activeColor; ONE_TRACK uses the repeat-one
     * drawable and ALL_TRACKS the plain drawable, both ending with the primaryColor SRC_IN tint
     * set after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView)this.findViewById(R.id.indicator_repeat);
        int tint;
        if(iv != null) {
            switch(repeatMode) {
            case OFF:
                iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = this.activeColor;
                break;
            case ONE_TRACK:
                iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = this.primaryColor;
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
                tint = this.primaryColor;
                break;
            default:
                iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the mode to the service first, then to the activity's list, the icon and the
     * REPEAT_MODE preference. The toast appears only for a non-empty message, so the options-menu
     * calls, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences pref = this.getAudioPreferences();
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and taps outside, where no button is reported.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when isPlaying is true and the service's list is this
     * activity's list; otherwise play is shown. Both buttons are looked up lazily because they
     * come from the controls inflated out of a ViewStub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null url that differs from the last url whose lookup gave no usable tag; a
     * null url gives false.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when the app may not modify system settings. The positive
     * button opens the system screen for this package with request code 50, and onActivityResult
     * checks canWriteSettings again before continuing with the storage step.
     */
    private void requestWriteSettingsAndSet(final int menuGroup, int trackIndex) {
        this.pendingRequestCode = menuGroup;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio556327.this.pendingRequestCode = -1;
                    Audio556327.this.pendingTrackIndex = -1;
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev876742.app999136"));
                    Audio556327.this.startActivityForResult(intent, 50);
                    return;
                default:
                    Audio556327.this.pendingRequestCode = -1;
                    Audio556327.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio556327.this.pendingRequestCode = -1;
                Audio556327.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. If the service's list equalsPlaylist
        // this.playlist, the new list is handed over as it is and only the playback state is
        // copied. If it differs and sameAs is false for the new list, the method returns
        // early and the service keeps its own list untouched.
        if(this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                Playlist.ensureLoaded();
                if(!current.equalsPlaylist(this.playlist)) {
                    if(!current.sameAs(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only when the new list's item at that
                    // index matches getCurrentItem(). Otherwise the playing item is looked up in the new
                    // list, first with indexOf and then by URI, so a reloaded or reordered list
                    // keeps the playing track selected. A result of -1, or an index outside the
                    // new list, leaves the new list's own current index alone.
                    int index = current.getCurrentIndex();
                    // For example, if the service's index is 3 but item 3 of the new list is
                    // another track, and the playing track sits at 5 in the new list, index
                    // becomes 5 and the new list's current index is set to 5.
                    if(index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied whenever the service has a list, including the equalsPlaylist case, so the new
                // list reports the same playing or paused state as the one it replaces.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Reached when the service has no list, or when its list matches by equalsPlaylist or
            // sameAs; retryCount is set to 0 as every other hand-over in this class does.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Null and empty messages show nothing.
     */
    private void showToast(String toastMessage) {
        if(toastMessage != null && toastMessage.length() > 0) {
            if(this.toast == null) {
                // One Toast is reused, so a new message replaces the text of the shown one.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }

    }

    /**
     * Sets primaryColor and activeColor and tints the playback controls. A color of -1 means none
     * was given, and primaryColor comes from the palette of the theme's toolbar_theme attribute;
     * activeColor is then derived from that palette with primaryColor passed in. When the
     * attribute resolves to 0, primaryColor keeps its value and activeColor is a copy of it.
     */
    private void applyToolbarTheme(int color) {
        if(color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.primaryFromPalette(ThemeUtils.loadThemePalette(this, toolbarTheme));
            }
        } else {
            this.primaryColor = color;
        }

        this.activeColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            int[] palette = ThemeUtils.loadThemePalette(this, toolbarTheme);
            this.activeColor = ThemeUtils.secondaryFromPalette(palette, this.primaryColor);
        }

        // Play, pause, prev, next, the title and both time labels use primaryColor; the shuffle
        // and repeat indicators use activeColor until updateShuffleIcon or updateRepeatIcon set
        // their own tint.
        ImageView iv = (ImageView)this.findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(this.primaryColor);
        }

        tv = (TextView)this.findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(this.primaryColor);
        }

        iv = (ImageView)this.findViewById(R.id.prev);
        if(iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.next);
        if(iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)this.findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(this.primaryColor);
        }

    }

    /**
     * Third step of setting a sound, reached once write-settings and storage access are in place.
     * The item, the playlist folder and the type go to SetRingtoneService, whose outcome is
     * broadcast as RINGTONE_SET or ERROR.
     */
    private void setAudioAsType(int trackIndex, int type) {
        // Setting a sound needs external storage, because SetRingtoneService is given the item
        // and the playlist folder.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    // Live streams cannot become sounds. A ringtone also needs a phone radio,
                    // while notification and alarm sounds are allowed on any device.
                    if(item.stream.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if(this.hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev876742.app999136.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev876742.app999136.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        i.putExtra("com.mivorio.dev876742.app999136.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(i);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The total-time label is looked up once and then reused.
     */
    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    static {
        optionsEnabled = true;
        navigationChecker = new MivorioActivity.ActivityHelper();
    }

    /**
     * Fills instance defaults: -1 marks the accent color, pending request, rotation and autoplay
     * track as unset, every menu flag starts enabled, and both colors share one fixed value until
     * applyToolbarTheme runs. The connections, blinker and ticker are created once here, so
     * unbindService receives the same connection object that bindService used, and the ticker can
     * repost itself by reference.
     */
    public Audio556327() {
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.toast = null;
        this.primaryColor = -536870913;
        this.activeColor = -536870913;
        this.serviceBound = false;
        this.bindingInProgress = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotationValue = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is a ServiceBinder whose reference yields the service object itself,
                // so its methods are called directly rather than through intents.
                Audio556327.this.audioService = (AudioService) ((ServiceBinder)service).reference.get();
                Audio556327.this.serviceBound = true;
                Audio556327.this.refreshPlaybackUi();
                // A service that is paused on this activity's list resumes the time blink right
                // after binding.
                if(Audio556327.this.audioService != null && Audio556327.this.isPlayingCurrentPlaylist() && Audio556327.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio556327.this.blinker != null) {
                    Audio556327.this.blinker.start();
                }

                if(Audio556327.this.playlist != null && Audio556327.this.audioService != null) {
                    Playlist pls = Audio556327.this.audioService.getPlaylist();
                    if(pls != null && pls.size() != 0) {
                        // With an equal list, the activity adopts the service's own object so that
                        // both share the current index and player state, and the adapter is
                        // pointed at that object.
                        if(Audio556327.this.playlist.sameAs(pls)) {
                            Audio556327.this.playlist = pls;
                            Audio556327.this.audioService.retryCount = 0;
                            Audio556327.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio556327.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(pls);
                            }
                        }
                    } else {
                        // A service without a list, or with an empty one, receives this activity's
                        // list; autoplay is switched off in both branches.
                        Audio556327.this.audioService.setPlaylist(Audio556327.this.playlist);
                        Audio556327.this.audioService.retryCount = 0;
                        Audio556327.this.audioService.setAutoPlay(false);
                    }

                    // A track from the launching intent takes precedence over pendingAutoPlay;
                    // both are cleared after one use, so a later reconnection does not start
                    // playback again.
                    if(Audio556327.this.autoPlayTrack >= 0) {
                        Audio556327.this.playTrack(Audio556327.this.autoPlayTrack);
                        Audio556327.this.autoPlayTrack = -1;
                        Audio556327.this.pendingAutoPlay = false;
                    } else if(Audio556327.this.pendingAutoPlay) {
                        Audio556327.this.playTrack(0);
                        Audio556327.this.pendingAutoPlay = false;
                    }
                }

                Audio556327.this.updateShuffleIcon(Audio556327.this.getShuffleMode());
                Audio556327.this.updateRepeatIcon(Audio556327.this.getRepeatMode());
                // syncCache runs only when both services are present, so whichever of the two
                // connections completes second starts the actual cache pass.
                Audio556327.this.syncCache();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio556327.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio556327.this.cacheService = (AudioCacheService) ((ServiceBinder)service).reference.get();
                Audio556327.this.cacheBound = true;
                // The cache file is switched before loadIfNeeded, and the sync starts only after
                // both calls.
                Audio556327.this.cacheService.switchFile("audio_cache.dat");
                Audio556327.this.cacheService.loadIfNeeded("Audio556327_cache.dat");
                Audio556327.this.syncCache();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio556327.this.cacheBound = false;
                Audio556327.this.cacheSession = null;
            }
        };
        // Toggles the current time display while playback is paused.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if(Audio556327.this.currentTimeView != null) {
                    if(Audio556327.this.blinkVisible) {
                        Audio556327.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio556327.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio556327.this.blinkVisible = !Audio556327.this.blinkVisible;
                }
            }
        });
        // Runs once a second while the service plays: it copies the position into the seek bar and
        // the current-time label, then reposts itself. It stops reposting once isPlaying is false,
        // and refreshPlaybackUi starts it again when playback resumes.
        this.progressTicker = new Runnable() {
            @Override
            public final void run() {
                if(Audio556327.this.audioService != null && Audio556327.this.seekBar != null) {
                    int currentPos = Audio556327.this.audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if(currentPos != -1) {
                        Audio556327.this.seekBar.setProgress(currentPos);
                        Audio556327.this.setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        Audio556327.this.seekBar.setProgress(currentPos);
                        Audio556327.this.setCurrentTimeText("0:00");
                    }

                    if(Audio556327.this.audioService.isPlaying()) {
                        Audio556327.this.seekBar.postDelayed(Audio556327.this.progressTicker, 1000L);
                    }
                }

            }
        };
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if(index < 0) {
            return;
        }

        this.playTrack(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void populateItemMenu(ContextMenu menu, int menuId) {
        if(this.playlist != null && this.playlist.isValidIndex(menuId)) {
            AudioItem sub = this.playlist.getItem(menuId);
            if(sub != null) {
                menu.setHeaderTitle(sub.title);
                menu.add(6, menuId, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound and share entries but no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.hasPhoneRadio()) {
                menu.add(1, menuId, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, menuId, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, menuId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, menuId, 0, R.string.audio_context_menu_share);
            }

            addCacheAndPlaybackEntries(menu, menuId, sub, this.cacheService, this.isPlayingCurrentPlaylist() && this.playlist.isCurrent(menuId));
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio556327_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            Intent i;
            int index;
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    index = 0;
                    if(this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }

                    i.putExtra("com.mivorio.dev876742.app999136.extra.TRACK_INDEX", index);
                    i.putExtra("com.mivorio.dev876742.app999136.extra.PLAYER_TYPE", 0);
                    this.startService(i);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
            } else if(id == R.id.prev) {
                // When the service plays this list, prev and next go through the service.
                // Otherwise only the activity's own current index moves and the rows are redrawn;
                // no playback starts.
                if(this.isPlayingCurrentPlaylist()) {
                    i = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                    if(listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                    if(listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two orders, reading the current one from the
                // preference.
                if(this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    index = R.string.audio_shuffle_is_on;
                    this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(index));
                } else {
                    index = R.string.audio_shuffle_is_off;
                    this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(index));
                }
            } else if(id == R.id.indicator_repeat) {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode; from ONE_TRACK the next mode is ALL_TRACKS.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                case OFF:
                    index = R.string.repeating_current_song;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(index));
                    break;
                case ALL_TRACKS:
                    index = R.string.repeat_is_off;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(index));
                    break;
                case ONE_TRACK:
                    index = R.string.repeating_all_songs;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(index));
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int subId = item.getItemId();
        if(subId == -1) {
            return super.onContextItemSelected(item);
        } else {
            int menuId = item.getGroupId();
            Intent i;
            switch(menuId) {
            // Groups 1, 2 and 3 set a ringtone, notification or alarm sound. Without
            // write-settings access the settings screen comes first, with it the storage step;
            // both paths end in setAudioAsType.
            case 1:
                if(this.ringtoneMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(1, subId);
                    } else {
                        this.requestWriteSettingsAndSet(1, subId);
                    }
                    return true;
                }
                break;
            case 2:
                if(this.notificationMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(2, subId);
                    } else {
                        this.requestWriteSettingsAndSet(2, subId);
                    }
                    return true;
                }
                break;
            case 3:
                if(this.alarmMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(3, subId);
                    } else {
                        this.requestWriteSettingsAndSet(3, subId);
                    }
                    return true;
                }
                break;
            case 4:
                if(this.shareMenuEnabled) {
                    i = null;
                    AudioItem item1;
                    String share;
                    // Share builds the text with describeItem and falls back to the AppColors name
                    // when that text is empty; without a list or item a toast explains the
                    // failure.
                    if(this.playlist != null) {
                        item1 = this.playlist.getItem(subId);
                        if(item1 != null) {
                            share = this.describeItem(item1);
                            if(share.length() == 0) {
                                share = this.getString(R.string.listening_to, new Object[]{AppColors.getName(this, this.accentColor)});
                            }

                            i = new Intent("android.intent.action.SEND");
                            i.setType("text/plain");
                            i.putExtra("android.intent.extra.TEXT", share);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(i != null) {
                        this.startActivity(i);
                        return true;
                    }
                }
                break;
            // Track info only records the item and opens progress dialog 3, whose onPrepareDialog
            // starts the lookup. The selection counts as handled even when no item exists.
            case 6:
                if(this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(subId);
                    if(item1 != null) {
                        item1.stream.isLive();
                        this.trackInfoItem = item1;
                        this.showDialog(3);
                    }
                }

                return true;
            // Download and play, offered only for cacheable, non-live items. The play intent
            // targets AudioService with the row, player type 0, the playlist id, the playlist
            // manager's action prefix and the title when non-empty; it is wrapped in a
            // PendingIntent and handed to the cache service as its autoplay intent.
            case 11:
                if(this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(subId);
                    if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.stream.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist targetPlaylist = this.playlist;
                        String itemTitle = downloadItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev876742.app999136.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev876742.app999136.extra.TRACK_INDEX", subId);
                        playIntent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYER_TYPE", 0);
                        if(targetPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYLIST_ID", targetPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYLIST_MANAGER_PREFIX", Audio556327_PlaylistManager.getActionPrefix());
                        if(itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev876742.app999136.extra.TITLE", itemTitle);
                        }

                        // A second PendingIntent, with its own request code, carries a load
                        // request for Audio556327_playlist.json inside the play intent.
                        Intent playlistLoadIntent = Audio556327_PlaylistManager.createLoadIntent(this, "Audio556327_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        // Each download gets a fresh request code from IdGenerator.next(). With
                        // FLAG_IMMUTABLE alone, PendingIntent.getService returns an existing PendingIntent when
                        // the request code and the intent match, and extras are not part of that
                        // match. A reused code could therefore hand the cache service an earlier
                        // track's TRACK_INDEX and TITLE.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if(autoplayIntent != null) {
                            if(this.cacheService != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same url, autoplay flag and PendingIntent reach it through a
                                // DOWNLOAD intent built on the application context.
                                this.cacheService.download(downloadItem.url, false, true, autoplayIntent);
                            } else {
                                i = new Intent("com.mivorio.dev876742.app999136.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", downloadItem.url);
                                i.putExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(i);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a download without autoplay, under the same cacheable, non-live condition as
            // group 11.
            case 12:
                if(this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(subId);
                    if(item2 != null && item2.isCacheable() && !item2.stream.isLive()) {
                        if(this.cacheService != null) {
                            this.cacheService.enqueueDownload(item2.url);
                        } else {
                            i = new Intent("com.mivorio.dev876742.app999136.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", item2.url);
                            i.putExtra("com.mivorio.dev876742.app999136.extra.AUTOPLAY", false);
                            this.startService(i);
                        }

                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent route for it.
            case 13:
                if(this.playlist != null && this.cacheService != null) {
                    AudioItem item2 = this.playlist.getItem(subId);
                    if(item2 != null) {
                        this.cacheService.cancelDownload(item2.url);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both start playback of the row.
            case 14:
            case 15:
                this.playTrack(subId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Pause and stop (16 and 17) act only when the row is the current track of the list
            // the service plays; autoplay is switched off first.
            case 16:
                if(this.audioService != null && this.playlist != null) {
                    if(this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(subId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                        return true;
                    }
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null) {
                    if(this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(subId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                        return true;
                    }
                }
                break;
            // Restart from the beginning. For the service's current track the player seeks to 0
            // and the cached progress is reset; for any other row only the cached progress is
            // reset, which needs a bound cache service. The rows are redrawn after either reset.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean positionReset = false;
                    if(this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(subId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUrl(subId), 0);
                        }

                        positionReset = true;
                    } else if(this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUrl(subId), 0);
                        positionReset = true;
                    }

                    if(positionReset) {
                        RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                        if(listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through a bound cache service or through a DELETE
            // intent.
            case 19:
                if(this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(subId);
                    if(item3 != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item3.url);
                        } else {
                            i = new Intent("com.mivorio.dev876742.app999136.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", item3.url);
                            this.startService(i);
                        }

                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            // Groups 1 to 19 whose condition did not hold break out of the switch and still report
            // the selection as handled.
            return true;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio556327_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of an id assigned by the
            // stub.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            // An inflate that yields no view hides the stub.
            if(inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.accentColor == -1) {
            this.accentColor = AppColors.resolve(this);
        }

        boolean gettingTrackInfo = false;
        // Keys match those written by onSaveInstanceState.
        if(bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved lookup item means the progress dialog was up when the activity was
            // recreated.
            gettingTrackInfo = this.trackInfoItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // When the playlist manager is neither loading nor expanding, loadFromResources decides
        // the source. An expandable list is loaded from the saved file with a one-day max age, or
        // 0 while a track info dialog is shown or its lookup is pending. A list that is not
        // expandable is built here from the resource arrays and shown at once.
        if(!Audio556327_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.loadFromResources(this, R.array.Audio556327_track_types, R.array.Audio556327_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 86400000L;
                if(this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.Expander builder = new Playlist.Expander(this);
                builder.playlistId = "Audio556327/playlist_999136_876742_556327";
                Playlist.Expander tracksBuilder = builder.withResources(this, R.array.Audio556327_track_files, R.array.Audio556327_track_titles, R.array.Audio556327_track_descriptions, R.array.Audio556327_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Order and repeat mode come from the preferences, so a list built here starts in
                // the modes last chosen.
                tracksBuilder.order = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClass = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start still computes the flags, and a restored
            // activity already has them from the bundle. The list itself arrives later through the
            // manager's broadcast.
            if(bundle == null) {
                this.playlistExpandable = Playlist.loadFromResources(this, R.array.Audio556327_track_types, R.array.Audio556327_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio556327_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // While this screen is in front, the volume keys change media volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.rotationValue = display.getRotation();
        }

        // Colors come from the theme for now and are replaced once onToolbarSwatchReady supplies a
        // toolbar color.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Audio556327.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio556327.this.showingTrackInfo = false;
                }
            }).create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops a running loader, forgets the item and removes
            // the dialog; without a loader nothing else happens.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(Audio556327.this.loadTask != null) {
                        Audio556327.this.loadTask.cancel(true);
                        Audio556327.this.loadTask = null;
                        Audio556327.this.trackInfoItem = null;
                        Audio556327.this.removeDialog(3);
                    }

                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenu;
        if(this.shareActionEnabled) {
            shareMenu = menu.findItem(R.id.share);
            if(shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if(this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
        case R.id.refresh:
            handled = true;
            // Scroll position and playback state are saved before the list is expanded again.
            this.savePlaybackState();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            break;
        case R.id.stop:
            handled = true;
            if(this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
            break;
        case R.id.goto_current_track:
            handled = true;
            // This entry answers with the no_current_track toast in every case.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_on:
            handled = false;
            this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            handled = false;
            this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            handled = false;
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            handled = false;
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            handled = false;
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        // Share text comes from the service's track when it has one: listening_to with the title
        // unless it is empty or the no_track text, then the current item's url when hasUrl is
        // true. Without a service track it describes the list's current item, and an empty result
        // falls back to listening_to with the AppColors name.
        case R.id.share:
            handled = true;
            String curTitle = "";
            if(this.audioService != null && this.audioService.hasTrack()) {
                String nowPlaying = this.audioService.getTrackTitle();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    curTitle = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if(currentItem != null && currentItem.hasUrl()) {
                    if(curTitle.length() > 0) {
                        curTitle = curTitle + " ";
                    }

                    curTitle = curTitle + currentItem.url;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                curTitle = this.describeItem(this.playlist.getCurrent());
            }

            if(curTitle.length() == 0) {
                curTitle = this.getString(R.string.listening_to, new Object[]{AppColors.getName(this, this.accentColor)});
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", curTitle);
            this.startActivity(shareIntent);
            break;
        default:
            handled = false;
        }

        boolean result;
        if(handled) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View heading;
        View line;
        if(id == 2) {
            // Each section has a heading, a divider line and a text. All three are shown when the
            // value is non-empty and set to GONE otherwise, so absent details leave no gap; a
            // missing title shows track_has_no_title.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    tv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null) {
                            // The scroll is applied in a posted runnable, after the new text is
                            // laid out, so the saved offset can be reached.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio556327.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Chooses a loader by item kind: live streams use HtmlMetadataLoader, assets
            // AssetMetadataLoader, and other items UrlMetadataLoader. Each is stored in loadTask
            // so a cancel can stop it.
            final AudioItem item = this.trackInfoItem;
            if(item != null) {
                if(item.stream.isLive()) {
                    if(this.isDifferentFromLastHtml(item.url)) {
                        this.trackInfoItem = item;
                        TrackInfoTask.OnTrackInfoListener tagListener = new TrackInfoTask.OnTrackInfoListener() {
                            @Override
                            public void onTrackInfo(AudioItem audioItem, AudioTag tag) {
                                // A stream without usable details is not asked again.
                                if(tag == null || tag == AudioTag.empty()) Audio556327.this.lastBadHtml = item.url;
                                Audio556327.this.showTrackInfo(item, tag);
                            }
                        };
                        HtmlMetadataLoader tagLoader = new HtmlMetadataLoader(tagListener);
                        this.loadTask = tagLoader;
                        tagLoader.execute(new String[]{item.url});
                    } else {
                        // A stream already known to give no details opens the dialog at once with
                        // the empty tag.
                        this.showTrackInfo(item, AudioTag.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoTask.OnTrackInfoListener metadataListener = new TrackInfoTask.OnTrackInfoListener() {
                        @Override
                        public void onTrackInfo(AudioItem audioItem, AudioTag tag) {
                            Audio556327.this.showTrackInfo(item, tag);
                        }
                    };
                    if(item.isAsset()) {
                        AssetMetadataLoader assetLoader = new AssetMetadataLoader(metadataListener);
                        this.loadTask = assetLoader;

                        try {
                            String fileName = item.url;
                            String folder = this.playlist.folder;
                            String dataSource;
                            // An asset path is prefixed with the playlist folder when there is
                            // one. For example, folder "music" and url "a.mp3" open "music/a.mp3".
                            // This branch requires this.playlist to be non-null.
                            if(folder != null && !"".equals(folder)) {
                                dataSource = folder + "/" + fileName;
                            } else {
                                dataSource = fileName;
                            }

                            // openFd throws an IOException for an asset that cannot be opened as a
                            // descriptor, for example one stored compressed; the dialog then opens
                            // with an empty tag.
                            assetLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(dataSource)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.loadTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio556327.this.showTrackInfo(item, AudioTag.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataLoader urlLoader = new UrlMetadataLoader(metadataListener);
                        this.loadTask = urlLoader;
                        urlLoader.execute(new String[]{item.url});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio556327.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        MenuItem submenuItem1;
        if(submenuItem != null) {
            submenu = submenuItem.getSubMenu();
            if(submenu != null) {
                submenuItem1 = submenu.findItem(this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(submenuItem1 != null) {
                    submenuItem1.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if(submenuItem != null) {
            submenu = submenuItem.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int check = R.id.repeat_mode_off;
                switch(repeatMode) {
                case OFF:
                    check = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    check = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    check = R.id.repeat_mode_single;
                    break;
                default:
                    check = R.id.repeat_mode_off;
                }

                submenuItem1 = submenu.findItem(check);
                if(submenuItem1 != null) {
                    submenuItem1.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            // An empty grantResults array counts as a denial. Request codes 1, 2 and 3 set the
            // ringtone, notification and alarm types.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAudioAsType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAudioAsType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAudioAsType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio556327_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            Intent startIntent = new Intent("com.mivorio.dev876742.app999136.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev876742.app999136.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if(this.serviceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev876742.app999136.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev876742.app999136.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev876742.app999136.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev876742.app999136.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev876742.app999136.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if(this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.serviceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev876742.app999136.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev876742.app999136.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.playlistReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio556327_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.serviceReceiver);
            this.serviceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int primaryColor) {
        if(swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The text is remembered in statusText even when the view is missing, so it survives
     * recreation.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Asks the playlist manager to build the full list from the resource arrays. The descriptor
     * with id, order, repeat mode and owner class goes into the manager's static slot before the
     * service starts, the manager saves to the JSON file after expanding, and the answer comes as
     * PLAYLIST_EXPANDED or ERROR; the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio556327_PlaylistManager.class);
        Playlist.Expander playlistExpander = new Playlist.Expander(this);
        playlistExpander.playlistId = "Audio556327/playlist_999136_876742_556327";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.order = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClass = this.getClass().getName();
        Audio556327_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556327_track_files);
        intent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556327_track_titles);
        intent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556327_track_descriptions);
        intent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556327_track_types);
        intent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.FILENAME", "Audio556327_playlist.json");
        intent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on first use, and scrolls to the row
     * saved under listIndex. It then serves a pending autoplay when a service and a list exist.
     */
    private void refreshAdapter() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio556327));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
            if(pref != null) {
                int topIndex = pref.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(topIndex);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist;
                if(this.autoPlayTrack >= 0) {
                    isCurrentPlaylist = this.playlist.sameAs(this.audioService.getPlaylist());
                    // Playback starts only when the service is stopped, or paused on another list;
                    // a playing service, or one paused on this list, is left alone. For
                    // autoPlayTrack 4 and a stopped service, track 4 plays, and either way
                    // autoPlayTrack returns to -1.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With no autoplay request there is nothing more to do.
                    if(!this.pendingAutoPlay) {
                        return;
                    }

                    isCurrentPlaylist = this.playlist.sameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                        this.playTrack(0);
                    }
                }

                this.pendingAutoPlay = false;
            }

        }
    }

    /**
     * Shuffle and repeat are kept in this named file, apart from the activity's own getPreferences
     * file that holds list position and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev876742.app999136.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the mode stored under REPEAT_MODE, with OFF when nothing is stored. The list's or
     * service's mode is used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences pref = this.getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if(pref != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", defaultMode));
        }

        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.repeatMode;
            }

            if(this.audioService != null) {
                return this.audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup for the order under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        SharedPreferences pref = this.getAudioPreferences();
        Playlist.PlaylistOrder mode = null;
        if(pref != null) {
            String defaultOrder = Playlist.PlaylistOrder.SEQUENTIAL.name();
            mode = Playlist.PlaylistOrder.valueOf(pref.getString("PLAYLIST_MODE", defaultOrder));
        }

        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.order;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return mode;
    }

    private void savePlaybackState() {
        if(this.layoutManager != null) {
            // With no row fully visible, the position is stored as 0.
            // refreshAdapter restores it from the same activity preferences under "listIndex".
            int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }

            SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
            if(pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if(edit != null) {
                    edit.putInt("listIndex", topIndex);
                    // Player state and current track are written only when a list exists.
                    if(this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }

    }

    /**
     * True when a service is bound and its list sameAs this activity's list. It does not check
     * whether audio is actually playing; callers combine it with isPlaying or getState.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if(this.audioService != null && this.playlist != null) {
            Playlist activePlaylist = this.audioService.getPlaylist();
            if(this.playlist.sameAs(activePlaylist)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Below VERSION_CODES.M there is no runtime grant for modifying system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * phone is the TELEPHONY_SERVICE name; PHONE_TYPE_NONE marks a device without a cellular
     * radio, where a ringtone is not offered.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tmgr = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager is treated as having a phone radio.
        return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view while the playlist manager works.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            // The menu item is not there yet; start once the options menu is created.
            this.refreshAnimating = true;
        }

    }

    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshAnimating = false;
    }

    /**
     * Brings the seek bar, time labels, title and play or pause buttons in line with the service.
     * The bar is enabled only when the service plays this list; otherwise everything resets to
     * 0:00 and no_track, the blink stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                String curPos = "";
                String totalTime = "";
                if(this.audioService.hasTrack()) {
                    // The bar's range is the track duration, so its progress is a position in the
                    // unit the service reports.
                    this.seekBar.setMax(this.audioService.getDuration());
                    String nowPlaying = "";
                    // The service's title replaces the shown text only when the title view was not
                    // looked up yet, nothing was shown, or no_track was shown, so text from a
                    // NOW_PLAYING_TEXT_CHANGED broadcast is kept.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.audioService.getTrackTitle();
                        this.setTrackTitle(nowPlaying);
                    }

                    int millis = this.audioService.getPosition();
                    if(millis != -1) {
                        this.seekBar.setProgress(millis);
                        curPos = TimeFormatter.format(millis);
                    } else {
                        this.seekBar.setProgress(0);
                        curPos = "0:00";
                    }

                    this.setCurrentTimeText(curPos);
                    millis = this.audioService.getDuration();
                    if(millis != -1) {
                        totalTime = TimeFormatter.format(millis);
                    } else {
                        totalTime = "0:00";
                    }

                    this.setTotalTimeText(totalTime);
                    // The ticker is started only while playing and stops reposting by itself once
                    // playback ends.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressTicker, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by the ticker or broadcasts also
                        // calls this method, with fromUser false. The label follows a drag even
                        // when the service plays another list.
                        if(fromUser) {
                            if(Audio556327.this.audioService != null) {
                                if(Audio556327.this.isPlayingCurrentPlaylist()) {
                                    Audio556327.this.audioService.seekTo(progress);
                                }

                                Audio556327.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                String currentTime = "0:00";
                String totalTimeText = "0:00";
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText(currentTime);
                this.setTotalTimeText(totalTimeText);
                currentTime = this.getString(R.string.no_track);
                this.setTrackTitle(currentTime);
                this.stopBlinking();
                RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Puts this.playlist into the manager's static slot and asks for it to be written to the JSON
     * file; the PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.action.SAVE", null, this, Audio556327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.FILENAME", "Audio556327_playlist.json");
        Audio556327_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Leaves the time label visible whatever phase the blink stopped in.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Runs the cache sync once both services are bound.
     */
    private void syncCache() {
        if(this.audioService != null && this.cacheService != null) {
            this.cacheTask = new CacheSyncTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    /**
     * The current-time label is looked up once and then reused.
     */
    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Makes trackIndex current in this list and, when the adapter has an item there and a service
     * exists, hands the list to the service and sends its play action for that index. Without a
     * service only the list's current index changes.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItemAt(trackIndex);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("com.mivorio.dev876742.app999136.extra.TRACK_INDEX", trackIndex);
            this.startService(i);
            // The title view reference is dropped so the next refresh looks it up again.
            this.trackTitleView = null;
            // startService comes first, so the service keeps running after the activity unbinds.
            // bindingInProgress stops onStart from binding a second time.
            if(!this.serviceBound) {
                this.bindingInProgress = true;
                this.bindService(i, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }

        }
    }

    /**
     * Returns audio_event; the callers discard the value.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
        int res = -1;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            res = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            res = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            res = R.string.alarm_sound;
            break;
        default:
            // Only these three types are valid. Menu group 3 must be mapped to TYPE_ALARM before
            // it reaches this method.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(res);
    }

    /**
     * Background pass that reconciles the cache entries of each track with the files on disk and
     * with the service's playback. activity must be set before execute. The result is a Boolean
     * telling onPostExecute whether any entry changed and the rows need redrawing; both loops stop
     * early once the task is cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio556327 activity;

        @Override
        final protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if(activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.keepCached();
                boolean autoDownload = CacheSettings.autoDownload();
                int trackIndex;
                if(activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrentPlaylist is false, and each
                    // later branch that uses isCurrentTrack also requires isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for(trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if(track != null) {
                            String uri = track.url;
                            boolean isCurrentTrack = track.matches(currentItem);
                            boolean exists;
                            if(activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A kept entry whose file is gone, or any kept entry while caching
                                // is disabled, loses its keep flag.
                                if(cacheItem.keep) {
                                    // exists is false when caching is disabled, when the entry has
                                    // no url, or when no file is at getLocalPath(url).
                                    // With caching disabled, every downloaded entry gets
                                    // setItemFlag(uri, false).
                                    exists = cachingEnabled && activity.cacheService != null && cacheItem.url != null && cacheItem.url.length() > 0 && (new File(activity.cacheService.getLocalPath(cacheItem.url))).exists();
                                    if(!exists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = cachingEnabled && activity.cacheService != null && cacheItem.url != null && cacheItem.url.length() > 0 && (new File(activity.cacheService.getLocalPath(cacheItem.url))).exists();
                                    if(exists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are handed to the cache service again when
                                // automatic download is on, but only for cacheable, non-live
                                // tracks.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isCacheable() && !track.stream.isLive()) {
                                        activity.cacheService.enqueueDownload(track.url);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves it as it
                            // is.
                            if(isCurrentPlaylist && isCurrentTrack) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, with the same rules as above.
                    int trackCount = activity.playlist.size();

                    for(trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if(track != null) {
                            String uri = track.url;
                            if(activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if(cacheItem.keep) {
                                    boolean exists = cachingEnabled && activity.cacheService != null && cacheItem.url != null && cacheItem.url.length() > 0 && (new File(activity.cacheService.getLocalPath(cacheItem.url))).exists();
                                    if(!exists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cachingEnabled && activity.cacheService != null && cacheItem.url != null && cacheItem.url.length() > 0 && (new File(activity.cacheService.getLocalPath(cacheItem.url))).exists();
                                    if(exists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService unusedCacheService = activity.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        final protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if(!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        final protected void onCancelled() {

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's local broadcasts. LOADED and EXPANDED both adopt the
     * manager's list with the stored repeat and shuffle modes, pass it to applyPlaylistToService
     * and refresh the adapter and icons; LOADED also saves the list back and restarts the blink
     * for a paused service. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before this.playlist is replaced: true when the service
                // has no list or plays the old list, and then the service also receives the new
                // list after the adapter is refreshed.
                boolean updateService = false;
                if(Audio556327.this.audioService != null) {
                    if(Audio556327.this.audioService.getPlaylist() == null || Audio556327.this.audioService.getPlaylist().sameAs(Audio556327.this.playlist)) {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio556327.this.getRepeatMode();
                Playlist.PlaylistOrder order = Audio556327.this.getShuffleMode();
                Playlist loaded = Audio556327_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Audio556327.this.playlist = loaded;
                    Audio556327.this.playlist.repeatMode = repeatMode;
                    Audio556327.this.playlist.order = order;
                    Audio556327.this.applyPlaylistToService(Audio556327.this.playlist);
                    Audio556327.this.refreshAdapter();
                    Audio556327.this.updateShuffleIcon(Audio556327.this.getShuffleMode());
                    Audio556327.this.updateRepeatIcon(Audio556327.this.getRepeatMode());
                    Audio556327.this.savePlaylist();
                    if(updateService) {
                        Audio556327.this.audioService.setPlaylist(Audio556327.this.playlist);
                        Audio556327.this.audioService.retryCount = 0;
                    }

                    Audio556327.this.refreshPlaybackUi();
                    if(Audio556327.this.audioService != null && Audio556327.this.isPlayingCurrentPlaylist() && Audio556327.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio556327.this.blinker != null) {
                        Audio556327.this.blinker.start();
                    }
                }
            } else if("com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio556327.this.expandPlaylist();
            } else if("com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if(Audio556327.this.audioService != null) {
                    if(Audio556327.this.audioService.getPlaylist() == null || Audio556327.this.audioService.getPlaylist().sameAs(Audio556327.this.playlist)) {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio556327.this.getRepeatMode();
                Playlist.PlaylistOrder order = Audio556327.this.getShuffleMode();
                Playlist expanded = Audio556327_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Audio556327.this.playlist = expanded;
                    Audio556327.this.playlist.repeatMode = repeatMode;
                    Audio556327.this.playlist.order = order;
                    Audio556327.this.applyPlaylistToService(Audio556327.this.playlist);
                    Audio556327.this.refreshAdapter();
                    Audio556327.this.updateShuffleIcon(Audio556327.this.getShuffleMode());
                    Audio556327.this.updateRepeatIcon(Audio556327.this.getRepeatMode());
                    if(updateService) {
                        Audio556327.this.audioService.setPlaylist(Audio556327.this.playlist);
                        Audio556327.this.audioService.retryCount = 0;
                    }
                }

                // The animation stops even when the manager had no list to give.
                Audio556327.this.stopRefreshAnimation();
            } else if(!"com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev876742.app999136.Audio556327.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev876742.app999136.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only ERROR_EXPANDING needs action, stopping the animation started by
                    // expandPlaylist; save and load errors are ignored.
                    switch(status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Audio556327.this.stopRefreshAnimation();
                    default:
                        return;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev876742.app999136.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.mivorio.dev876742.app999136.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Updates the controls from the audio service's local broadcasts. Everything is ignored unless
     * the service plays this activity's list, so broadcasts about another list leave this screen
     * unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio556327.this.isPlayingCurrentPlaylist()) {
                if("com.mivorio.dev876742.app999136.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev876742.app999136.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                    default:
                        break;
                    // Preparing shows the new title and the pause button and zeros the time;
                    // Playing refreshes everything and restarts the ticker; Paused starts the
                    // blink; Stopped zeros the time and clears a real title. The rows are redrawn
                    // after every state.
                    case Preparing:
                        if(Audio556327.this.audioService != null) {
                            Audio556327.this.setTrackTitle(Audio556327.this.audioService.getTrackTitle());
                        }

                        Audio556327.this.updatePlayPauseButtons(true);
                        Audio556327.this.stopBlinking();
                        if(Audio556327.this.seekBar != null) {
                            Audio556327.this.seekBar.setProgress(0);
                        }

                        Audio556327.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        Audio556327.this.refreshPlaybackUi();
                        Audio556327.this.updatePlayPauseButtons(true);
                        Audio556327.this.stopBlinking();
                        break;
                    case Paused:
                        Audio556327.this.updatePlayPauseButtons(false);
                        if(Audio556327.this.blinker != null) {
                            Audio556327.this.blinker.start();
                        }
                        break;
                    case Stopped:
                        if(Audio556327.this.seekBar == null) {
                            Audio556327.this.seekBar = (SeekBar)Audio556327.this.findViewById(R.id.seekbar);
                        }

                        if(Audio556327.this.seekBar != null) {
                            Audio556327.this.seekBar.setProgress(0);
                        }

                        Audio556327.this.setCurrentTimeText("0:00");
                        Audio556327.this.updatePlayPauseButtons(false);
                        Audio556327.this.stopBlinking();
                        if(Audio556327.this.statusText != null && !Audio556327.this.statusText.equals(Audio556327.this.getString(R.string.no_track))) {
                            Audio556327.this.setTrackTitle("");
                        }
                    }

                    RecyclerView.Adapter listAdapter = Audio556327.this.recyclerView.getAdapter();
                    if(listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev876742.app999136.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio556327.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev876742.app999136.extra.SEEK_POSITION", 0);
                        Audio556327.this.seekBar.setProgress(position);
                        Audio556327.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else {
                    String text;
                    if("com.mivorio.dev876742.app999136.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        text = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.NOW_PLAYING_TEXT");
                        // An empty text shows no_track. A non-empty text while stopped is blanked
                        // when a real title is shown, matching the Stopped state handling.
                        if(text == null || text.length() == 0) {
                            text = Audio556327.this.getString(R.string.no_track);
                        } else if(Audio556327.this.audioService != null && Audio556327.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio556327.this.statusText != null && !Audio556327.this.statusText.equals(Audio556327.this.getString(R.string.no_track))) {
                            text = "";
                        }

                        Audio556327.this.setTrackTitle(text);
                    } else if(!"com.mivorio.dev876742.app999136.broadcast.TRACK_CHANGED".equals(action)) {
                        if("com.mivorio.dev876742.app999136.broadcast.ERROR".equals(action)) {
                            text = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.ERROR_MESSAGE");
                            if(text != null) {
                                Audio556327.this.setTrackTitle(text);
                            }
                        }
                    }
                }

            }
        }
    }
}
