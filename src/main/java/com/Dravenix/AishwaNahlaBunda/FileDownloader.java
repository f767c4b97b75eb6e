/*
 * Runs queued file downloads one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. A download intent goes from onHandleIntent into downloadFile.
 * That method resolves the target file, holds a Wi-Fi lock, announces the start and hands the
 * transfer to ChunkedDownloader with a ProgressBroadcaster. Cancel intents are handled earlier, in
 * onStartCommand on the main thread, by setting the shared volatile cancel flags that the worker
 * and the progress listener read. Each outgoing broadcast carries the caller's original extras
 * plus the URI, path, progress or error that it adds.
 */
package com.Dravenix.AishwaNahlaBunda;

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

public class FileDownloader extends IntentService {

    /**
     * Timestamp and URI of the task being handled now. They are written by the worker thread in
     * onHandleIntent and read on the main thread by onStartCommand when it matches a cancel, so
     * they are volatile.
     */
    private volatile long timestamp;
    private volatile String downloadUri;
    /**
     * Set by a cancel or by onDestroy and checked by onHandleIntent once the download returns;
     * nothing shown resets it.
     */
    private volatile boolean cancelled;

    /**
     * Listener of the current download; cancelling also sets its own flag, so the running transfer
     * sees the request through onProgress.
     */
    volatile ProgressBroadcaster progressTracker;

    /**
     * Assigned in onCreate, and every broadcast helper uses it, so no broadcast can be sent before
     * onCreate runs.
     */
    LocalBroadcastManager broadcastManager;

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
        // Raises both flags so that a download still in flight stops sending progress and
        // onHandleIntent reports it as cancelled.
        cancelled = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.Dravenix.AishwaNahlaBunda.FileDownloader.action.CANCEL")) {
                final String uri = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI");
                // If both have a timestamp, the cancel must not be older than the task
                final long cancelTimestamp = intent.getLongExtra("com.Dravenix.AishwaNahlaBunda.extra.TIMESTAMP", 0);
                boolean shouldCancel = true;
                // A timestamp of zero means none was given and skips the check. For example, a
                // task stamped 1000 and a cancel stamped 900 give shouldCancel false, while a
                // cancel stamped 0 or 1000 keeps it true.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
                    // The cancellation timestamp is less than the task timestamp; this is a message
                    // for a previous / completed task, and is not for us
                    shouldCancel = false;
                }
                // A null URI cancels whatever is running, whatever the timestamps. An empty URI
                // never cancels. Any other URI must equal the current task's URI and pass the
                // timestamp check.
                if (uri == null || (uri.length() > 0 && uri.equals(downloadUri) && shouldCancel)) {
                    // URI is null, or matches us and the timestamp check passed, so we should cancel
                    cancelled = true;
                    if (progressTracker != null) {
                        progressTracker.cancelled = true;
                    }
                    broadcastCancelled(downloadUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed on, so the service stops in turn; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.Dravenix.AishwaNahlaBunda.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Extract data from intent
        downloadUri = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.Dravenix.AishwaNahlaBunda.extra.TIMESTAMP", 0);
        final String path = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes  = intent.getStringArrayListExtra("com.Dravenix.AishwaNahlaBunda.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the caller leaves the extra out.
        final boolean overwrite = intent.getBooleanExtra("com.Dravenix.AishwaNahlaBunda.extra.OVERWRITE", true);
        // A missing URI or path is reported as an ERROR broadcast, and nothing is downloaded.
        if (downloadUri == null || path == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(downloadUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins: even when a file came back, a raised flag yields CANCELLED rather
        // than DOWNLOADED. A null result without a cancel sends nothing here, because downloadFile
        // has already broadcast the error.
        if (cancelled) {
            broadcastCancelled(downloadUri, intent);
        } else if (downloadedFile != null) {
            broadcastComplete(downloadUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Download a file from the specified uri and save to the specified path
     * @param uri the full URI from which to download
     * @param path the target file (or directory), if directory the file name will be derived from the URI
     * @return the target file, or null if the download failed
     */
    private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, final boolean overwrite, Intent intent) {
        File result = null;
        WifiManager.WifiLock wifiLock = null;
        if (uri != null && path != null) {
            File toFile = new File(path);
            if (toFile.isDirectory()) {
                // Only a directory target needs a derived name; guessFileName builds one from the
                // URI.
                String relativePath = URLUtil.guessFileName(uri, null, null);
                if (relativePath == null) {
                    // This is thrown outside the IOException handler, so it leaves the method
                    // without an ERROR broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, relativePath);
            }
            if (!overwrite && toFile.exists()) {
                // An existing file is returned with no download and no start broadcast, so the
                // caller reports it as downloaded straight away.
                return toFile;
            }
            try {
                // Acquire a WifiLock to avoid trouble with sleeping devices
                wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if(wifiLock != null) {
                    // With reference counting off, the single release in the finally block frees
                    // the lock however many acquires happened.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch(UnsupportedOperationException ex) {
                        // A failed acquire is only logged, and the download goes on without the
                        // lock.
                        ex.printStackTrace();
                    }
                }

                final String absolutePath = toFile.getAbsolutePath();

                // Broadcast that we are starting
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                // These are put after the caller's extras are copied, so they replace any caller
                // values with the same names.
                broadcastIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", uri);
                broadcastIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TO_PATH", absolutePath);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Perform the download
                progressTracker = new ProgressBroadcaster(uri, new Intent(intent));
                ChunkedDownloader.download(uri, toFile, acceptHeader, unacceptableMimeTypes, progressTracker);
                // Reached only when download returns without throwing.
                result = toFile;
            } catch (IOException ex) {
                ex.printStackTrace();
                // result stays null, so onHandleIntent sends no DOWNLOADED for this failure.
                broadcastError(uri, ex.getMessage(), intent);
            } finally {
                // Release the WifiLock
                if(wifiLock != null && wifiLock.isHeld()) {
                    // The isHeld check covers the cases where acquire threw or the lock was never
                    // obtained.
                    wifiLock.release();
                }
            }
        }
        return result;
    }

    /**
     * Turns ChunkedDownloader progress callbacks into PROGRESS broadcasts for one download and
     * carries that download's own cancel flag.
     */
    private final class ProgressBroadcaster implements ChunkedDownloader.ProgressListener {

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressBroadcaster(String from, Intent originalIntent) {
            this.fromUri = from;
            this.originalIntent = originalIntent;
        }

        /**
         * With 100 MB in total, 5% is 5,242,880 bytes, which is above 2,097,152, so 5% is used.
         * With 10 MB in total, 5% is 524,288, so the 2 MB floor applies. A total of 0 that was
         * never set also gives 2 MB.
         */
        @Override
        public final int getUpdateThreshold() {
            // Update every 5% of the progress, or every 2mb - whichever is bigger.
            return Math.max((int)(this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No broadcast is sent once cancelled, and the returned flag passes the cancel state
            // back to the downloader.
            if (!cancelled) {
                broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.originalIntent);
            }
            return cancelled;
        }

    }

    /**
     * Like the other broadcast helpers, it copies the original extras first and then writes its
     * own keys over them.
     */
    private void broadcastComplete(String uri, String path, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String uri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The message can be null, for example from an IOException that has no message.
     */
    private void broadcastError(String uri, String message, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * totalBytes is whatever setTotalBytes last stored, or 0 if it was never called.
     */
    private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
