/*
 * Base for screen tests: each test starts one screen from a launcher intent against a local
 * TrackServer and a Host that runs the app's services, and tears all three down afterwards.
 * Subclasses pick the screen through screenType. Each interaction helper performs one UI action
 * and then calls host.run, so service work the action set off is finished before the test looks at
 * the screen. The fields are shared by the helpers and are reassigned whenever a screen is started
 * again.
 */
package com.mivorio.dev876742.app999136;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen started from its launcher entry, with its services run by the host and its remote
 * tracks served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    TrackServer server;
    Host host;
    /**
     * Replaced on every start, so tearDown and launchPlaying always stop the latest screen.
     */
    ActivityController<? extends Activity> controller;
    Activity screen;
    AudioService service;

    @Before
    public void setUp() throws Exception {
        // The device's part: each track lasts two seconds and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Async tasks run on the calling thread, so their results are in place when the call that
        // started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new TrackServer();
        host = new Host(server);
        service = host.service(AudioService.class);
        start(screenType());
    }

    abstract Class<? extends Activity> screenType();

    @After
    public void tearDown() throws Exception {
        // The screen goes through its closing lifecycle first, then the host, then the server: the
        // reverse of setUp.
        controller.pause().stop().destroy();
        host.close();
        server.close();
    }

    void start(Class<? extends Activity> type) throws Exception {
        // -1 leaves the AutoPlayTrack extra out of the intent.
        start(type, -1);
    }

    /**
     * The screen launched again, asked by its launch intent to play a track.
     */
    void launchPlaying(int track) throws Exception {
        // The old screen is destroyed before the new one is built, so only one instance is live at
        // a time.
        controller.pause().stop().destroy();
        start(screenType(), track);
    }

    private void start(Class<? extends Activity> type, int autoPlayTrack) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), type);
        // Only an index of 0 or more is sent; any negative value launches without autoplay.
        if (autoPlayTrack >= 0) {
            launch.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        // setup drives the activity through create, start and resume; host.run then lets the
        // services it reached finish their work.
        controller = Robolectric.buildActivity(type, launch).setup();
        screen = controller.get();
        host.run();
    }

    /**
     * The screen refreshed with a second remote tone ahead of the first, at row 3.
     */
    void refreshWithTwoRemoteTones() throws Exception {
        // The new entry is put before the header text, so the served playlist lists the other tone
        // ahead of the remote tone.
        server.m3u = "#EXTINF:2,Other tone\nother.ogg\n" + TrackServer.M3U;
        select(R.id.refresh);
    }

    View view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void click(int id) throws Exception {
        view(id).performClick();
        host.run();
    }

    /**
     * The row's view, scrolled into the list.
     */
    View row(int index) throws Exception {
        // Scrolling first makes the list bind a holder for the row; for a row never laid out,
        // findViewHolderForAdapterPosition would return null.
        list().scrollToPosition(index);
        host.run();
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    void tapRow(int index) throws Exception {
        row(index).performClick();
        host.run();
    }

    MenuItem menuItem(int id) {
        return ((Toolbar) view(R.id.action_bar)).getMenu().findItem(id);
    }

    void select(int id) throws Exception {
        screen.onOptionsItemSelected(menuItem(id));
        host.run();
    }

    /**
     * The row's context menu, as a long press builds it.
     */
    ContextMenuBuilder contextMenu(int row) throws Exception {
        // The row fills the builder through its own createContextMenu, the same call a long press
        // leads to.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(row).createContextMenu(menu);
        return menu;
    }

    static List<String> titles(ContextMenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); ++i) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    void choose(int row, String title) throws Exception {
        ContextMenuBuilder menu = contextMenu(row);
        // The item is found by its title; a title not in the menu gives index -1, and getItem then
        // fails.
        screen.onContextItemSelected(menu.getItem(titles(menu).indexOf(title)));
        host.run();
    }

    /**
     * The text of a view of the dialog on screen.
     */
    static String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A view that is not visible reads as "", so tests can assert "" for fields the dialog
        // hides.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
