/*
 * Keeps the download state of audio items, keyed by source URI, for one selected cache file, and
 * acts as the hub between callers and four worker services: FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Work is started by intent, and each worker's results
 * come back as local broadcasts to one of four inner receivers. The receivers update the current
 * AudioCacheMap and re-announce events as AudioCache.broadcast.* intents. Maps are handed between
 * components through a static registry keyed by cache filename. The activeDownloads count, the
 * pendingDownloads set and the foreground notification move together, and lastChangeTime against
 * lastSaveTime decides whether the map needs saving.
 */
package com.pelverel.mobilelegendsmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Registry of maps by cache filename, shared by every instance and reachable statically
     * through getCacheMap and putCacheMap. It is created on the first put. ConcurrentHashMap
     * rejects null keys and values, which is why a null map removes the entry instead of storing
     * it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file whose map is cacheMap. Downloader broadcasts whose
     * AUDIO_CACHE_FILENAME equals it count as this service's own.
     */
    String currentFilename = "";
    /**
     * Name of the save or load in flight, or "" for none. Worker results for any other name are
     * ignored, and a second request for the same name is not started.
     */
    private String savingFilename, loadingFilename;
    /**
     * A file to load once the running save reports back. Each saver outcome loads it if it is
     * non-empty and then resets it to "".
     */
    private String pendingFilename = "";
    /**
     * Wall-clock milliseconds. lastChangeTime moves on every status change and applied load,
     * lastSaveTime only when a save is confirmed, and saveStartTime marks when the last save
     * began.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose downloader result this service still has to account for. It is set back to null
     * once empty, and isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of requests that currently hold the foreground notification. download raises it and
     * finishDownload lowers it.
     */
    private int activeDownloads;
    /**
     * Optional outside listener that statusListener forwards each status change to when non-null.
     */
    private AudioCache.Listener listener;

    /**
     * Ignores a null or empty filename. A non-null map is stored or replaces the existing entry,
     * and a null map removes it.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the filename. An empty
     * filename, or a file never marked, gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                isNotFound = sp.getBoolean("notfound_" + filename, false);
            }
        }
        return isNotFound;
    }

    /**
     * Keeps the text after the last '/', or after the last '\\' if there is no '/'. For example,
     * "/data/x/song.mp3" gives "song.mp3", a path without separators comes back unchanged, and
     * null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        if (slash >= 0) {
            path = path.substring(slash + 1);
        }
        return path;
    }

    /**
     * Receives AudioCacheMap's report of a file deletion. Success becomes a DELETED broadcast, and
     * failure becomes an ERROR broadcast carrying the formatted unable_to_delete_file message.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(String filename, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(filename, filePath);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built when the instance is constructed, so mapListener must stay declared above it to be
     * non-null here. statusListener, declared below, is attached in onCreate instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Stamping lastChangeTime makes isChangedSinceSave true, so the next saveCurrent writes the
     * map out. Each change is also broadcast as STATUS_CHANGE.
     */
    private AudioCache.Listener statusListener = new AudioCache.Listener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(filename, status);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };
    LocalBroadcastManager broadcastManager;

    /**
     * Handles the five FileDownloader actions. Each needs a non-empty FROM_URI, and it acts only
     * when the download belongs to the current file or its URI is already in the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handled;
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.AUDIO_CACHE_FILENAME");
            // the download was started for the cache file that is currently selected
            boolean isOwn = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // trackDownload adds the URI to pendingDownloads even when download() already
                    // did, so a download started elsewhere for this file is still released later.
                    if (isOwn || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        trackDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    handled = false;
                    // In this block the map is marked cached and DOWNLOADED, then any autoplay
                    // PendingIntent is sent. A cancelled PendingIntent is ignored.
                    if (isOwn || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.pelverel.mobilelegendsmp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.pelverel.mobilelegendsmp3.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // finishDownload runs only for requests this service counted, so
                        // activeDownloads is not lowered for downloads it never raised.
                        if (isOwn || isPending(fromUri)) {
                            handled = true;
                        }
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (handled) {
                            finishDownload();
                        }
                    }
                    // A download made for another cache file is handed to AudioCacheUpdater so
                    // that file's saved cache records it. This happens even when the URI is not in
                    // the current map, and startUpdater does nothing if any of its three values is
                    // empty.
                    if (!isOwn) {
                        String toPath = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.TO_PATH");
                        startUpdater(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isOwn || cacheMap.hasItem(fromUri)) {
                        // Missing byte counts default to 0. Both counts are cast to int for
                        // setProgress.
                        long progress = intent.getLongExtra("com.pelverel.mobilelegendsmp3.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.pelverel.mobilelegendsmp3.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.TO_PATH");
                        String filename;
                        if (toPath != null) {
                            filename = fileNameOf(toPath);
                        } else {
                            filename = "";
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as the foreground notification started in download(),
                        // so each progress event updates that notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isOwn || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // As with DOWNLOADED, the count is released only for own or pending
                        // downloads. Otherwise only the item's status changes.
                        if (isOwn || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
            if ("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isOwn || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // A non-empty downloader message travels in the ERROR_MESSAGE extra
                            // of the error broadcast, with the uri as FILE. An empty or missing
                            // message sends broadcastError, whose FILE is "".
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.pelverel.mobilelegendsmp3.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.pelverel.mobilelegendsmp3.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.pelverel.mobilelegendsmp3.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isOwn || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the three outcomes of AudioCacheSaver for the save named by savingFilename. Each
     * outcome clears savingFilename, so a later save of the same file can start, and then runs any
     * pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.pelverel.mobilelegendsmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save holds what the map had when it started, so isChangedSinceSave is
                    // false only until a status change made since then.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null) {
                        if (pendingFilename.length() > 0) {
                            loadFile(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
            // A cancelled or failed save leaves lastSaveTime unchanged, so isChangedSinceSave
            // stays true and the next saveCurrent tries again.
            if ("com.pelverel.mobilelegendsmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null) {
                        if (pendingFilename.length() > 0) {
                            loadFile(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
            if ("com.pelverel.mobilelegendsmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null) {
                        if (pendingFilename.length() > 0) {
                            loadFile(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra separates a plain load of the
     * current file from a file whose contents are folded into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelverel.mobilelegendsmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean wasDeleted = false;
                    // A plain load is applied only while its file is still the current one.
                    // Results for another file are dropped, but its load has ended.
                    if (!intent.getBooleanExtra("com.pelverel.mobilelegendsmp3.extra.MERGE_AND_DELETE", false)) {
                        if (filename.equals(currentFilename)) {
                            // loadingFilename is cleared only after selectFile. If it still names
                            // this file, a missing registry entry does not make selectFile start
                            // the same load again.
                            selectFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    } else {
                        // A merge is announced as LOADED only when the registry held a map for
                        // that file. The merge marks the map changed through lastChangeTime.
                        wasDeleted = mergeAndDelete(filename);
                        if (wasDeleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
            }
            if ("com.pelverel.mobilelegendsmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.pelverel.mobilelegendsmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FILENAME");
                // A file missing during a merge is marked not found, so isNotFound reports it from
                // then on. A missing plain load is reported as an error only if it is the load in
                // flight.
                if (intent.getBooleanExtra("com.pelverel.mobilelegendsmp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("com.pelverel.mobilelegendsmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FILENAME");
                // Errors from merge loads are dropped, and plain-load errors count only for the
                // load in flight.
                if (!intent.getBooleanExtra("com.pelverel.mobilelegendsmp3.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Writes the flag read by isNotFound, in the same "AudioCacheService" preferences under
     * "notfound_" plus the filename. apply writes asynchronously, and null or empty names are
     * skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    SharedPreferences.Editor edit = sp.edit();
                    if (edit != null) {
                        edit.putBoolean("notfound_" + filename, true);
                        edit.apply();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, matched by the KEY extra, which holds the source URI.
     * Only SAVED is announced to listeners. CANCELLED and ERROR only release a pending download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelverel.mobilelegendsmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.PATH");
                    if (intent.getBooleanExtra("com.pelverel.mobilelegendsmp3.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.pelverel.mobilelegendsmp3.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. If the key was still pending, its count
                    // is also released, after the broadcast.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, filePath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.pelverel.mobilelegendsmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            } else if ("com.pelverel.mobilelegendsmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Saves the current map only when a status change or load happened after the last confirmed
     * save.
     */
    private void saveCurrent() {
        if (!isChangedSinceSave()) {
            return;
        }
        startSaving(currentFilename, cacheMap);
    }

    /**
     * The intent carries only the filename; the map is put in the static registry under that name
     * just before the saver starts. A save for a file already being saved is not started twice,
     * and null or empty names and null maps are ignored.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.pelverel.mobilelegendsmp3.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * For example, a change at 1000 and a save started at 1500 and confirmed give lastSaveTime
     * 1500, so the result is false. A change at 1600, even before the confirmation arrives, makes
     * it true again.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    // Merges the map loaded from the given file into the current one, then deletes that file.
    private boolean mergeAndDelete(String filename) {
        // Only a file other than the current one is merged, and only if the registry holds its
        // map. Otherwise the result is false and nothing changes.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap otherCacheMap = getCacheMap(filename);
            if (otherCacheMap != null) {
                // The other map takes over both listeners and becomes cacheMap, and it is
                // registered under currentFilename. The current file's name therefore keeps
                // pointing at the merged data.
                otherCacheMap.listener = mapListener;
                otherCacheMap.statusListener = statusListener;
                if (otherCacheMap != cacheMap) {
                    if (cacheMap != null) {
                        otherCacheMap.merge(cacheMap);
                    }
                }
                cacheMap = otherCacheMap;

                putCacheMap(currentFilename, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion runs asynchronously, and its result is not used.
                File file = getFileStreamPath(filename);
                final String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                        }
                    }).execute(filePath);
                }
                // Marking the file not found and removing it from the registry keep later lookups
                // from finding the merged-away file.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, before any put, or when nothing is registered under
     * that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Built once and reused for the foreground notification and every progress update. It uses the
     * "audio_cache" channel, which onCreate creates on Android O and later. setOnlyAlertOnce keeps
     * repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is dropped once empty, so pendingDownloads is either null or holds at least one URI.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamping at 0 keeps extra calls from driving the count negative. For example, two downloads
     * give 2; the first end gives 1 and does nothing, and the second gives 0, which saves the map
     * if it changed and removes the notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * The set ignores duplicates, so tracking a URI twice still needs only one removal.
     */
    private void trackDownload(String uriString) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uriString);
    }

    /**
     * Every extra of the downloader's broadcast, including AUTOPLAY and AUTOPLAY_INTENT, is copied
     * first. The three explicit extras are put last so they override any copied values.
     */
    private void startUpdater(String audioCacheFilename, String key, String filePath, Intent src) {
        if (audioCacheFilename == null) {
            return;
        } else if (audioCacheFilename.isEmpty()) {
            return;
        }
        if (key == null) {
            return;
        } else if (key.isEmpty()) {
            return;
        }
        if (filePath == null) {
            return;
        } else if (filePath.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.pelverel.mobilelegendsmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (src != null) {
            intent.putExtras(src.getExtras());
        }
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.KEY", key);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.PATH", filePath);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * FILE is "", so receivers cannot tie this error to a particular item.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mobilelegendsmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so receivers get it back with CacheItem.Status.valueOf.
     */
    void broadcastStatus(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mobilelegendsmp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.STATUS", status.name());
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike saveCurrent, this saves without checking for changes.
     */
    void save(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Both setters do nothing when cacheMap is null, which is the case after onDestroy.
     */
    public void setProgress2(String filename, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(filename, progress);
        }
    }

    public void setItemStatus(String filename, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, status);
        }
    }

    void broadcastDownloaded(String uriString, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mobilelegendsmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI", uriString);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * When the registry has no map for the file, a fresh empty map is registered and a load
     * started; the loaded result later returns through LOADED, which calls this again with merge
     * true. When a map is registered, it takes over both listeners and, if merge is set, absorbs
     * the previous current map. currentFilename changes last either way.
     */
    void selectFile(String filename, boolean merge) {
        AudioCacheMap otherCacheMap = getCacheMap(filename);
        if (otherCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            otherCacheMap.listener = mapListener;
            otherCacheMap.statusListener = statusListener;
            if (merge) {
                if (cacheMap != null && otherCacheMap != cacheMap) {
                    otherCacheMap.merge(cacheMap);
                }
            }
            cacheMap = otherCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when a download is already pending, is started, or the item is already on disk.
     * Returns false when there is no map, the URI is empty or no connection is available.
     * overwrite only decides whether an existing cached copy ends the request early.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count is raised and the foreground notification shown before any checks. A request
        // that starts no download releases its count again through finishDownload.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has gone from disk falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getPath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    finishDownload();
                    return true;
                }
            }
            // Queues the item, gives it a target filename in the map's directory, and starts
            // FileDownloader. The current filename and a timestamp go with the request, and
            // text/html responses are listed as unacceptable. The held count is released when the
            // downloader's DOWNLOADED, CANCELLED or ERROR broadcast reaches
            // FileDownloaderReceiver.
            if (ConnectionUtils.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();
                String toFile = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, toFile);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.pelverel.mobilelegendsmp3.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.pelverel.mobilelegendsmp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pelverel.mobilelegendsmp3.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.pelverel.mobilelegendsmp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.pelverel.mobilelegendsmp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayPendingIntent != null) {
                    intent.putExtra("com.pelverel.mobilelegendsmp3.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                }
                intent.putExtra("com.pelverel.mobilelegendsmp3.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.pelverel.mobilelegendsmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                startService(intent);
                trackDownload(fromUri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    public boolean downloadNoOverwrite(String uriString) {
        return download(uriString, false, false, null);
    }

    /**
     * A load of the file already being loaded is not restarted. Starting a load also clears
     * pendingFilename when it names the same file.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelverel.mobilelegendsmp3.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    void broadcastErrorMessage(String filename, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mobilelegendsmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String uriString, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mobilelegendsmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI", uriString);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    public void setCached(String uriString, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(uriString, cached);
        }
    }

    /**
     * Requires a map, a non-empty URI and an available connection, and acts only on cached items.
     * If the file exists, it is deleted asynchronously, true is returned at once, and the map is
     * updated in the callback. If the file is already gone, the map is updated straight away. An
     * empty path returns true and leaves the map unchanged.
     */
    public boolean deleteItem(String uriString) {
        if (cacheMap != null && uriString != null && uriString.length() > 0 && ConnectionUtils.isAvailable()) {
            if (cacheMap.isCached(uriString)) {
                final String filePath = cacheMap.getPath(uriString);
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onDeleteFinished(boolean success) {
                                if (success) {
                                    cacheMap.setCached(uriString, false);
                                    cacheMap.setStatus(uriString, CacheItem.Status.READY);
                                    broadcastDeleted(uriString, filePath);
                                } else {
                                    broadcastErrorMessage(uriString, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                        return true;
                    }
                    cacheMap.setCached(uriString, false);
                    cacheMap.setStatus(uriString, CacheItem.Status.READY);
                }
                return true;
            }
        }
        return false;
    }

    boolean isPending(String uriString) {
        return pendingDownloads != null && uriString != null && pendingDownloads.contains(uriString);
    }

    void broadcastDownloading(String uriString, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mobilelegendsmp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI", uriString);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String uriString, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mobilelegendsmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI", uriString);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map, these queries return CacheItem.empty(), false, false and "" instead of failing.
     */
    public CacheItem getItem(String uriString) {
        if (cacheMap != null) {
            return cacheMap.getItem(uriString);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String uriString) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uriString);
        }
        return false;
    }

    public boolean isCached(String uriString) {
        if (cacheMap != null) {
            return cacheMap.isCached(uriString);
        }
        return false;
    }

    public String getPath(String uriString) {
        if (cacheMap != null) {
            return cacheMap.getPath(uriString);
        }
        return "";
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mobilelegendsmp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mobilelegendsmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mobilelegendsmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mobilelegendsmp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * broadcastManager is set first because every receiver and broadcast below uses it. The
     * channel must exist before any notification is built from the "audio_cache" builder on
     * Android O and later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectionUtils.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared EMPTY map is replaced by a fresh one. statusListener is
        // attached here because it is declared after cacheMap's initializer.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only once, and every filter includes CATEGORY_DEFAULT to
        // match the broadcasts the workers send. The saving and loading names are reset to "" as
        // their receivers start listening.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelverel.mobilelegendsmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.mobilelegendsmp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pelverel.mobilelegendsmp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pelverel.mobilelegendsmp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.mobilelegendsmp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pelverel.mobilelegendsmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.pelverel.mobilelegendsmp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelverel.mobilelegendsmp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.mobilelegendsmp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.pelverel.mobilelegendsmp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.pelverel.mobilelegendsmp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker result reaches a half-destroyed service.
        // The saver's reply to the final saveCurrent below is therefore no longer received here.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCurrent();
        // Detaching the listeners stops the map, which may still sit in the static registry, from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. START only starts the service, and SET_ITEM does nothing.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.pelverel.mobilelegendsmp3.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.pelverel.mobilelegendsmp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FILENAME");
            // With no FILENAME extra, save and load fall back to currentFilename. If that is also
            // empty, the name stays empty, and startSaving and loadFile ignore it.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when the map changed since the last
            // confirmed save. Without it, the save always runs.
            if (!intent.getBooleanExtra("com.pelverel.mobilelegendsmp3.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                save(filename);
            }
        } else if (action.equals("com.pelverel.mobilelegendsmp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.pelverel.mobilelegendsmp3.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.pelverel.mobilelegendsmp3.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI"), intent.getBooleanExtra("com.pelverel.mobilelegendsmp3.extra.OVERWRITE", false), intent.getBooleanExtra("com.pelverel.mobilelegendsmp3.extra.AUTOPLAY", false), intent.getParcelableExtra("com.pelverel.mobilelegendsmp3.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.pelverel.mobilelegendsmp3.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.pelverel.mobilelegendsmp3.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service on
        // its own.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
