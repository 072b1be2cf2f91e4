/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras. downloadFile then picks the target
 * file, holds a Wi-Fi lock and hands the transfer to HttpDownload with a ProgressReporter. The
 * outcome becomes a DOWNLOADED, CANCELLED or ERROR broadcast, each carrying the request's extras
 * plus the source URI. A cancel request arrives through onStartCommand on the main thread and sets
 * volatile flags that the worker and the reporter check, so only a download whose URI and
 * timestamp match is stopped.
 */
package com.mivorio.dev230101.app298731;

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
     * Set in onCreate and used by every send helper, so all broadcasts stay inside this app's
     * process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand and onDestroy on the main thread and read by the worker thread,
     * hence volatile; nothing here resets it once set.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request being handled, stored so a cancel intent can be matched against it.
     */
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");

    }

    /**
     * Action of a cancel request; onStartCommand acts on it, and onHandleIntent skips the same
     * intent when it is dequeued.
     */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev230101.app298731.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions, one per stage of a request: downloading, progress, downloaded, cancelled
     * or error.
     */
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev230101.app298731.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev230101.app298731.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev230101.app298731.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app298731.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev230101.app298731.FileDownloader.broadcast.PROGRESS";

    /**
     * Extra keys shared by requests and broadcasts; broadcasts copy the request's extras first and
     * then set FROM_URI, TO_PATH and the progress values.
     */
    public static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev230101.app298731.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev230101.app298731.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI =
            "com.mivorio.dev230101.app298731.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE =
            "com.mivorio.dev230101.app298731.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev230101.app298731.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev230101.app298731.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH =
            "com.mivorio.dev230101.app298731.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev230101.app298731.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev230101.app298731.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Returns the target file when the download succeeds, or when overwrite is false and the file
     * already exists. Returns null when either argument is null, or after an IOException, once an
     * ERROR broadcast has gone out. The IllegalArgumentException for an unnamable file is not
     * caught here and leaves onHandleIntent.
     */
    private File downloadFile(
            String fromUri,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent requestIntent) {

        File toFile;
        if ((fromUri != null) && (toPath != null)) {
            toFile = new File(toPath);
            // A directory target gets a file name guessed from the URI alone, e.g. a URI ending in
            // /files/report.pdf gives toPath/report.pdf.
            if (toFile.isDirectory()) {
                String guessedFileName = URLUtil.guessFileName(
                        fromUri, null, null
                );
                if (guessedFileName == null) {
                    throw (new IllegalArgumentException(
                            this.getString(R.string.unable_to_determine_filename)
                    ));
                } else {
                    toFile = new File(toFile, guessedFileName);
                }
            }
            // No DOWNLOADING broadcast is sent in this case, but the caller still reports
            // DOWNLOADED for the existing file.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            //Need to keep wifi on even if the device sleeps
            WifiManager wifi =
                    (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifi.createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Buildkit-FileDownloader"
            );
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees it however
                    // often acquire ran.
                    wifiLock.setReferenceCounted(false);

                    try {
                        // A failed acquire is only logged; the download goes ahead without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                sendDownloadingBroadcast(fromUri, toFile.getAbsolutePath(), requestIntent);
                // Each download gets a new reporter holding a copy of the request intent; keeping
                // it in the field lets cancel and onDestroy flag it while HttpDownload runs.
                progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
                HttpDownload.download(
                        fromUri, toFile, acceptHeader,
                        unacceptableMimeTypes, progressReporter
                );
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage(), requestIntent);
            } finally {
                // Runs on every exit path, including errors, so the lock is never left held.
                if ((wifiLock != null) && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Each send helper builds a new intent with the stage action and default category, copies the
     * request's extras, then sets the URI so a copied FROM_URI extra is replaced.
     */
    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Timestamp of the current request, 0 when the request carries none, which lets any cancel
     * match it.
     */
    private volatile long timestamp;

    ProgressReporter progressReporter;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running reporter, so the reporter's next progress
        // callback returns true.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields before the download starts so a cancel arriving meanwhile can compare
        // against them.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if ((fromUri != null) && (toPath != null)) {
            File toFile = downloadFile(
                    fromUri, toPath, acceptHeader,
                    unacceptableMimeTypes, overwrite, intent);
            // A cancel wins over the result. A null file without a cancel means downloadFile has
            // already broadcast an ERROR.
            if (cancelled) {
                sendCancelledBroadcast(fromUri, intent);
            } else if (toFile != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            sendErrorBroadcast(
                    fromUri, this.getString(R.string.error_invalid_parameters), intent
            );
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of 0 on either side matches anything; otherwise the cancel must be
                // no older than the running request, e.g. running 1000 with cancel 999 is ignored,
                // while 1000 or 1001 cancels.
                boolean matchesTimestamp = ((cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp));
                // Because && binds tighter than ||, a cancel without a URI stops whatever is
                // running, while one with a URI needs a non-empty exact match plus a matching
                // timestamp.
                if ((cancelFromUri == null) || (cancelFromUri.length() > 0) && cancelFromUri.equals(fromUri) && matchesTimestamp) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    sendCancelledBroadcast(fromUri, intent);
                    // stopSelf asks the service to stop, which leads to onDestroy.
                    stopSelf();
                }
            }
        }
        // The super call queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener given to HttpDownload: it stores the total size, sets the callback spacing and
     * broadcasts progress until cancelled.
     */
    final class ProgressReporter implements HttpDownload.Listener {

        volatile boolean cancelled;
        private Intent requestIntent;
        private String fromUri;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // 5% of the total size, but no less than 2 MiB
        @Override
        public final int getProgressInterval() {
            // E.g. a 100 MiB total gives 5 MiB, a 10 MiB total gives 0.5 MiB, which is raised to 2
            // MiB, and an unset total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no more PROGRESS broadcasts are sent; the cancel flag is returned to
            // the caller either way.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    broadcastIntent.putExtras(requestIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        /**
         * Until this is called totalBytes is 0, so progress broadcasts report a total of 0 and the
         * interval stays at 2 MiB.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

}
