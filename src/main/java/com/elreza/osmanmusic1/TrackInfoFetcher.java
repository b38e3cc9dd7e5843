package com.elreza.osmanmusic1;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a track's file off the main thread and reports what it learned. A failure goes first to
 * {@link Callback#onError(String, int)}; the fetch always ends with
 * {@link Callback#onTrackInfo(TrackInfo)}, given null when nothing was learned. Both are called on
 * the fetcher's thread.
 */
public class TrackInfoFetcher extends Thread {
    /**
     * The file could not be reached or read.
     */
    static final int ERROR_UNREACHABLE = -1;
    /**
     * The server answered with an error.
     */
    static final int ERROR_SERVER = -3;

    public interface Callback {
        void onTrackInfo(TrackInfo info);

        void onError(String message, int code);
    }

    private final AudioItem item;
    private final Callback callback;

    TrackInfoFetcher(AudioItem item, Callback callback) {
        super("TrackInfoFetcher");
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void run() {
        TrackInfo info = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(item.file).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code >= 400) {
                callback.onError("HTTP " + code + " " + connection.getResponseMessage(), ERROR_SERVER);
            } else {
                info = new TrackInfo(connection.getURL().toString());
            }
        } catch (IOException | RuntimeException e) {
            callback.onError(String.valueOf(e.getMessage()), ERROR_UNREACHABLE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        callback.onTrackInfo(info);
    }
}
