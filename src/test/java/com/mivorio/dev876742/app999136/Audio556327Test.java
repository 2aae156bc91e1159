/*
 * Robolectric tests of the Audio556327 screen where it differs from Audio556249, using
 * ScreenTest's helpers. They cover the genre in the share text, launches that play only while the
 * service is stopped, pause and stop on the playing row, and the info dialog for a tagged file and
 * for the live stream.
 */
package com.mivorio.dev876742.app999136;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The Audio556327 screen, where its code takes another path than Audio556249's: the genre in the
 * share text, autoplay on launch, the row's pause and stop, and the track info of a file.
 */
public class Audio556327Test extends ScreenTest {

    @Override
    Class<? extends Activity> screenType() {
        return Audio556327.class;
    }

    @Test
    public void shareTextNamesTheGenre() throws Exception {
        AudioItem first = (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItemAt(0);
        // Artist and genre are set directly on the adapter's item, so the share text is built from
        // that item when the menu entry is chosen.
        first.artist = "Mivorio";
        first.genre = "Sine";
        choose(0, "Share");
        assertEquals("Listening to Note 330 Hz (Mivorio, Sine)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void launchPlaysItsTrackOnlyWhenTheServiceIsStopped() throws Exception {
        launchPlaying(2);
        assertTrue(service.isPlaying());
        assertEquals("Note 494 Hz", service.getCurrentItem().title);

        // A launch while paused leaves the paused track; only after the stop does a launch play
        // row 0.
        click(R.id.pause);
        launchPlaying(0);
        assertTrue(service.isPaused());
        assertEquals("Note 494 Hz", service.getCurrentItem().title);

        select(R.id.stop);
        launchPlaying(0);
        assertTrue(service.isPlaying());
        assertEquals("Note 330 Hz", service.getCurrentItem().title);
    }

    @Test
    public void rowMenuPausesAndStopsOnlyTheTrackPlaying() throws Exception {
        tapRow(1);
        // A row other than the one playing offers no Pause entry.
        assertFalse(titles(contextMenu(0)).contains("Pause"));
        choose(1, "Pause");
        assertTrue(service.isPaused());
        choose(1, "Stop");
        assertTrue(service.isStopped());
    }

    @Test
    public void fileInfoShowsItsTagsAndALiveStreamItsStatus() throws Exception {
        Audio556249MenuTest.tagsOfFirstTone(RuntimeEnvironment.getApplication(), "Audio556327", "Note 330 Hz");
        choose(0, "Track info");
        assertEquals("Note 330 Hz", dialogText(R.id.title_text));
        // A plain file has no stream status, and its artist comes from the registered tags.
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertEquals("Mivorio", dialogText(R.id.artist_text));
        assertEquals("A plain sine tone at 330 Hz", dialogText(R.id.description_text));

        screen.removeDialog(2);
        choose(4, "Track info");
        assertEquals("Tone radio" + System.lineSeparator() + System.lineSeparator() + "Tone news", dialogText(R.id.title_text));
    }
}
