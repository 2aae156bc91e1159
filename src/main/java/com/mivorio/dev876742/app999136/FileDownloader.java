/*
 * Runs queued downloads one at a time on the IntentService worker thread and reports each stage as
 * a local broadcast that also carries the requesting intent's extras. onHandleIntent reads the URI
 * and target path and checks cancelRequests, then downloadFile holds a Wi-Fi lock while
 * HttpDownloader.download writes the file and a DownloadProgressListener reports progress. Cancel
 * intents are acted on in onStartCommand on the main thread, which flags the running download
 * through the shared volatile fields and the listener and records the URI for a later queued
 * download. Both threads hold the cancelRequests lock while touching the current URI and
 * timestamp.
 */
package com.mivorio.dev876742.app999136;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FileDownloader extends IntentService {

    /**
     * Assigned in onCreate; every broadcast method relies on it, so none can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The download being handled, set on the worker thread and read in onStartCommand on the main
     * thread, which may cancel it.
     */
    private volatile String fromUri;
    /**
     * Timestamp extra of the download being handled, 0 when the intent has none, which makes any
     * cancel match in matchesTimestamp.
     */
    private volatile long timestamp;
    /**
     * Whether the current download should stop: recomputed for each intent in onHandleIntent from
     * a queued cancel request, and set directly by a matching cancel intent or by onDestroy.
     */
    private volatile boolean cancelled;
    /**
     * The cancel requests by URI, with their timestamps, for downloads still waiting in the queue.
     */
    private final Map<String, Long> cancelRequests = new HashMap<>();
    /**
     * Listener of the latest download, replaced each time downloadFile starts one; setting its
     * cancelled flag makes its onProgress return true.
     */
    volatile DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the listener too, so a download still running reports cancellation from its next
        // onProgress call.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev876742.app999136.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        synchronized (cancelRequests) {
            fromUri = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FROM_URI");
            timestamp = intent.getLongExtra("com.mivorio.dev876742.app999136.extra.TIMESTAMP", 0);
            // Removing the entry makes a cancel request apply to at most one queued download of
            // that URI; an entry stamped earlier than this download is discarded without
            // cancelling it.
            Long cancelledAt = cancelRequests.remove(fromUri);
            // Assigning unconditionally also clears a cancelled flag left by the previous
            // download.
            cancelled = cancelledAt != null && matchesTimestamp(cancelledAt);
        }
        String toPath = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev876742.app999136.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev876742.app999136.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            // A download cancelled before it starts is skipped. A null result means an error was
            // already broadcast; a download cancelled midway still returns its file but is
            // reported as cancelled, since cancelled is checked first.
            File downloaded = cancelled ? null : downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            if (cancelled) broadcastCancelled(fromUri, intent);
            else if (downloaded != null) broadcastDownloaded(fromUri, downloaded.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev876742.app999136.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev876742.app999136.extra.TIMESTAMP", 0);
                synchronized (cancelRequests) {
                    // A null URI cancels whatever is running regardless of timestamps, an empty
                    // one cancels nothing, and any other URI cancels only a running download of
                    // that URI whose timestamp it matches, e.g. a cancel stamped 2000 stops a
                    // download stamped 1500.
                    if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && matchesTimestamp(cancelTimestamp))) {
                        cancelled = true;
                        if (listener != null) listener.cancelled = true;
                    }
                    // A download of the URI still waiting in the queue is cancelled when its turn
                    // comes; the downloads behind it still run.
                    if (uri != null && uri.length() > 0) cancelRequests.put(uri, cancelTimestamp);
                }
            }
        }
        // Cancel intents still reach the base class, which queues them like any other intent;
        // onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel request applies only if it was issued at or after the download's timestamp. For
     * example, a download stamped 1000 ignores a cancel stamped 999. Zero on either side always
     * matches.
     */
    private boolean matchesTimestamp(long cancelTimestamp) {
        return cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
    }

    private File downloadFile(
            String fromUri,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent sourceIntent
    ) {
        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // For a directory target the file name is guessed from the URI; the
            // IllegalArgumentException below is not an IOException, so it leaves onHandleIntent
            // instead of becoming an error broadcast.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, fileName);
        }

        // With overwrite off, an existing file is reported as downloaded without any network
        // request or DOWNLOADING broadcast.
        if (!overwrite && toFile.exists()) return toFile;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPathString = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, toPathString, sourceIntent);
            // The listener gets its own copy of the source intent, whose extras it adds to each
            // progress broadcast.
            listener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
            HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return toFile;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev876742.app999136.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // Receivers get all of the request's extras; FROM_URI and TO_PATH are written
            // afterwards, so they override same-named source extras.
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev876742.app999136.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev876742.app999136.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev876742.app999136.extra.PROGRESS_BYTES", downloadedBytes);
        broadcastIntent.putExtra("com.mivorio.dev876742.app999136.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev876742.app999136.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
            broadcastIntent.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev876742.app999136.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String error, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev876742.app999136.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            broadcastIntent.putExtras(sourceIntent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev876742.app999136.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev876742.app999136.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            broadcastIntent.putExtras(sourceIntent.getExtras());
            broadcastIntent.putExtra("com.mivorio.dev876742.app999136.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handed to HttpDownloader.download for one download, it turns progress counts into PROGRESS
     * broadcasts and carries the cancel flag back.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // Report every 5% of the total, but at least 2 MiB apart.
        @Override
        public final int getProgressInterval() {
            // For a 100 MiB file (104857600 bytes) 5% is 5242880, which is used; for 10 MiB, 5% is
            // 524288, below the floor, so 2097152 is used, as it is before setTotalBytes runs.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop and true is returned, which is how the flag
            // set by onStartCommand or onDestroy reaches the download.
            if (!cancelled) broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
