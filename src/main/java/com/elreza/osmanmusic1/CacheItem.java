package com.elreza.osmanmusic1;

/**
 * One cached URL: the name of its file in the cache directory, its size, state and whether its file
 * has been downloaded.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filename = "";
    int size;
    CacheState state = CacheState.READY;
    boolean cached;

    /**
     * An item of no URL: no file, not cached, READY.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.size = size;
        item.state = state;
        item.cached = cached;
        return item;
    }
}
