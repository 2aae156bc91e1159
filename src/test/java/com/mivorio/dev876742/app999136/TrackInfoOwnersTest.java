/*
 * Chooses Track info from a row's context menu and checks the dialog the owning screen fills. On
 * the default screen it checks the file tags of a local tone. On the second screen it checks a
 * live entry's stream status with the server up, then what the screen records and shows once the
 * server is down, and the toast it shows when it has no pending item.
 */
package com.mivorio.dev876742.app999136;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The track-info callbacks of 556319 and 556603, run by their owners.
 */
public class TrackInfoOwnersTest extends ScreenTest {

    @Override
    Class<? extends Activity> screenType() {
        return Audio556319.class;
    }

    @Test
    public void fileDetailsFillTheInfoDialog() throws Exception {
        // The tags are set before the menu choice so the dialog built from it can read them.
        Audio556249MenuTest.tagsOfFirstTone(RuntimeEnvironment.getApplication());
        choose(0, "Track info");
        assertEquals("Tone 440 Hz", dialogText(R.id.title_text));
        assertEquals("Mivorio", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2026", dialogText(R.id.year_text));
    }

    @Test
    public void streamStatusOrItsAbsenceReachesTheOwner() throws Exception {
        controller.pause().stop().destroy();
        start(Audio556603.class);
        choose(4, "Track info");
        // The bitrate is the fifth line of the status text.
        assertEquals("Bitrate: 64 kbps", dialogText(R.id.shoutcast_text).split(System.lineSeparator())[4]);

        // With the server down the status fetch fails, and clearing lastBadHtml first means the
        // later check sees only this attempt's URL.
        server.stop();
        ((Audio556603) screen).lastBadHtml = null;
        // Robolectric prepares a managed dialog only when it creates it; Android does so each time.
        screen.removeDialog(2);
        choose(4, "Track info");
        assertEquals("http://localhost:49249/Audio556249/live", ((Audio556603) screen).lastBadHtml);
        assertEquals("Tone radio", dialogText(R.id.title_text));
        // No status is shown, and dialogText reads the hidden view as "".
        assertEquals("", dialogText(R.id.shoutcast_text));

        ((Audio556603) screen).pendingItem = null;
        screen.removeDialog(3);
        // With pendingItem null the screen has no track to show, so it reports the failure in a
        // toast.
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
