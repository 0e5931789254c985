package com.pelverel.mobilelegendsmp3;

/**
 * One entry of an {@link AudioCacheMap}: the file a uri is cached in and where its download stands.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The file's name inside {@link AudioCacheMap#getDirectory()}; "" while it has none. */
    String fileName = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    /**
     * The item of a uri that the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
