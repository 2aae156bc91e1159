/*
 * Robolectric tests of AudioCacheService and FileDownloader. Each test starts or binds the cache
 * service through a ServiceController, then uses runStarted to run each IntentService it started
 * on the test thread. A loopback HttpServer answers each path with the path's own bytes, and holds
 * "/big" responses until the release latch opens, so a cancel can arrive mid-download. A local
 * broadcast receiver records every result action, which tests read back through actions() with the
 * package prefix removed.
 */
package com.mivorio.dev876742.app999136;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads and the cache index, driven by the intents the screens send and by the bound service.
 * Started services are run the way the system would run them; HTTP comes from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix of every action and extra name used below.
     */
    private static final String X = "com.mivorio.dev876742.app999136.";
    /**
     * Index file names the tests register; tearDown registers null under each of them, so no index
     * carries over to the next test.
     */
    private static final String[] KEYS = {"audio_cache.dat", "Audio556249_cache.dat", "other.dat"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    /**
     * requested opens once a "/big" response has started, and release lets its body go out. Each
     * counts from one, so each test can hold only one download.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    private HttpServer server;
    private String tmpdir;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws IOException {
        // What the app process does on a device.
        tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // AsyncTasks run inline, so their work is done before the call that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // "/big..." is 2 MiB and more, sent once the test releases it.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // "/a.mp3" gives its six path bytes, which tests compare with the cached file;
            // "/big..." gives 2*1024*1024+1000 = 2098152 zero bytes.
            byte[] body = path.startsWith("/big") ? new byte[2 * 1024 * 1024 + 1000] : path.getBytes();
            // ".html" paths are sent as text/html, which the cache turns into an ERROR broadcast
            // whose message names that type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
            // Headers with the full length are sent before the hold, so only the body waits.
            exchange.sendResponseHeaders(200, body.length);
            if (path.startsWith("/big")) {
                requested.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Intent filters match only when every category of the intent is in the filter, so
        // broadcasts that carry the default category still reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ALREADY_IN_CACHE"}) {
            filter.addAction(X + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
        for (String key : KEYS) AudioCacheService.registerCache(key, null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String url) {
        return new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", url);
    }

    // The screen starts the service with an intent.
    private AudioCacheService start(Intent intent) {
        // Only the first start creates the service; later starts deliver their intent to the same
        // instance with flags 0 and start id 1.
        if (controller == null) controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        controller.withIntent(intent).startCommand(0, 1);
        return controller.get();
    }

    // The screen sends the download; the downloader it starts runs.
    private AudioCacheService downloadThrough(Intent download) throws Exception {
        AudioCacheService service = start(download);
        runStarted();
        return service;
    }

    // The screen binds the service and calls it.
    private AudioCacheService bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder's reference gives the service itself, so tests call its methods directly, as
        // a bound screen does.
        return (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).reference.get();
    }

    // As the screen does once bound; the loader then reads the shared index.
    private AudioCacheService bindToSharedIndex() throws Exception {
        AudioCacheService service = bind();
        // switchFile starts a loader service, which runStarted then runs.
        service.switchFile("audio_cache.dat");
        runStarted();
        return service;
    }

    private static void idle() {
        // Idling every looper delivers queued local broadcasts and posted work.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    // Runs the next started IntentService on this thread, as its worker would.
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        // Takes the oldest started intent not yet taken, so each call runs one service, in the
        // order the services were started.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
        // getDeclaredMethod finds onHandleIntent only when the started class declares it itself;
        // the call runs on this thread instead of a worker.
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service.get(), intent);
        service.destroy();
        idle();
    }

    // Downloads "/big..." through the downloader and hands it the cancel request mid-way.
    private void cancelWhileRunning(Intent download, Intent cancel) throws Exception {
        // The download runs on a second thread because the server holds its body. This thread
        // waits until the request arrives, delivers the cancel through onStartCommand while the
        // worker is busy, then releases the body and joins the worker.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        requested.await();
        downloader.onStartCommand(cancel, 0, 2);
        release.countDown();
        worker.join();
        idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : sent) actions.add(intent.getAction().substring(X.length()));
        return actions;
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadLandsInCacheAsDownloaded() throws Exception {
        String url = url("/a.mp3");
        AudioCacheService service = downloadThrough(download(url));

        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // An explicit download is marked to be kept.
        assertTrue(item.keep);
        assertEquals("/a.mp3", read(item.path));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayFiresThePendingIntent() throws Exception {
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(X + "audio.action.PLAY").setClassName(app, X + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        // With AUTOPLAY and a PendingIntent, finishing the download sends the intent, which starts
        // AudioService with PLAY.
        downloadThrough(download(url("/a.mp3")).putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play));

        assertEquals(X + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnce() throws Exception {
        String url = url("/big.mp3");
        AudioCacheService service = start(download(url));
        // The download intent the cache service started comes first; the cancel that
        // cancelDownload starts is taken next.
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(url);
        cancelWhileRunning(download, shadowOf(app).getNextStartedService());

        // Exactly one CANCELLED broadcast, with no DOWNLOADED or ERROR.
        assertEquals(List.of("FileDownloader.broadcast.CANCELLED"), actions());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(service.getLocalPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStampedBeforeTheDownloadIsIgnored() throws Exception {
        File file = new File(app.getCacheDir(), "big.mp3");
        // The download is stamped 2000 and the cancel 1000, so the older cancel is ignored and all
        // 2098152 bytes are written.
        Intent download = new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", url("/big.mp3"))
                .putExtra(X + "extra.TO_PATH", file.getPath()).putExtra(X + "extra.TIMESTAMP", 2000L);
        cancelWhileRunning(download, new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", url("/big.mp3")).putExtra(X + "extra.TIMESTAMP", 1000L));

        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADED"), actions());
        assertEquals(2 * 1024 * 1024 + 1000, file.length());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("/a.mp3");
        AudioCacheService service = downloadThrough(download(url));
        String path = service.getLocalPath(url);
        start(new Intent(X + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", url));
        idle();

        assertFalse(new File(path).exists());
        // After the delete, the item is READY again and no longer kept.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertFalse(service.getCacheItem(url).keep);
        assertTrue(actions().contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void htmlPageIsRejected() throws Exception {
        String url = url("/page.html");
        AudioCacheService service = downloadThrough(download(url));

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(new File(service.getLocalPath(url)).exists());
        Intent error = sent.get(sent.size() - 1);
        assertEquals(X + "AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(url, error.getStringExtra(X + "extra.FILE"));
        assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void indexIsSavedAndLoadedBack() throws Exception {
        String url = url("/a.mp3");
        AudioCacheService service = bindToSharedIndex();
        service.enqueueDownload(url);
        // The two runStarted calls run the two services started since binding, in their start
        // order.
        runStarted();
        runStarted();
        String path = service.getLocalPath(url);
        controller.destroy();
        // Dropping the registered index and the started services makes the second binding read the
        // index back from the file on disk.
        AudioCacheService.registerCache("audio_cache.dat", null);
        shadowOf(app).clearStartedServices();

        AudioCacheService again = bindToSharedIndex();
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getCacheItem(url).state);
        assertEquals(path, again.getLocalPath(url));
    }

    @Test
    public void perScreenFileIsMergedAndDeleted() throws Exception {
        String url = url("/a.mp3");
        AudioCacheMap screen = new AudioCacheMap(null);
        screen.setState(url, CacheItem.CacheState.DOWNLOADED);
        // Writes a per-screen index file holding one DOWNLOADED entry.
        screen.write(app, "Audio556249_cache.dat");
        AudioCacheService service = bind();
        service.switchFile("audio_cache.dat");
        // loadIfNeeded merges the per-screen file into the shared index, and the file is deleted
        // afterwards.
        service.loadIfNeeded("Audio556249_cache.dat");
        runStarted();
        runStarted();

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertFalse(app.getFileStreamPath("Audio556249_cache.dat").exists());
    }

    @Test
    public void downloadsEndedAfterSwitchAreRecordedInTheirFileAndCounted() throws Exception {
        String url = url("/a.mp3");
        AudioCacheService service = bindToSharedIndex();
        service.enqueueDownload(url);
        service.enqueueDownload(url("/page.html"));
        Intent download = shadowOf(app).getNextStartedService();
        Intent failing = shadowOf(app).getNextStartedService();
        // Both downloads were queued while audio_cache.dat was active, and they finish only after
        // the switch to other.dat, yet the finished one is recorded in audio_cache.dat. The last
        // runStarted runs what the ended downloads started.
        service.switchFile("other.dat");
        runStarted();
        runStarted();
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        Robolectric.buildService(FileDownloader.class, failing).create().get().onHandleIntent(failing);
        idle();
        runStarted();

        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheMap.read(app, "audio_cache.dat").getState(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void existingFileIsNotOverwritten() throws Exception {
        File file = new File(app.getCacheDir(), "kept.mp3");
        Files.write(file.toPath(), "old".getBytes());
        Intent intent = new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", url("/a.mp3"))
                .putExtra(X + "extra.TO_PATH", file.getPath()).putExtra(X + "extra.OVERWRITE", false);
        app.startService(intent);
        runStarted();

        assertEquals("old", read(file.getPath()));
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADED"), actions());
    }

    @Test
    public void requestForCachedFileLeavesTheForeground() throws Exception {
        String url = url("/a.mp3");
        AudioCacheService service = downloadThrough(download(url));
        // A second request for a cached URL broadcasts ALREADY_IN_CACHE, leaves the item READY and
        // stops the foreground.
        start(download(url));
        idle();

        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertTrue(actions().contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
