package com.jalverel.ceramah.dasad.latif.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file from a given URI. Sends Intents (broadcasts) with results.
 *
 * @see #FILE_DOWNLOADER_DOWNLOADING_ACTION
 * @see #FILE_DOWNLOADER_PROGRESS_ACTION
 * @see #FILE_DOWNLOADER_DOWNLOADED_ACTION
 * @see #FILE_DOWNLOADER_CANCELLED_ACTION
 * @see #FILE_DOWNLOADER_ERROR_ACTION
 * @see #EXTRA_FROM_URI
 * @see #EXTRA_ERROR_MESSAGE
 * @see #EXTRA_TIMESTAMP
 * @see #EXTRA_TO_PATH
 * @see #EXTRA_PROGRESS_BYTES
 * @see #EXTRA_TOTAL_BYTES
 */
public class FileDownloader extends IntentService {

    /**
     * Intent action to cancel a download. Optional Intent extra parameters:
     * EXTRA_FROM_URI and EXTRA_TIMESTAMP.
     */
    public static final String FILE_DOWNLOADER_CANCEL_ACTION = "com.jalverel.ceramah.dasad.latif.offline.FileDownloader.action.CANCEL";
    /**
     * Broadcast Intent action indicating a Download has started -- includes
     * EXTRA_FROM_URI and EXTRA_TO_PATH extras
     */
    public static final String FILE_DOWNLOADER_DOWNLOADING_ACTION = "com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Broadcast Intent action indicating a Download is in progress -- includes
     * EXTRA_FROM_URI, EXTRA_PROGRESS_BYTES, and EXTRA_TOTAL_BYTES
     */
    public static final String FILE_DOWNLOADER_PROGRESS_ACTION = "com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.PROGRESS";
    /**
     * Broadcast Intent action indicating a Download has completed -- includes
     * EXTRA_FROM_URI and EXTRA_TO_PATH extras
     */
    public static final String FILE_DOWNLOADER_DOWNLOADED_ACTION = "com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Broadcast Intent action indicating a Download has been cancelled -- includes
     * EXTRA_FROM_URI extra
     */
    public static final String FILE_DOWNLOADER_CANCELLED_ACTION = "com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.CANCELLED";
    /**
     * Broadcast Intent action indicating a Download has failed --
     * EXTRA_FROM_URI and EXTRA_ERROR_MESSAGE extras
     */
    public static final String FILE_DOWNLOADER_ERROR_ACTION = "com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.ERROR";
    /**
     * Intent extra indicating the URI to download from
     */
    public static final String EXTRA_FROM_URI = "com.jalverel.ceramah.dasad.latif.offline.extra.FROM_URI";
    /**
     * Intent extra indicating the file download destination
     */
    public static final String EXTRA_TO_PATH = "com.jalverel.ceramah.dasad.latif.offline.extra.TO_PATH";
    /**
     * Intent extra indicating the number of bytes downloaded so far
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.jalverel.ceramah.dasad.latif.offline.extra.PROGRESS_BYTES";
    /**
     * Intent extra indicating the number of bytes to download in total
     */
    public static final String EXTRA_TOTAL_BYTES = "com.jalverel.ceramah.dasad.latif.offline.extra.TOTAL_BYTES";
    /**
     * Intent extra including textual description of an error that occurred during downloading
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.jalverel.ceramah.dasad.latif.offline.extra.ERROR_MESSAGE";
    /**
     * Intent extra including a timestamp to indicate which download
     * invocation an action refers to.
     */
    public static final String EXTRA_TIMESTAMP = "com.jalverel.ceramah.dasad.latif.offline.extra.TIMESTAMP";
    /**
     * Intent boolean extra indicating the ability to overwrite files that
     * already exist.
     */
    private static final String EXTRA_OVERWRITE = "com.jalverel.ceramah.dasad.latif.offline.extra.OVERWRITE";
    /**
     * Accept header value passed to HttpUtils.openConnection; a missing extra yields null.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.jalverel.ceramah.dasad.latif.offline.extra.ACCEPT_HEADER";
    /**
     * String array list extra indicating MIME types which aren't acceptable
     * for the downloadUri file (such as text/html). If the
     * downloadUri content MIME type matches any of these
     * values, a FileNotFoundException is thrown.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.jalverel.ceramah.dasad.latif.offline.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Set in onCreate, so broadcasts must not be sent before the service is created.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand reads it on the main thread while onHandleIntent writes it
     * on the worker thread.
     */
    private volatile String downloadUri;
    /**
     * A timestamp value which can be used to track and cancel downloads in a
     * particular set.
     */
    private volatile long timestamp;
    /**
     * Set when the download is cancelled or this Service is destroyed
     */
    private volatile boolean cancelled;
    /**
     * Set when onStartCommand broadcasts CANCELLED, so the worker does not repeat it.
     */
    private volatile boolean cancelBroadcast;
    /**
     * Replaced for each download; onStartCommand and onDestroy flag it from the main thread so the
     * worker stops at the next progress callback.
     */
    ProgressTracker progressListener;

