package com.elreza.osmanmusic1;

/**
 * What a bound client of {@link AudioCacheService} uses.
 */
public interface AudioCacheApi {

    /**
     * Told of every change of a cached item, with its state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    /**
     * Switches to the cache kept in the app's private file of that name.
     */
    void selectCacheFile(String filename);

    /**
     * Queues a download of the URL into the cache.
     */
    boolean download(String uri);

    /**
     * Deletes the cached file of the URL.
     */
    boolean deleteCachedFile(String u);
}
