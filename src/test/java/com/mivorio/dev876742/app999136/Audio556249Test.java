/*
 * Robolectric tests of the Audio556249 screen itself, through ScreenTest's helpers: the list it
 * opens with, the playback buttons and seek bar as seen through the bound service, and the options
 * menu. Each test taps or clicks, then checks the service's state and the controls' text and
 * visibility. The shuffle and repeat test destroys the screen and starts it again to show that the
 * modes outlive the activity.
 */
package com.mivorio.dev876742.app999136;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio556249 screen: opening, playback controls and the options menu.
 */
public class Audio556249Test extends ScreenTest {

    @Override
    Class<? extends Activity> screenType() {
        return Audio556249.class;
    }

    @Test
    public void opensWithItsTitleTracksAndControls() {
        // The screen opens with five rows: row 3 is a remote tone and row 4 a live stream. Nothing
        // plays yet, one ad view is present, and the playlist is already saved.
        assertEquals("Tones", screen.getTitle().toString());
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        assertEquals(5, adapter.getItemCount());
        assertEquals("Remote tone", ((AudioItem) adapter.getItemAt(3)).title);
        assertTrue(((AudioItem) adapter.getItemAt(4)).stream.isLive());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(1, ((LinearLayout) view(R.id.contentAdLayout)).getChildCount());
        assertEquals(PlaylistStatus.SAVED, Audio556249_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowIt() throws Exception {
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Tone 550 Hz", service.getCurrentItem().title);
        assertEquals("Tone 550 Hz", text(R.id.track_title));
        // The 550 Hz track is about two seconds long, shown as minutes and seconds.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    @Test
    public void pauseAndPlayButtons() throws Exception {
        tapRow(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tone 440 Hz", service.getCurrentItem().title);
    }

    @Test
    public void aTappedRowPlaysItsOwnTrackWhileAnotherIsPaused() throws Exception {
        tapRow(0);
        // Idling 1200 ms moves the position past one second, so tapping the paused row resumes it
        // instead of restarting it.
        idleFor(1200);
        click(R.id.pause);
        tapRow(0);
        assertTrue(service.isPlaying() && service.getPosition() >= 1000);
        click(R.id.pause);
        // A paused track does not stop a tap on another row from playing that row's track.
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Tone 550 Hz", service.getCurrentItem().title);
    }

    @Test
    public void launchPlaysItsTrackWhenNothingPlays() throws Exception {
        launchPlaying(2);
        assertTrue(service.isPlaying());
        assertEquals("Tone 660 Hz", service.getCurrentItem().title);
    }

    @Test
    public void nextAndPreviousButtons() throws Exception {
        tapRow(0);
        click(R.id.next);
        assertEquals("Tone 550 Hz", service.getCurrentItem().title);
        // From row 0, next goes to row 1; two previous steps go back to row 0 and then wrap round
        // to the last row, the live stream "Tone radio".
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone radio", service.getCurrentItem().title);
    }

    @Test
    public void stopFromTheOptionsMenu() throws Exception {
        tapRow(0);
        select(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tapRow(0);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Acts as a user drag to 1500 ms; the position lands between 1500 and 1600, and the
        // current time shows whole seconds, so 1500 ms reads "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertTrue(service.getPosition() >= 1500 && service.getPosition() < 1600);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // The second click on repeat is the one that reaches repeating all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // The screen is destroyed and started again, and the modes show up on the service once a
        // track plays.
        controller.pause().stop().destroy();

        start(Audio556249.class);
        tapRow(2);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void refreshExpandsTheListUnderASpinner() throws Exception {
        MenuItem refresh = menuItem(R.id.refresh);
        // While the refresh runs, the menu item's action view stays expanded as a spinner, and it
        // collapses once host has finished the reload.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio556249_PlaylistManager.readStatus(screen));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        tapRow(2);
        select(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text names the playing track's title only.
        assertEquals("Listening to Tone 660 Hz", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackSaysThereIsNone() throws Exception {
        tapRow(0);
        select(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
