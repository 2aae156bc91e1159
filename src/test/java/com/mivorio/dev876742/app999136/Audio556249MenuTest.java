/*
 * Robolectric tests of the Audio556249 screen's row context menus, built on ScreenTest's helpers
 * such as choose, contextMenu, dialogText, host and server. The sound tests set the write-settings
 * app-op, the storage permission and the storage state, then answer each prompt in the order the
 * screen asks. The info tests read the dialog's fields. The cache tests drive AudioCacheService
 * through downloads, a held server response and cancels. tagsOfFirstTone is static so the other
 * screens' tests can register fake tags for their own first bundled track.
 */
package com.mivorio.dev876742.app999136;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The Audio556249 screen's row menu: sounds, track info and the cache.
 */
public class Audio556249MenuTest extends ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Prefix of this screen's loopback URLs; cache lookups append a file name, as in REMOTE +
     * "remote.ogg".
     */
    private static final String REMOTE = "http://localhost:49249/Audio556249/";

    @Override
    Class<? extends Activity> screenType() {
        return Audio556249.class;
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid in the shadow AppOpsManager; the tests
     * pass MODE_ERRORED to withhold it and MODE_ALLOWED to grant it.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * The latest dialog must be an AppCompat AlertDialog, or the cast fails; running host
     * afterwards lets the work the click started finish.
     */
    private void answer(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.run();
    }

    /**
     * Replies as the system would, reusing the last request's code so the screen can match the
     * reply to its request.
     */
    private void answerStorageRequest(int result) {
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { result });
    }

    @Test
    public void trackBecomesTheRingtoneOnceBothPermissionsAreGiven() throws Exception {
        // Write settings is refused while storage is mounted, so confirming the dialog has to open
        // the system's write-settings screen first.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(1, "Set as ringtone");
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows it on the system's screen, then lets the app save the track.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Only after this result, with the app-op now allowed, does the screen go on to ask for
        // storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        // Running host lets the fetch and the media insert finish, after which the ringtone
        // setting holds a media store URI.
        host.run();
        String ringtone = Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE);
        assertTrue(ringtone, ringtone.startsWith("content://media/external/audio/media/"));
    }

    @Test
    public void refusalsSetNoSound() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, "Set as alarm sound");
        // Declining the write-settings dialog starts no settings screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        choose(0, "Set as alarm sound");
        // With storage denied, nothing follows, not even a toast.
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        host.run();
        assertEquals(0, ShadowToast.shownToastCount());

        // Both permissions are now held, but storage has not been mounted yet, so the screen
        // reports that it has no storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, "Set as alarm sound");
        assertEquals("No storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 4 is the live stream, which the screen refuses to save as a sound, so the
        // notification setting stays unset.
        choose(4, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        host.run();
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        // On a device with no phone type, the menu drops the ringtone entry.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(titles(contextMenu(0)).contains("Set as ringtone"));
    }

    @Test
    public void aTrackThatCannotBeFetchedLeavesNoMediaEntry() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the server stopped, the track cannot be fetched, so the content resolver gets no
        // insert and the ringtone stays unset.
        server.stop();
        choose(3, "Set as ringtone");
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void liveStreamInfoShowsItsListenersAndBitrate() throws Exception {
        choose(4, "Track info");
        // The live row's title shows two titles separated by a blank line, and the status text is
        // built from the server's listener and bitrate figures.
        assertEquals("Tone radio" + System.lineSeparator() + System.lineSeparator() + "Tone news", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.contains("Online") && status.contains("Listeners: 3 of 12") && status.contains("Peak listeners: 7")
                && status.contains("Max listeners: 100") && status.contains("Bitrate: 64 kbps"));
    }

    @Test
    public void streamThatGivesNoInfoShowsItsTitleOnly() throws Exception {
        // Without a server, the dialog keeps only the title, and the screen records the stream's
        // URL in lastBadHtml.
        server.stop();
        choose(4, "Track info");
        assertEquals("Tone radio", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertEquals("http://localhost:49249/Audio556249/live", ((Audio556249) screen).lastBadHtml);
    }

    /**
     * The device's part: the tags sox wrote into the bundled tone.
     */
    static void tagsOfFirstTone(Application app) throws Exception {
        tagsOfFirstTone(app, "Audio556249", "Tone 440 Hz");
    }

    /**
     * Registers fake title, artist, album and year tags for the bundled asset folder +
     * "/track1.ogg", as in "Audio556249/track1.ogg".
     */
    static void tagsOfFirstTone(Application app, String folder, String title) throws Exception {
        // Shadow metadata is keyed by DataSource; the transform keys the asset's descriptor as
        // "asset@" plus its offset, so the source built here matches the one the retriever gets
        // when the screen opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = app.getAssets().openFd(folder + "/track1.ogg");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    @Test
    public void assetInfoTakesItsTags() throws Exception {
        tagsOfFirstTone(app);
        choose(0, "Track info");
        assertEquals("Tone 440 Hz", dialogText(R.id.title_text));
        // The description comes from the screen's own text, not from the tags, and the share text
        // adds artist, album and year in brackets after the title.
        assertEquals("A plain sine tone at 440 Hz", dialogText(R.id.description_text));
        assertEquals("Mivorio, Tones, 2026", String.join(", ", dialogText(R.id.artist_text), dialogText(R.id.album_text), dialogText(R.id.year_text)));
        choose(0, "Share");
        assertEquals("Listening to Tone 440 Hz (Mivorio, Tones, 2026)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadedTrackPlaysFromTheCacheUntilDeleted() throws Exception {
        // Before the download, row 3 offers "Download and play"; once the file is cached, the menu
        // offers deleting it instead.
        assertTrue(titles(contextMenu(3)).contains("Download and play"));
        choose(3, "Download");
        assertTrue(titles(contextMenu(3)).contains("Delete the downloaded file"));
        AudioCacheService cache = host.service(AudioCacheService.class);
        File downloaded = new File(cache.getLocalPath("http://localhost:49249/Audio556249/remote.ogg"));
        assertTrue(downloaded.isFile());

        choose(3, "Play");
        // Played from the cached file, so the service is not streaming.
        assertEquals("Remote tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        // Deleting removes the file and brings back the plain Download entry.
        choose(3, "Delete the downloaded file");
        assertFalse(downloaded.exists());
        assertTrue(titles(contextMenu(3)).contains("Download"));
    }

    /**
     * Row 3 downloads while row 4 waits behind it, and one of them is cancelled.
     */
    private AudioCacheService cancelOneOfTwoDownloads(int row) throws Exception {
        // Holding other.ogg's response keeps row 3's download running, so row 4's download stays
        // queued behind it. The chosen row is then cancelled, the held response is released, and
        // host runs what remains in the queue.
        refreshWithTwoRemoteTones();
        server.hold = "/Audio556249/other.ogg";
        choose(3, "Download");
        choose(4, "Download");
        choose(row, "Cancel download");
        server.release();
        host.run();
        return host.service(AudioCacheService.class);
    }

    @Test
    public void aWaitingDownloadThatIsCancelledIsNotFetched() throws Exception {
        AudioCacheService cache = cancelOneOfTwoDownloads(4);
        // Cancelling row 4 while it waits means remote.ogg is never fetched or written, and row 4
        // offers Download again; row 3's other.ogg still completes.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(REMOTE + "remote.ogg").state);
        assertFalse(new File(cache.getLocalPath(REMOTE + "remote.ogg")).exists());
        assertTrue(titles(contextMenu(4)).contains("Download"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(REMOTE + "other.ogg").state);
    }

    @Test
    public void downloadsQueuedBehindACancelledOneStillRun() throws Exception {
        AudioCacheService cache = cancelOneOfTwoDownloads(3);
        // Cancelling row 3's running download does not block the queued one, and the service
        // leaves the foreground once the queue is done.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(REMOTE + "other.ogg").state);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(REMOTE + "remote.ogg").state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloaded() throws Exception {
        // One menu choice downloads the track and then plays it from the cache rather than
        // streaming it.
        choose(3, "Download and play");
        assertEquals("Remote tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }
}