    /**
     * Constructor to call superclass with a default Worker thread name.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads file from the specified downloadUri and save in the destination path.
     *
     * @param downloadUri         String with the URI from which to download the file
     * @param toPath               String representing the absolute local file path (including
     *                            filename) to which to save the downloaded file. If this is a
     *                            directory, the filename will be based on the downloadUri.
     * @param acceptHeader        Accept header value to be sent, or null if not
     *                            needed
     * @param unacceptableMimeTypes optional List of MIME types which aren't acceptable
     *                                    for the downloadUri file (such as text/html). If the
     *                                    downloadUri content MIME type matches any of these
     *                                    values, a FileNotFoundException is thrown.
     * @param overwrite           if false, do not download the file if it already exists
     * @param requestIntent       the original Intent requesting the download
     * @return the destination file, or null if the parameters are missing or the download failed
     */
    private File downloadFile(String downloadUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {

        // Null URI or path returns null here without broadcasting; onHandleIntent has already
        // reported these cases as errors.
        if (downloadUri == null) {
            return null;
        }

        if (toPath == null) {
            return null;
        }

        File destFile = new File(toPath);

        // A directory destination takes its filename from the URI, e.g. ".../files/talk.mp3" into
        // "dir" gives "dir/talk.mp3".
        if (destFile.isDirectory()) {
            String filename = URLUtil.guessFileName(downloadUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, filename);
        }

        // Don't download if not overwriting and file already exists.
        if (!overwrite && destFile.exists()) {
            // The existing file counts as a success, so the DOWNLOADED broadcast still goes out
            // with this path.
            return destFile;
        }

        // Acquire a Wi-Fi lock, if possible.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {

            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // whatever acquire did.
                wifiLock.setReferenceCounted(false); // don't worry about multiple locks or unlocks
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // couldn't acquire lock
                    e.printStackTrace();
                }
            }

            String destPathname = destFile.getAbsolutePath();

            // send broadcast intent indicating downloading has started
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(FILE_DOWNLOADER_DOWNLOADING_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                // Request extras are copied first so that the FROM_URI and TO_PATH put afterwards
                // override any with the same keys.
                broadcastIntent.putExtras(requestIntent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, downloadUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, destPathname);
            broadcastManager.sendBroadcast(broadcastIntent);

            // download the file
            progressListener = new ProgressTracker(downloadUri, new Intent(requestIntent));
            HttpURLConnection connection = HttpUtils.openConnection(downloadUri, acceptHeader, null, 30000, 60000);
            // A null connection skips the download and still returns destFile, which is then
            // reported as downloaded.
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && HttpUtils.hasContentType(connection, unacceptableMimeTypes)) {
                    // A FileNotFoundException is an IOException, so it ends in the catch below and
                    // is reported as an error broadcast.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, destFile, progressListener);
            }

            return destFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(downloadUri, e.getMessage(), requestIntent);
        } finally {
            // Checked with isHeld because acquire may have failed and left the lock unheld.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String downloadUri, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FILE_DOWNLOADER_CANCELLED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel-all may carry no extras, so they are checked for null before copying, as in
        // broadcastError.
        if (requestIntent != null && requestIntent.getExtras() != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String downloadUri, String errorMessage, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FILE_DOWNLOADER_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a running download observe cancellation when the service is torn
        // down.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A timestamp of 0 means none was given; the cancel check treats 0 as matching any
        // download.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, overwrite defaults to true, so an existing file is downloaded
        // again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File resultFile = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result because a cancelled download may still return a file;
        // CANCELLED then replaces DOWNLOADED, unless onStartCommand has broadcast it already.
        if (cancelled) {
            if (!cancelBroadcast) {
                broadcastCancelled(downloadUri, intent);
            }
            return;
        }

        if (resultFile != null) {

            // send broadcast intent indicating downloading has successfully completed
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(FILE_DOWNLOADER_DOWNLOADED_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, downloadUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, resultFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action;

        if (intent != null && (action = intent.getAction()) != null) {

            if (action.equals(FILE_DOWNLOADER_CANCEL_ACTION)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                long otherTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel applies if either timestamp is 0 or the cancel is no older than this
                // download, e.g. cancel 500 against download 400 matches and 300 does not.
                boolean isRelatingToThisDownload = (otherTimestamp == 0 || timestamp == 0 || otherTimestamp >= timestamp);

                // A cancel with no URI stops whatever is running; an empty URI never matches
                // anything.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUri) && isRelatingToThisDownload)) {
                    // Set before cancelled, so a worker that sees the cancel also sees it reported
                    cancelBroadcast = true;
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(downloadUri, intent);
                    // Handled here on the main thread because onHandleIntent blocks the worker
                    // until the current download ends.
                    stopSelf();
                }
            }
        }

        // Every intent, cancels included, is still queued to onHandleIntent, where a cancel
        // without FROM_URI only produces an error broadcast.
        return super.onStartCommand(intent, flags, startId);
    }

    final class ProgressTracker implements HttpUtils.ProgressListener {
        /**
         * Volatile because it is written from the main thread and read by the worker in onProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        ProgressTracker(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total with a floor of 2 MiB, e.g. 100 MB gives 5 MB and 10 MB
            // gives 2 MiB; the total stays 0 until setTotalBytes is called.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long byteCount) {
            if (!cancelled) {
                // send broadcast intent reporting the download progress
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(FILE_DOWNLOADER_PROGRESS_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    broadcastIntent.putExtras(requestIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, byteCount);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Returning true is how HttpUtils is told to stop the transfer.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
