/*
 * Checks Playlist on three-track playlists from AudioServiceTest.tones: how the current index
 * moves and wraps, how sameAs, matches and equalsPlaylist tell playlists apart, and that shuffling
 * starts at the current track. It also checks that an AudioItem keeps its fields through a Parcel.
 * Each test builds its own playlists, so no state passes between tests.
 */
package com.mivorio.dev876742.app999136;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void indexMovesWrapOnlyWhereAllowed() {
        Playlist playlist = AudioServiceTest.tones("Audio556249/p");
        // A fresh playlist has no current track, so the first manual advance lands on 0, and
        // previous from 0 wraps to the last of the three tracks.
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        // From the last track a manual advance wraps back to 0 and returns true.
        assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // With wrapping off, neither mode leaves the last track: both calls return false and the
        // index stays at 2.
        playlist.tracksWrap = false;
        assertFalse(playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertFalse(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Audio556249", playlist.folder);
    }

    @Test
    public void sameAsMatchesAndEqualsCompareIdAndTracks() {
        Playlist a = AudioServiceTest.tones("Audio556249/p");
        Playlist b = AudioServiceTest.tones("Audio556249/p");
        Playlist other = AudioServiceTest.tones("Audio556249/q");
        // Only playlists built from the same id are sameAs each other, yet matches holds across
        // ids, so it goes by the tracks; equalsPlaylist needs both.
        assertTrue(a.sameAs(b));
        assertFalse(a.sameAs(other));
        assertFalse(a.sameAs(null));
        assertTrue(a.matches(other));
        assertTrue(a.equalsPlaylist(b));
        assertFalse(a.equalsPlaylist(other));

        // Dropping b's first track keeps sameAs but breaks matches and equalsPlaylist, and b's
        // item 0 is now a's item 1.
        b.items.remove(0);
        assertTrue(a.sameAs(b));
        assertFalse(a.matches(b));
        assertFalse(a.equalsPlaylist(b));
        assertEquals(1, a.indexOf(b.getItem(0)));
        // indexOf also takes a file name, giving -1 for one not in the list.
        assertEquals(2, a.indexOf("track3.ogg"));
        assertEquals(-1, a.indexOf("track4.ogg"));
    }

    @Test
    public void shuffleStartsAtTheCurrentTrack() {
        Playlist playlist = AudioServiceTest.tones("Audio556249/p");
        // From current index 2, shuffle puts 2 first in randomOrder and randomIndex at 0, so
        // previous has to move off that track.
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        assertEquals(2, playlist.randomOrder[0]);
        assertEquals(0, playlist.randomIndex);
        playlist.previous();
        assertNotEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1:9/live", "Radio", "News", "live");
        item.artist = "Host";
        item.year = "2026";
        item.genre = "Talk";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound to 0 after writing, or CREATOR would start reading at its end.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item));
        assertTrue(copy.stream.isLive());
        assertEquals("News", copy.description);
        assertEquals("Host", copy.artist);
        assertEquals("2026", copy.year);
        assertEquals("Talk", copy.genre);
        assertTrue(copy.hasUrl());
        assertFalse(copy.isCacheable());
        assertFalse(copy.isAsset());
    }
}
