package com.elreza.osmanmusic1;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache in the app's private file FILENAME, registers it under that name and broadcasts
 * LOADED; FILE_NOT_FOUND or ERROR otherwise. Each broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.example.audioplayer.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent outgoing = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + result);
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra(EXTRA + "FILENAME", filename);
        outgoing.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoing);
    }

    /**
     * @throws FileNotFoundException when there is no such file
     * @throws IOException when it cannot be read as a cache
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"), AudioCacheService.getDefaultCacheSize());
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache: " + filename, e);
        }
    }
}
