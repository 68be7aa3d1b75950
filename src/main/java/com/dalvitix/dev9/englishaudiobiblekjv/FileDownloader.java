/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage to
 * receivers in the same process through local broadcasts. A request intent carries a source URI, a
 * destination path, an optional accept header, a list of rejected content types and an overwrite
 * flag. onHandleIntent reads these, downloadFile fetches the file while holding a Wi-Fi lock, and
 * the broadcast helpers announce downloading, progress, downloaded, error or cancelled. A cancel
 * intent is handled on the main thread in onStartCommand, which sets the volatile flags that the
 * worker and its ProgressListener check.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.dalvitix.dev9.englishaudiobiblekjv.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.dalvitix.dev9.englishaudiobiblekjv.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.dalvitix.dev9.englishaudiobiblekjv.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.dalvitix.dev9.englishaudiobiblekjv.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev9.englishaudiobiblekjv.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.dalvitix.dev9.englishaudiobiblekjv.FileDownloader.broadcast.CANCELLED";

    private static final String EXTRA_FROM_URI = "com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dalvitix.dev9.englishaudiobiblekjv.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.dalvitix.dev9.englishaudiobiblekjv.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalvitix.dev9.englishaudiobiblekjv.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.dalvitix.dev9.englishaudiobiblekjv.extra.OVERWRITE";

    private static final String EXTRA_TIMESTAMP = "com.dalvitix.dev9.englishaudiobiblekjv.extra.TIMESTAMP";

    private static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.dalvitix.dev9.englishaudiobiblekjv.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dalvitix.dev9.englishaudiobiblekjv.extra.TOTAL_BYTES";

    /**
     * Written on the main thread by onStartCommand or onDestroy and read on the worker thread,
     * which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp and URI of the request the worker is handling, set in onHandleIntent and compared
     * with incoming cancel requests on the main thread.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    /**
     * Listener of the latest download, kept so that a cancel or destroy can set its own flag while
     * HttpUtils is still calling it.
     */
    ProgressListener progressListener;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Turns HttpUtils download callbacks for one request into progress broadcasts, using a copy of
     * that request's intent so its extras go with each broadcast.
     */
    private final class ProgressListener implements HttpUtils.DownloadListener {

        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size, but at least 2 << 20 = 2,097,152 bytes. For a
            // 100,000,000-byte file that gives 5,000,000. For 10,000,000 bytes, 5% is 500,000, so
            // 2,097,152 is used. Before setTotalBytes is called, totalBytes is 0 and the floor
            // applies.
            return Math.max((int) (totalBytes * .05), 2 << 20 /*2MB*/);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and the flag is handed back to
            // HttpUtils on every callback.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener, so the listener stops broadcasting and
        // returns true from onProgress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // An older cancel is ignored. If the running download is stamped 1000, a cancel
                // stamped 900 fails, while 1000 or 1200 passes. A zero on either side skips the
                // check.
                boolean timestampMeetsCriteria = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
                // && binds tighter than ||, so a cancel with no URI always applies. A cancel with
                // a URI must be non-empty, equal the current download's URI and pass the timestamp
                // check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMeetsCriteria) {

                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The broadcast reports the current download's URI, not the one in the cancel
                    // intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is passed on so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand and are not downloads.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields before the download starts so that onStartCommand can match cancel
        // requests against this download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File resultFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked after downloadFile returns, whatever its result, so a cancelled run reports
        // cancelled instead of downloaded.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result means downloadFile has already broadcast the error.
        if (resultFile != null) {
            broadcastDownloaded(fromUri, resultFile.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(final String fromUri, final String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destinationFile = new File(toPath);
        // A directory destination is joined with a filename that URLUtil guesses from the URL.
        if (destinationFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, filename);
        }
        // Without overwrite, an existing file is returned untouched, and onHandleIntent then
        // reports it as downloaded.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Make release calls harmless
                wifiLock.setReferenceCounted(false);

                // A failure to acquire the lock is logged and ignored, and the download goes ahead
                // without it.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            String toFilePath = destinationFile.getAbsolutePath();
            broadcastDownloading(fromUri, toFilePath, sourceIntent);
            // Created before the connection opens so that a cancel arriving mid-download can reach
            // it. It gets its own copy of the request intent.
            progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
            ProgressListener listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A response whose content type matches any listed type becomes a
                // FileNotFoundException, which the IOException handler below reports as an error.
                if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, destinationFile, listener);
            }
            return destinationFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), sourceIntent);
        } finally {
            // Runs on every exit path, exceptions included, so a held lock is always released.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Announces the resolved absolute destination before any bytes are fetched.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copies all of the request's extras first so receivers can tell which request this is.
        // The status extras added afterwards replace any keys with the same name.
        if (sourceIntent != null) {
            Bundle extras = sourceIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        // Local broadcasts reach only receivers registered in this app's process.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * totalBytes is whatever setTotalBytes last received, or 0 if it was never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            Bundle extras = sourceIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * toPath is the absolute path of the file that was written or kept.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            Bundle extras = sourceIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * errorMessage can be null when the exception carries no message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            Bundle extras = sourceIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the URI and the request's extras, with no destination path.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            Bundle extras = sourceIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }
}
