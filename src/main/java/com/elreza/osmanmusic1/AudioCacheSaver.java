/*
 * Saves a registered audio cache to the app's private storage as JSON. Each start command first
 * puts the service in the foreground. IntentService then hands the intent to onHandleIntent on its
 * worker thread, which looks up the cache by file name, writes it with write and broadcasts the
 * result locally. AudioCacheUpdater also calls the static startForeground and write, so it shares
 * this notification and this file format.
 */
package com.elreza.osmanmusic1;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Foreground service that writes the cache registered under FILENAME to the app's private file of
 * that name, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.audioplayer.extra.FILENAME";
    /**
     * Every service that goes through startForeground below posts its notification under this one
     * id.
     */
    private static final int NOTIFICATION_ID = 0x0ca5e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super queues the intent, so the service is in the foreground before any
        // work starts.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        // ERROR is the default. It stays when no cache is registered under the name or when
        // writing throws.
        String result = "ERROR";
        try {
            if (cache != null) {
                write(this, filename, cache);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent outgoing = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + result);
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoing);
    }

    /**
     * Starts a service in the foreground with a notification on the audio cache's channel.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier contents, so the file holds only the latest JSON. A
        // JSONException from toJson is rethrown as an IOException, so callers handle one failure
        // type.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
