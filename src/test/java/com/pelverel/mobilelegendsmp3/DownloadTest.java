/*
 * Tests FileDownloader and AudioCacheService against a loopback HTTP server that serves one fixed
 * 3 MB payload. The server answers 404 for paths containing "missing" and labels ".html" paths
 * text/html. For "slow" paths it sends half of the declared body, then blocks until the release
 * latch opens. Each test registers its broadcasts with listen before starting a service, then
 * reads results with await. The tests check the broadcasts, the files on disk, the cache state and
 * the server's request counter.
 */
package com.pelverel.mobilelegendsmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTest extends ServiceTestCase {

    /**
     * Ends with a dot so that "broadcast.X" and "action.X" can be appended directly.
     */
    private static final String DOWNLOADER = "com.pelverel.mobilelegendsmp3.FileDownloader.";
    /** Larger than the downloader's 2 MB progress step. */
    private static final byte[] AUDIO = new byte[3 * 1024 * 1024];

    static {
        // The fixed seed gives the same bytes on every run, and the random content means a
        // truncated or reordered file fails assertArrayEquals.
        new Random(7).nextBytes(AUDIO);
    }

    private HttpServer server;
    private String song;
    /**
     * Counts every request that reaches the server, failed ones included, so a test can prove that
     * a call never went to the network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Opens once: either a test counts it down to finish slow responses, or stopServer does after
     * the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /** Serves the audio on loopback; "slow" paths stop halfway until released, html is refused. */
    @Before
    public void serveAudio() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool keeps a slow exchange that is blocked on the latch from holding up the
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        // The last path segment, song.mp3, becomes the file name when the target is a folder;
        // tests derive other URLs by replacing "song" or ".mp3".
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/song.mp3";
    }

    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        boolean slow = path.contains("slow");
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
        // A slow response declares twice the payload (6,291,456 bytes) but sends only 3,145,728
        // before blocking, so the client still waits for more data. A 404 response still carries
        // the full body.
        exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, slow ? 2 * AUDIO.length : AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(AUDIO);
            if (slow) {
                // Flushing pushes the first half to the client, so it can broadcast PROGRESS while
                // the handler is blocked.
                out.flush();
                release.await();
                out.write(AUDIO);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared when it threw.
            Thread.currentThread().interrupt();
        }
    }

    @After
    public void stopServer() {
        // Opening the latch first lets a handler still blocked in a slow response finish before
        // the server shuts down.
        release.countDown();
        server.stop(0);
    }

    /**
     * Lists text/html as unacceptable, so the downloader rejects any response with that
     * Content-Type.
     */
    private Intent fetch(String uri, String toPath) {
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", toPath)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void downloaderFetchesIntoFolder() throws Exception {
        listen(DOWNLOADER + "broadcast.DOWNLOADING", DOWNLOADER + "broadcast.PROGRESS", DOWNLOADER + "broadcast.DOWNLOADED");
        File folder = app.getFilesDir();
        start(FileDownloader.class, fetch(song, folder.getPath()));

        // The target was a folder, so the file should be named after the URL's last segment.
        String path = new File(folder, "song.mp3").getPath();
        assertEquals(path, await(DOWNLOADER + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        // The first PROGRESS broadcast must report the full 3,145,728-byte size.
        assertEquals(AUDIO.length, await(DOWNLOADER + "broadcast.PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(path, await(DOWNLOADER + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloaderReportsErrorsAndKeepsExistingFile() throws Exception {
        listen(DOWNLOADER + "broadcast.ERROR", DOWNLOADER + "broadcast.DOWNLOADED");
        String toPath = new File(app.getFilesDir(), "song.mp3").getPath();
        // Replacing "song" gives a "missing" path, so the server answers 404 and the error message
        // must name that code.
        start(FileDownloader.class, fetch(song.replace("song", "missing"), toPath));
        assertTrue(await(DOWNLOADER + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // The ".html" path makes the server return text/html, which this intent lists as
        // unacceptable.
        start(FileDownloader.class, fetch(song.replace(".mp3", ".html"), toPath));
        assertTrue(await(DOWNLOADER + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // Neither failed request may leave a file, partial or empty, at the target.
        assertFalse(new File(toPath).exists());
        start(FileDownloader.class, fetch(null, toPath));
        assertEquals(app.getString(R.string.error_invalid_parameters), await(DOWNLOADER + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // A one-byte file stands in for an earlier download; the last assertion checks that it is
        // still one byte long.
        Files.write(new File(toPath).toPath(), new byte[] {1});
        start(FileDownloader.class, fetch(song, toPath).putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(toPath, await(DOWNLOADER + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // Two requests: the 404 and the html one. The null-URI request and the no-overwrite
        // download never reached the server.
        assertEquals(2, requests.get());
        assertEquals(1, new File(toPath).length());
    }

    @Test
    public void downloaderCancelStopsDownloadOfThatUri() throws Exception {
        listen(DOWNLOADER + "broadcast.PROGRESS", DOWNLOADER + "broadcast.CANCELLED", DOWNLOADER + "broadcast.ERROR", DOWNLOADER + "broadcast.DOWNLOADED");
        // Both the URL and the target file are named "slow", so the server blocks halfway through
        // this download.
        String slow = song.replace("song", "slow");
        File file = new File(app.getFilesDir(), "slow.mp3");
        String queued = new File(app.getFilesDir(), "song.mp3").getPath();
        FileDownloader downloader = start(FileDownloader.class, fetch(slow, file.getPath()));
        // Waiting for PROGRESS makes sure the slow transfer is in flight before the second
        // download is queued and the cancel is sent.
        await(DOWNLOADER + "broadcast.PROGRESS");
        start(FileDownloader.class, fetch(song, queued));

        // The cancel names the download by its source URI only.
        start(FileDownloader.class, new Intent(DOWNLOADER + "action.CANCEL", null, app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", slow));
        // A download is still queued, so cancelling must not stop the service.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        release.countDown();
        assertEquals(slow, await(DOWNLOADER + "broadcast.CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        // The cancelled download's partial file must be gone.
        assertFalse(file.exists());
        // The download queued behind the cancelled one still runs to the end.
        assertEquals(queued, await(DOWNLOADER + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The cancel itself is no request: the next error is the next request's.
        start(FileDownloader.class, fetch(null, file.getPath()));
        assertNull(await(DOWNLOADER + "broadcast.ERROR").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void cacheDownloadsUriOnceThenFindsItCached() throws Exception {
        // Listening starts before the first start, so no early broadcast is lost.
        listen(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE");
        Intent download = cacheAction("DOWNLOAD").putExtra(EXTRA + "FROM_URI", song);
        AudioCacheService service = start(AudioCacheService.class, download);

        await(CACHE + "broadcast.DOWNLOADING");
        String path = await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // take returns the oldest matching broadcast first, so this checks that the three statuses
        // arrived in this order.
        for (String status : Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED")) {
            assertEquals(status, await(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(service.getPath(song), path);
        assertTrue(service.isCached(song));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

        // Sending the same intent again must be answered from the cache. The foreground state must
        // end, and the server still sees only the one request.
        start(AudioCacheService.class, download);
        assertEquals(path, await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, requests.get());
    }

    @Test
    public void cacheStartsNothingWithoutConnection() {
        AudioCacheService service = bindCache();
        // No active network, so the request must be refused before any service intent is queued.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadNoOverwrite(song));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void cacheDeletesCachedFile() throws Exception {
        listen(CACHE + "broadcast.DELETED");
        AudioCacheService service = bindCache();
        // Builds a cache entry by hand: a file in the cache directory, its name in the map, and
        // the cached flag.
        File file = new File(service.cacheMap.getDirectory(), "gone.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.cacheMap.setFileName(song, "gone.mp3");
        service.setCached(song, true);

        start(AudioCacheService.class, cacheAction("DELETE").putExtra(EXTRA + "FROM_URI", song));
        assertEquals(file.getPath(), await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(song));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        listen(CACHE + "broadcast.DOWNLOADED");
        AudioCacheService service = bindCache();
        // The parent folder may not exist yet, so it is created before the download writes there.
        String toPath = service.cacheMap.getDirectory() + "/song.mp3";
        new File(toPath).getParentFile().mkdirs();

        // AUDIO_CACHE_FILENAME sends the record to the map stored in "other.cache". The assertions
        // then read that map back and check that the service's own map gained nothing.
        start(FileDownloader.class, fetch(song, toPath).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.cache"));
        assertEquals(song, await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap other = loadMap("other.cache");
        assertTrue(other.isCached(song));
        assertEquals(toPath, other.getPath(song));
        assertFalse(service.hasItem(song));
    }
}
