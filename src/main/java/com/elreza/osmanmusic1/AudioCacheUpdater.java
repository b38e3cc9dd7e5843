package com.elreza.osmanmusic1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Foreground service that records a finished download in a cache other than the current one: KEY
 * becomes cached and DOWNLOADED at PATH in the cache of AUDIO_CACHE_FILENAME (the registered one,
 * else the one in that file), which is saved. It broadcasts SAVED with the extras it was handed, or
 * ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.example.audioplayer.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent outgoing = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
        outgoing.putExtras(intent);
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = AudioCacheLoader.read(this, filename);
            }
            cache.setFilename(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            cache.setCached(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch (IOException e) {
            e.printStackTrace();
            outgoing = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR").putExtra(EXTRA + "KEY", key);
        }
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoing);
    }
}
