/*
 * Robolectric tests of the Audio556270 screen where its behaviour differs from Audio556249's,
 * using the same ScreenTest helpers. They check the current time blinking in steps of 500 ms while
 * paused, launches that play only in some player states, refreshes that keep the playing track,
 * share labels, the info dialog and the playing row's menu.
 */
package com.mivorio.dev876742.app999136;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The Audio556270 screen where its code takes other paths than Audio556249's: the time blinks
 * while paused, a launch plays its track only while the player is stopped, the share label,
 * a file's tags in the info dialog, and the playing row's own menu entries.
 */
public class Audio556270Test extends ScreenTest {

    @Override
    Class<? extends Activity> screenType() {
        return Audio556270.class;
    }

    @Test
    public void timeBlinksWhilePausedOnly() throws Exception {
        tapRow(0);
        click(R.id.pause);
        // While paused, the time is hidden at 500 ms and shown again at 1000 ms. After play, it
        // stays visible at the next 500 ms tick.
        idleFor(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        idleFor(500);
        click(R.id.play);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void launchPlaysItsTrackOnlyWhenThePlayerIsStopped() throws Exception {
        launchPlaying(2);
        assertTrue(service.isPlaying());
        assertEquals("Tone 720 Hz", service.getCurrentItem().title);
        // While a track plays, a second launch leaves it playing.
        launchPlaying(0);
        assertEquals("Tone 720 Hz", service.getCurrentItem().title);
    }

    @Test
    public void launchPlaysItsTrackWhileAnotherScreensTrackIsPaused() throws Exception {
        // A track paused on the other screen does not stop this screen's launch from playing its
        // own track.
        controller.pause().stop().destroy();
        start(Audio556249.class);
        tapRow(0);
        click(R.id.pause);
        launchPlaying(2);
        assertTrue(service.isPlaying());
        assertEquals("Tone 720 Hz", service.getCurrentItem().title);
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackInTheNewList() throws Exception {
        tapRow(2);
        select(R.id.refresh);
        // After a refresh, row 2 is still marked as playing, and next moves on to row 3's remote
        // tone.
        assertEquals("Playing", rowState(2));
        click(R.id.next);
        assertEquals("Remote tone", service.getCurrentItem().title);
        // After the list gains a second remote tone, the playing tone sits in row 4, and next
        // moves to the live stream.
        refreshWithTwoRemoteTones();
        assertEquals("Playing", rowState(4));
        click(R.id.next);
        assertEquals("Tone radio", service.getCurrentItem().title);
    }

    private String rowState(int row) throws Exception {
        return ((TextView) row(row).findViewById(R.id.track_state)).getText().toString();
    }

    @Test
    public void shareLabels() throws Exception {
        select(R.id.share);
        String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // With nothing playing, the label is "#" followed by six uppercase hex digits.
        assertTrue(text, text.matches("Listening to #[0-9A-F]{6}"));
        choose(3, "Share");
        // A remote row's share text adds its URL after the title.
        assertEquals("Listening to Remote tone http://localhost:49249/Audio556270/remote.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fileInfoShowsItsTagsAndNoStreamStatus() throws Exception {
        Audio556249MenuTest.tagsOfFirstTone(RuntimeEnvironment.getApplication(), "Audio556270", "Tone 480 Hz");
        choose(0, "Track info");
        assertEquals("Mivorio, Tones, 2026", String.join(", ", dialogText(R.id.artist_text), dialogText(R.id.album_text), dialogText(R.id.year_text)));
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertEquals("A plain sine tone at 480 Hz", dialogText(R.id.description_text));
    }

    @Test
    public void playingRowPausesStopsAndRewindsFromItsMenu() throws Exception {
        // Pause appears neither on an idle list's rows nor on a row other than the one playing.
        assertFalse(titles(contextMenu(1)).contains("Pause"));
        tapRow(1);
        assertFalse(titles(contextMenu(0)).contains("Pause"));
        idleFor(1200);
        choose(1, "Pause");
        // Pausing after 1200 ms keeps the position past one second, while "Play from the start"
        // puts it back to zero.
        assertTrue(service.isPaused() && service.getPosition() >= 1000);
        choose(1, "Play from the start");
        assertEquals(0, service.getPosition());
        choose(1, "Stop");
        assertTrue(service.isStopped());
    }
}
