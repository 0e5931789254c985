package com.pelverel.mobilelegendsmp3;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one cache file, by uri. Its methods may be called from the main thread and from the
 * services' worker threads at once; listeners are told outside the map's lock.
 */
public class AudioCacheMap {

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told when the map deletes a cached file itself.
     */
    interface Listener {
        void onFileDeleted(String uriString, String filePath, boolean success);
    }

    volatile Listener listener;
    volatile AudioCache.Listener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    synchronized boolean hasItem(String uriString) {
        return items.containsKey(uriString);
    }

    synchronized CacheItem getItem(String uriString) {
        CacheItem item = items.get(uriString);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String uriString) {
        CacheItem item = items.get(uriString);
        return item != null && item.cached;
    }

    synchronized void setCached(String uriString, boolean cached) {
        itemOf(uriString).cached = cached;
    }

    synchronized void setProgress(String uriString, int progress) {
        itemOf(uriString).progress = progress;
    }

    synchronized void setFileName(String uriString, String fileName) {
        itemOf(uriString).fileName = fileName;
    }

    void setStatus(String uriString, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = itemOf(uriString);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        AudioCache.Listener statusListener = this.statusListener;
        if (statusListener != null) {
            statusListener.onStatusChanged(uriString, status);
        }
    }

    /**
     * The full path of the item's file, or "" when it has none.
     */
    synchronized String getPath(String uriString) {
        CacheItem item = items.get(uriString);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + item.fileName;
    }

    /**
     * The folder on external storage that holds the files of every map.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A file name for the uri, taken from the uri, that no other item of this map uses.
     */
    synchronized String createFileName(String uriString) {
        String fileName = URLUtil.guessFileName(uriString, null, null);
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        for (int i = 1; isUsedByOther(fileName, uriString); i++) {
            fileName = base + "-" + i + extension;
        }
        return fileName;
    }

    /**
     * Takes in the other map's items. An item of this map stays unless only the other one is
     * cached. Where both are cached in different files, the other's file is deleted.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        List<String> droppedUris = new ArrayList<>();
        List<String> droppedPaths = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                CacheItem otherItem = entry.getValue();
                if (item == null || (!item.cached && otherItem.cached)) {
                    items.put(entry.getKey(), otherItem);
                } else if (item.cached && otherItem.cached && otherItem.fileName.length() > 0 && !otherItem.fileName.equals(item.fileName)) {
                    droppedUris.add(entry.getKey());
                    droppedPaths.add(getDirectory() + "/" + otherItem.fileName);
                }
            }
        }
        for (int i = 0; i < droppedPaths.size(); i++) {
            boolean success = new File(droppedPaths.get(i)).delete();
            Listener listener = this.listener;
            if (listener != null) {
                listener.onFileDeleted(droppedUris.get(i), droppedPaths.get(i), success);
            }
        }
    }

    /**
     * Reads the items of the named file in the app's private files. A missing file throws
     * FileNotFoundException; a cancel stops the reading between items.
     */
    void load(Context context, String filename, Cancellable cancellable) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            int count = in.readInt();
            for (int i = 0; i < count && !cancellable.isCancelled(); i++) {
                String uriString = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(uriString, item);
                }
            }
        }
    }

    /**
     * Writes the items to the named file in the app's private files, in the form that
     * {@link #load} reads. The file is replaced only when the write completes uncancelled.
     */
    void save(Context context, String filename, Cancellable cancellable) throws IOException {
        String partName = filename + ".part";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(partName, Context.MODE_PRIVATE)))) {
            synchronized (this) {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (cancellable.isCancelled()) {
                        break;
                    }
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.cached);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                }
            }
        }
        File part = context.getFileStreamPath(partName);
        if (cancellable.isCancelled()) {
            part.delete();
        } else if (!part.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }

    private CacheItem itemOf(String uriString) {
        CacheItem item = items.get(uriString);
        if (item == null) {
            item = new CacheItem();
            items.put(uriString, item);
        }
        return item;
    }

    private boolean isUsedByOther(String fileName, String uriString) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!uriString.equals(entry.getKey()) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }
}
