package com.mivorio.dev876742.app999136;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The screens' base: it sets the screen's layout through the setContentView() hook, sets up the
 * toolbar and hands its colours to the screen, navigates up to a parent screen, and tells the
 * screen when to load its ad late.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long DELAYED_AD_LOAD_MILLIS = 3000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Finds the parent screen of a screen: the first of its parent class names that is an
     * activity of this app.
     */
    public static class ActivityHelper {

        public boolean isReachable(Activity activity, String flavour) {
            return findParent(activity) != null;
        }

        static ComponentName findParent(Activity activity) {
            if (activity instanceof MivorioActivity) {
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    ComponentName parent = new ComponentName(activity, name);
                    try {
                        activity.getPackageManager().getActivityInfo(parent, 0);
                        return parent;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not a screen of this app; try the next name.
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.hide();
            }
        }
        if (!getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimaryDark));
        }
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is handed on, and -1 lets the screen take its foreground colour
        // from the toolbar theme.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Sets the screen's layout; called by onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * A screen that colours the window itself returns true; otherwise the status bar takes the
     * theme's dark primary colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * The toolbar's colours are known: overrideColor is its background (-1 for none) and primary
     * the colour for its foreground (-1 to take it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int overrideColor, int primary) {
    }

    /**
     * Runs a while after the screen is created, so the ad loads after the screen's own content.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Shows the bar of player controls, where a screen has one.
     */
    void showMiniPlayerBar() {
        View bar = findViewById(R.id.music_controls);
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a row's cache entries, which fit its track's cache state, and its playback entries
     * when its track is the one playing.
     */
    static void addCacheAndPlaybackEntries(ContextMenu menu, int position, AudioItem item, AudioCacheService cacheService, boolean playing) {
        if (item != null && cacheService != null && item.isCacheable()) {
            CacheItem cached = cacheService.getCacheItem(item.url);
            if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cached.keep) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * Finishes the options menu the screen has inflated; hideMenu keeps it from showing.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ActivityHelper.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
