/*
 * Runs download requests, which arrive as intents, one at a time on the IntentService worker
 * thread, and reports each stage as a local broadcast: DOWNLOADING and PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR, each carrying the request's extras plus the source URI. onHandleIntent reads
 * the request extras, and downloadFile resolves the target file, holds a Wi-Fi lock and passes the
 * work to Downloader.download with a ProgressListener. Cancel intents are matched in
 * onStartCommand on the main thread against the volatile fromUri and timestamp of the running
 * request. A match sets the cancelled flags that the worker side reads. onCreate must set
 * broadcastManager before any broadcast is sent.
 */
package com.pelverel.mobilelegendsmp3;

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

/**
 * An {@link IntentService} subclass for handling asynchronous download requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * URI of the request currently being handled, written on the worker thread and read by
     * onStartCommand on the main thread to match cancel requests.
     */
    private volatile String fromUri;
    /**
     * Listener of the current download, replaced for each request; onStartCommand and onDestroy
     * set its cancelled flag, which onProgress then hands back to Downloader.
     */
    volatile ProgressListener listener;

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file, broadcasting DOWNLOADING, PROGRESS and ERROR intents along the way.
     *
     * @param downloadUri - the location of the file to download
     * @param accept      - the Accept HTTP header content to send to the server (optional)
     * @param destination - the absolute local path to the downloaded file. If this is a path to a
     *                    directory, the filename will be determined from the URI.
     * @param originalIntent - the intent that started this request; its extras are copied into
     *                      the broadcast intents.
     * @return the downloaded file (or the existing one when not overwriting) - NULL if download
     * failed.
     */
    private File downloadFile(String downloadUri, String destination, String accept, Collection<String> invalidMimeTypes, boolean overwrite, Intent originalIntent) {

        // Returns null without any broadcast; onHandleIntent checks the same two values before
        // calling.
        if (downloadUri == null || destination == null)
            return null;

        File result = new File(destination);

        // For a directory, the file name is guessed from the URI, e.g. a URI ending in /song.mp3
        // yields song.mp3 inside that directory.
        if (result.isDirectory()) {

            String filename = URLUtil.guessFileName(downloadUri, null, null);

            // This is thrown before the try block, so no ERROR broadcast is sent for it.
            if (filename != null)
                result = new File(result, filename);
            else
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

        }

        // With overwrite off, an existing file is returned as it is, with no DOWNLOADING
        // broadcast, and onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite && result.exists())
            return result;

        // A full Wi-Fi lock keeps the Wi-Fi radio active while the transfer runs.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block undoes the
                // acquire.
                wifiLock.setReferenceCounted(false);

                try {
                    // If acquiring fails, the error is only logged and the download goes on
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoex) {
                    uoex.printStackTrace();
                }
            }

            // Reported as TO_PATH; it differs from the requested destination when a file name was
            // appended to a directory.
            String toPath = result.getAbsolutePath();

            /**** DOWNLOADING ****/

            Intent outIntent = new Intent();
            outIntent.setAction("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.DOWNLOADING");
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The request extras are copied first, so the FROM_URI and TO_PATH put below override
            // any same-named keys.
            if (originalIntent != null)
                outIntent.putExtras(originalIntent.getExtras());

            outIntent.putExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI", downloadUri);
            outIntent.putExtra("com.pelverel.mobilelegendsmp3.extra.TO_PATH", toPath);

            broadcastManager.sendBroadcast(outIntent);

            /*** PROGRESS ***/

            this.listener = new ProgressListener(downloadUri, new Intent(originalIntent));

            // The listener holds a copy of the request intent so its PROGRESS broadcasts carry the
            // request's extras; an IOException from here becomes an ERROR broadcast.
            Downloader.download(downloadUri, result, accept, invalidMimeTypes, this.listener);

            return result;

        } catch (IOException ioex) {
            // The message passed on may be null if the exception carries none.
            ioex.printStackTrace();
            this.broadcastError(downloadUri, ioex.getMessage(), originalIntent);
            return null;

        } finally {
            // The isHeld check covers an acquire that failed above; this release runs on success,
            // on error and on any return from the try block.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

    }

    /**
     * Copies every extra of the request intent, then overwrites FROM_URI with the given value.
     */
    private void broadcastCancelled(String uri, Intent originalIntent) {

        Intent outIntent = new Intent();
        outIntent.setAction("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.CANCELLED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            outIntent.putExtras(originalIntent);

        outIntent.putExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(outIntent);

    }

    /**
     * The uri may be null when called for a request missing its parameters.
     */
    private void broadcastError(String uri, String message, Intent originalIntent) {

        Intent outIntent = new Intent();
        outIntent.setAction("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            outIntent.putExtras(originalIntent);

        outIntent.putExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI", uri);
        outIntent.putExtra("com.pelverel.mobilelegendsmp3.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(outIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is set before the first
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marking both flags lets an in-flight download end at its next progress callback when the
        // service is destroyed.
        cancelled = true;
        if (this.listener != null) {
            this.listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel was handled in onStartCommand; it is no download request.
        if ("com.pelverel.mobilelegendsmp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        // These are volatile fields because cancel requests arrive in onStartCommand on another
        // thread and compare against them. A cancel stops only the request it arrives during.
        this.cancelled = false;
        this.fromUri = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the age check in onStartCommand.
        this.timestamp = intent.getLongExtra("com.pelverel.mobilelegendsmp3.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.ACCEPT_HEADER");
        ArrayList<String> invalidMimeTypes = intent.getStringArrayListExtra("com.pelverel.mobilelegendsmp3.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is on unless the request turns it off.
        boolean overwrite = intent.getBooleanExtra("com.pelverel.mobilelegendsmp3.extra.OVERWRITE", true);

        // Either value missing yields an ERROR broadcast, whose FROM_URI may then be null.
        if (fromUri == null || toPath == null) {

            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);

        } else {

            File downloadedFile = this.downloadFile(fromUri, toPath, acceptHeader, invalidMimeTypes, overwrite, intent);

            // Cancellation is checked first, so a cancelled request reports CANCELLED even when a
            // file came back; a null result without a cancel adds nothing here because
            // downloadFile already broadcast ERROR.
            if (this.cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {

                String path = downloadedFile.getAbsolutePath();

                Intent outIntent = new Intent();
                outIntent.setAction("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.DOWNLOADED");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null)
                    outIntent.putExtras(intent.getExtras());

                outIntent.putExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI", fromUri);
                outIntent.putExtra("com.pelverel.mobilelegendsmp3.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(outIntent);

            }

        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker
     * thread is still busy with a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals("com.pelverel.mobilelegendsmp3.FileDownloader.action.CANCEL")) {

                String uri = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI");
                // Example: with a running request stamped 2000, a cancel stamped 1500 is ignored,
                // while a cancel stamped 0 skips the age check.
                long timestamp = intent.getLongExtra("com.pelverel.mobilelegendsmp3.extra.TIMESTAMP", 0);
                boolean timestampsOkay = true;

                // A cancel request older than the current download is ignored
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
                    timestampsOkay = false;

                // A cancel with no URI stops whatever is running; an empty URI stops nothing;
                // otherwise the URI must equal fromUri and pass the timestamp check.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampsOkay)) {
                    cancelled = true;
                    if (this.listener != null) {
                        this.listener.cancelled = true;
                    }
                }

            }
        }

        // The superclass queues every intent for onHandleIntent, cancel intents included, and
        // onHandleIntent skips those.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Timestamp of the current request, 0 when the request had none.
     */
    private volatile long timestamp;
    /**
     * Set on the main thread and read on the worker thread after downloadFile returns.
     */
    private volatile boolean cancelled;

    /**
     * Broadcasts download progress for a single URI and reports whether the
     * download has been cancelled.
     */
    private final class ProgressListener implements Downloader.ProgressCallback {

        private String url;
        private Intent intent;
        /**
         * Stays 0 until Downloader calls setTotalBytes.
         */
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getUpdateThreshold() {

            // Example: a 100 MB total gives a 5 MB step; a 20 MB total gives 1 MB, raised to the 2
            // MB floor; an unknown total of 0 also gives 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // Update at 5% increment (or 2MB when using less than a 40MB file)

        }

        @Override
        public final boolean onProgress(long bytesPulled) {

            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!this.cancelled) {
                Intent outIntent = new Intent();
                outIntent.setAction("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.PROGRESS");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (this.intent != null)
                    outIntent.putExtras(this.intent.getExtras());

                outIntent.putExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI", this.url);
                outIntent.putExtra("com.pelverel.mobilelegendsmp3.extra.PROGRESS_BYTES", bytesPulled);
                outIntent.putExtra("com.pelverel.mobilelegendsmp3.extra.TOTAL_BYTES", this.totalBytes);
                broadcastManager.sendBroadcast(outIntent);
            }

            // Returning true tells Downloader the download has been cancelled.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            this.totalBytes = bytes;
        }
    }
}
