package com.pelverel.mobilelegendsmp3;

/**
 * The cache of downloaded audio files, kept by uri.
 */
public interface AudioCache {

    /**
     * Told each time the status of a cached item changes.
     */
    interface Listener {
        void onStatusChanged(String uriString, CacheItem.Status status);
    }
}
