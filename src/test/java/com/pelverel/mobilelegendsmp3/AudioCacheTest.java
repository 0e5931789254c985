/*
 * Drives the audio cache in Robolectric tests. Maps are written with AudioCacheMap.save, then
 * loaded, saved, merged or updated through the services, and the local broadcasts the services
 * answer with are awaited and checked. Two tests hold a service inside a running load or save by
 * pointing it at a named pipe made with mkfifo, so a cancel arrives mid-task. The rest drive a map
 * directly to check merging and file naming.
 */
package com.pelverel.mobilelegendsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioCacheTest extends ServiceTestCase {

    /**
     * The last test shows createFileName turning this uri into one.mp3, the name later tests give
     * its file.
     */
    private static final String URI = "http://host/music/one.mp3";
    private static final String OTHER_URI = "http://host/music/two.mp3";
    /**
     * Prefix of the loader's actions and broadcasts, built as package + service name + "." like
     * the saver's prefix.
     */
    private static final String LOADER = "com.pelverel.mobilelegendsmp3.AudioCacheLoader.";

    /**
     * A fresh CancellationFlag is never cancelled, so save either renames the .part file onto the
     * named file or throws; the map is returned so callers can reach getDirectory.
     */
    private AudioCacheMap saveMap(String filename, String uri, String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(uri, fileName);
        map.setCached(uri, true);
        map.save(app, filename, new CancellationFlag());
        return map;
    }

    @Test
    public void selectedFileLoadsIntoCurrentItems() throws Exception {
        AudioCacheMap saved = saveMap("a.cache", URI, "one.mp3");
        listen(CACHE + "broadcast.LOADED");
        AudioCacheService service = bindCache();

        service.selectFile("a.cache", false);
        assertEquals("a.cache", await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(URI));
        // getPath joins getDirectory with the stored file name, so the loaded item yields
        // directory + "/one.mp3".
        assertEquals(saved.getDirectory() + "/one.mp3", service.getPath(URI));

        // A file loaded while another is current can be loaded again.
        saveMap("b.cache", OTHER_URI, "two.mp3");
        listen(LOADER + "broadcast.LOADED");
        Intent loadOther = cacheAction("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "b.cache");
        start(AudioCacheService.class, loadOther);
        assertEquals("b.cache", await(LOADER + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        start(AudioCacheService.class, loadOther);
        // Starting the same load a second time still queues a service rather than being skipped.
        assertNotNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void loadingMissingFileIsAnError() throws Exception {
        listen(CACHE + "broadcast.ERROR");
        start(AudioCacheService.class, cacheAction("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.cache"));
        // The file was never saved, so no cache file exists for "none.cache"; the error answer's
        // FILE extra is expected to be "".
        assertEquals("", await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void loaderCancelStopsRunningLoadOnly() throws Exception {
        saveMap("a.cache", URI, "one.mp3");
        File fifo = app.getFileStreamPath("slow.cache");
        // mkfifo exits 0 on success; a pipe in place of the cache file lets the test decide when
        // the loader's read can proceed.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        listen(LOADER + "broadcast.CANCELLED", LOADER + "broadcast.LOADED", LOADER + "broadcast.ERROR");
        Intent loadA = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "a.cache");
        AudioCacheLoader loader = start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "slow.cache"));
        // Opening the pipe waits for the loader to open it, so its load is running.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fifo))) {
            start(AudioCacheLoader.class, loadA);
            start(AudioCacheLoader.class, new Intent(LOADER + "action.CANCEL", null, app, AudioCacheLoader.class));
            // The cancel must leave the loader running, or the two queued loads of a.cache would
            // never run.
            assertFalse(shadowOf(loader).isStoppedBySelf());
            start(AudioCacheLoader.class, loadA);
            // A count of zero lets the blocked read finish; the cancel has already arrived, so the
            // loader answers CANCELLED.
            out.writeInt(0);
        }
        assertEquals("slow.cache", await(LOADER + "broadcast.CANCELLED").getStringExtra(EXTRA + "FILENAME"));
        assertNull(AudioCacheService.getCacheMap("slow.cache"));
        // The load queued before the cancel still runs, and the cancel itself is no load.
        assertEquals("a.cache", await(LOADER + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The second load of a.cache, queued after the cancel, runs as well.
        await(LOADER + "broadcast.LOADED");
        assertNull(take(LOADER + "broadcast.ERROR"));
    }

    @Test
    public void saveWritesItemsOnlyWhenChanged() throws Exception {
        listen(CACHE + "broadcast.SAVED");
        AudioCacheService service = bindCache();
        service.setCached(URI, true);
        service.setItemStatus(URI, CacheItem.Status.DOWNLOADED);

        // With ONLY_IF_CHANGED the service is expected to skip the save when nothing changed since
        // the last one.
        Intent save = cacheAction("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "s.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        start(AudioCacheService.class, save);
        assertEquals("s.cache", await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap loaded = loadMap("s.cache");
        assertTrue(loaded.isCached(URI));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem(URI).status);

        start(AudioCacheService.class, save);
        // Nothing changed since the first save, so no saver is started.
        assertNull(shadowOf(app).peekNextStartedService());

        // A change made while a save runs is still unsaved when that save ends.
        start(AudioCacheService.class, cacheAction("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "s.cache"));
        // A short pause lets the save begin before the status change below.
        Thread.sleep(2);
        service.setItemStatus(URI, CacheItem.Status.READY);
        await(CACHE + "broadcast.SAVED");
        start(AudioCacheService.class, save);
        // The change made during the save counts as unsaved, so the conditional save starts a
        // service again.
        assertNotNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void saverCancelStopsRunningSaveOnly() throws Exception {
        String saver = "com.pelverel.mobilelegendsmp3.AudioCacheSaver.";
        AudioCacheMap big = new AudioCacheMap(null);
        // Ten thousand items write far more than a pipe buffers, so save blocks inside its loop
        // until the test reads.
        for (int i = 0; i < 10000; i++) {
            big.setCached(URI + i, true);
        }
        AudioCacheService.putCacheMap("big.cache", big);
        AudioCacheService.putCacheMap("small.cache", new AudioCacheMap(null));
        // The pipe takes the name of save's temporary ".part" file, so every write lands in it.
        File fifo = app.getFileStreamPath("big.cache.part");
        fifo.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        listen(saver + "broadcast.CANCELLED", saver + "broadcast.SAVED");
        AudioCacheSaver service = start(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "big.cache"));
        // The saver fills the pipe and waits, so its save is running until the pipe is read.
        try (FileInputStream in = new FileInputStream(fifo)) {
            start(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "small.cache"));
            // onStartCommand flips the running save's flag on the main thread; the small.cache
            // request later gets its own CancellationFlag and is unaffected.
            start(AudioCacheSaver.class, new Intent(saver + "action.CANCEL", null, app, AudioCacheSaver.class));
            assertFalse(shadowOf(service).isStoppedBySelf());
            // Draining lets the blocked writes finish; the loop then sees the flag, stops, and
            // save deletes the part file instead of renaming it.
            while (in.read(new byte[8192]) != -1) {
            }
        }
        assertEquals("big.cache", await(saver + "broadcast.CANCELLED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("small.cache", await(saver + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeAndDeleteTakesInOtherFile() throws Exception {
        saveMap("other.cache", URI, "one.mp3");
        listen(CACHE + "broadcast.LOADED");
        AudioCacheService service = bindCache();

        start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("other.cache", await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(URI));
        // The other file's deletion is waited for by polling, since it is not part of the LOADED
        // answer.
        until(() -> !app.getFileStreamPath("other.cache").exists());
        assertTrue(AudioCacheService.isNotFound(app, "other.cache"));
    }

    @Test
    public void boundCallerChangesItemsAndEachStatusIsBroadcast() throws Exception {
        listen(CACHE + "broadcast.STATUS_CHANGE");
        AudioCacheService service = bindCache();
        assertFalse(service.hasItem(URI));

        service.setItemStatus(URI, CacheItem.Status.QUEUED);
        // setStatus returns early when the status is unchanged, so this call tells no listener and
        // only two changes are broadcast.
        service.setItemStatus(URI, CacheItem.Status.QUEUED);
        service.setItemStatus(URI, CacheItem.Status.ERROR);
        service.setProgress2(URI, 40);
        service.setCached(URI, true);
        assertTrue(service.hasItem(URI));
        assertTrue(service.isCached(URI));
        assertEquals(40, service.getItem(URI).progress);
        // The item is cached but has no file name, and getPath returns "" whenever fileName is
        // empty.
        assertEquals("", service.getPath(URI));

        List<String> changes = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Intent change = await(CACHE + "broadcast.STATUS_CHANGE");
            changes.add(change.getStringExtra(EXTRA + "FILE") + " " + change.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(Arrays.asList(URI + " QUEUED", URI + " ERROR"), changes);
    }

    @Test
    public void updaterRecordsDownloadInCacheFile() throws Exception {
        AudioCacheMap saved = saveMap("u.cache", OTHER_URI, "two.mp3");
        // The updater keeps only File.getName of PATH, so getPath rebuilds this same path from the
        // shared directory.
        String path = saved.getDirectory() + "/one.mp3";
        String updater = "com.pelverel.mobilelegendsmp3.AudioCacheUpdater.";
        listen(updater + "broadcast.SAVED");

        start(AudioCacheUpdater.class, new Intent(updater + "action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "u.cache").putExtra(EXTRA + "KEY", URI).putExtra(EXTRA + "PATH", path));
        Intent answer = await(updater + "broadcast.SAVED");
        assertEquals(Arrays.asList(URI, path), Arrays.asList(answer.getStringExtra(EXTRA + "KEY"), answer.getStringExtra(EXTRA + "PATH")));
        AudioCacheMap loaded = loadMap("u.cache");
        assertEquals(path, loaded.getPath(URI));
        assertTrue(loaded.isCached(URI));
        // The item read back from u.cache survives, since the updater adds to the existing map
        // before saving.
        assertTrue(loaded.isCached(OTHER_URI));
    }

    @Test
    public void mergeKeepsOwnCachedFileAndDeletesOtherCopy() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((uri, path, success) -> deleted.add(uri + " " + path + " " + success));
        map.setFileName(URI, "one.mp3");
        map.setCached(URI, true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName(URI, "one-1.mp3");
        other.setCached(URI, true);
        other.setFileName(OTHER_URI, "two.mp3");
        other.setCached(OTHER_URI, true);
        File copy = new File(map.getDirectory(), "one-1.mp3");
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());

        // Both maps cache URI in different files, so this map keeps one.mp3 and deletes one-1.mp3;
        // OTHER_URI is missing here, so the other's item is taken in.
        map.merge(other);
        assertEquals(map.getDirectory() + "/one.mp3", map.getPath(URI));
        assertTrue(map.isCached(OTHER_URI));
        assertFalse(copy.exists());
        // The listener receives the uri, the deleted path and true, because the copy existed
        // before the merge.
        assertEquals(Arrays.asList(URI + " " + copy.getPath() + " true"), deleted);
    }

    @Test
    public void createdFileNameIsNotUsedByAnotherItem() {
        AudioCacheMap map = new AudioCacheMap(null);
        // isUsedByOther skips the item's own uri, so asking again for URI gives one.mp3 once more.
        map.setFileName(URI, map.createFileName(URI));
        assertEquals("one.mp3", map.createFileName(URI));
        // A different uri whose guessed name is also one.mp3 splits into "one" and ".mp3", and i =
        // 1 yields one-1.mp3, which no item uses.
        assertEquals("one-1.mp3", map.createFileName("http://other/one.mp3"));
    }
}
