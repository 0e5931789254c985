/*
 * Tests Audio324211_PlaylistManager's save, load, expand and cancel requests, and the failures it
 * reports. Before each test, a two-track playlist is set as current and the five manager
 * broadcasts are registered. Requests are intents whose action is built from getActionPrefix, with
 * the file name in an extra. Results are read from the broadcasts' STATUS, FILENAME and
 * PLAYLIST_ID extras, from getCurrentPlaylist, from AudioService.playlist and from readStatus.
 */
package com.pelverel.mobilelegendsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.pelverel.mobilelegendsmp3.Playlist.PlaylistExpander;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistManagerTest extends ServiceTestCase {

    /**
     * Broadcast actions and extras use different prefixes; both must match the manager exactly, so
     * keep them as they are.
     */
    private static final String BROADCAST = "com.pelverel.mobilelegendsmp3.Audio324211.PlaylistManager.broadcast.";
    private static final String MANAGER_EXTRA = "com.pelverel.mobilelegendsmp3.PlaylistManager.extra.";
    private static final String LOADED = BROADCAST + "PLAYLIST_LOADED";
    private static final String NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private static final String SAVED = BROADCAST + "PLAYLIST_SAVED";
    private static final String ERROR = BROADCAST + "ERROR";

    @Before
    public void listenToManager() {
        listen(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        Audio324211_PlaylistManager.setCurrentPlaylist(playlist());
    }

    private static Playlist playlist() {
        PlaylistExpander expander = new PlaylistExpander("id7", "Heroes");
        expander.baseUrl = "http://host/";
        expander.prefix = "p-";
        expander.tag = "tag";
        expander.suffix = ".mp3";
        return expander.setResources(new String[] {"a", "b"}, new String[] {"A", "B"},
                new String[] {"about a", "about b"}, new String[] {"x", "y"}).build();
    }

    private Intent request(String action, String filename) {
        Intent intent = new Intent(Audio324211_PlaylistManager.getActionPrefix() + "action." + action, null, app, Audio324211_PlaylistManager.class);
        return intent.putExtra(MANAGER_EXTRA + "FILENAME", filename);
    }

    private void manager(Intent intent) {
        start(Audio324211_PlaylistManager.class, intent);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(MANAGER_EXTRA + "STATUS");
    }

    /**
     * Flattening to a list lets assertEquals compare every playlist and track field at once and
     * show which field differs.
     */
    private static List<String> describe(Playlist playlist) {
        List<String> fields = new ArrayList<>(Arrays.asList(playlist.playlistId, playlist.title, playlist.baseUrl, playlist.prefix, playlist.tag, playlist.suffix));
        for (Playlist.Track track : playlist.tracks) {
            fields.addAll(Arrays.asList(track.uri, track.title, track.description, track.type));
        }
        return fields;
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        Playlist original = Audio324211_PlaylistManager.getCurrentPlaylist();
        manager(request("SAVE", "list.bin"));
        assertEquals("list.bin", await(SAVED).getStringExtra(MANAGER_EXTRA + "FILENAME"));

        // Clearing the current playlist makes sure a passing check comes from the load, not from
        // the playlist left over from setup.
        Audio324211_PlaylistManager.setCurrentPlaylist(null);
        manager(Audio324211_PlaylistManager.createLoadIntent(app, "list.bin"));
        assertEquals("id7", await(LOADED).getStringExtra(MANAGER_EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio324211_PlaylistManager.getCurrentPlaylist();
        assertEquals(describe(original), describe(loaded));
        assertEquals("http://host/p-b.mp3", loaded.tracks.get(1).uri);
        // Loading also installs the playlist in AudioService and marks the status FRESH.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistState.FRESH, Audio324211_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandBuildsTracksFromArraysThenSaves() throws Exception {
        // Platform string arrays serve as data. The file and type arrays are the same, and so are
        // the title and description arrays, which is why the last track's fields repeat.
        String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = app.getResources().getStringArray(android.R.array.postalAddressTypes);
        manager(request("EXPAND", "expanded.bin")
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("id7", await(EXPANDED).getStringExtra(MANAGER_EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio324211_PlaylistManager.getCurrentPlaylist();
        assertEquals(files.length, expanded.tracks.size());
        Playlist.Track last = expanded.tracks.get(files.length - 1);
        assertEquals(Arrays.asList("http://host/p-" + files[files.length - 1] + ".mp3", titles[files.length - 1], titles[files.length - 1], files[files.length - 1]),
                Arrays.asList(last.uri, last.title, last.description, last.type));
        assertSame(expanded, AudioService.playlist);
        assertEquals("expanded.bin", await(SAVED).getStringExtra(MANAGER_EXTRA + "FILENAME"));
        // SAVE_AFTER_EXPANDING makes the manager save after expanding, and the status then reads
        // SAVED.
        assertEquals(PlaylistState.SAVED, Audio324211_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelledManagerReportsEachRequestCancelledOnce() throws Exception {
        // After CANCEL, the load and the expand should each report a single CANCELLED status. The
        // save with an empty name still fails with ERROR_SAVING.
        manager(request("CANCEL", null));
        manager(Audio324211_PlaylistManager.createLoadIntent(app, "list.bin"));
        manager(request("EXPAND", ""));
        manager(request("SAVE", ""));

        List<String> statuses = new ArrayList<>();
        // Statuses are collected until ERROR_SAVING arrives, so an extra or repeated cancellation
        // would show up in the exact list compared below.
        do {
            statuses.add(status(await(ERROR)));
        } while (!statuses.contains("ERROR_SAVING"));
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING", "ERROR_SAVING"), statuses);
    }

    @Test
    public void loadAndExpandReportFailures() throws Exception {
        manager(request("SAVE", "old.bin"));
        await(SAVED);
        // Backdating the file by two days (2 × 86,400,000 ms) makes loading it report STALE.
        app.getFileStreamPath("old.bin").setLastModified(System.currentTimeMillis() - 2 * 86400000L);

        manager(Audio324211_PlaylistManager.createLoadIntent(app, "missing.bin"));
        assertEquals("NOT_FOUND", status(await(NOT_LOADED)));
        manager(request("LOAD", "old.bin"));
        assertEquals("STALE", status(await(NOT_LOADED)));
        // An empty file name counts as an error, not as NOT_FOUND, so it arrives on the ERROR
        // broadcast.
        manager(Audio324211_PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", status(await(ERROR)));

        // With no current playlist, there is nothing to expand.
        Audio324211_PlaylistManager.setCurrentPlaylist(null);
        manager(request("EXPAND", "x.bin"));
        assertEquals("ERROR_EXPANDING", status(await(ERROR)));
    }
}
