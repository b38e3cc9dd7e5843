/*
 * Requests queue on one worker thread, but CANCEL intents are recorded in cancelTimes by
 * onStartCommand as soon as they are delivered, so a download in progress sees them.
 * onHandleIntent checks that map before connecting, before each chunk is written and again after
 * the copy ends. Data goes first to a ".part" file beside TO_PATH, which is renamed to TO_PATH
 * only when the copy completes uncancelled.
 */
package com.elreza.osmanmusic1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's extras back.
 * A CANCEL for a URL stops its download as soon as it arrives.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.audioplayer.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.audioplayer.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.audioplayer.extra.";

    /**
     * Time of the last CANCEL of each URL; requests made before it are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the time here, ahead of the queue, is what lets a CANCEL overtake the download
        // it targets; without a TIMESTAMP the cancel counts as of now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL is queued too, and ignored in onHandleIntent
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // TO_PATH only ever appears once the file is whole; a partial or failed download leaves at
        // most this file, which is deleted.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A request cancelled while still queued ends here without opening a connection.
            if (isCancelled(request)) {
                broadcast("CANCELLED", request);
                return;
            }
            broadcast("DOWNLOADING", request);

            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 4xx or 5xx becomes an IOException, so it reaches the catch below and is reported
            // as ERROR with this message.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String mimeType = connection.getContentType();
            // Parameters are dropped and case folded, e.g. "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so UNACCEPTABLE_MIME_TYPES entries match only if written in lower
            // case.
            mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable mime type " + mimeType);
            }

            // This is -1 when the server sends no length, and is passed on as TOTAL_BYTES as is.
            long total = connection.getContentLengthLong();
            long loaded = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before writing, so no chunk read after a cancel is written.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    loaded += n;
                    // Progress goes out at most every 500 ms; the first chunk always reports
                    // because lastProgress starts at 0.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        broadcast("PROGRESS", new Intent(request)
                                .putExtra(EXTRA + "PROGRESS_BYTES", loaded)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // The loop ends both at end of stream and on cancel, so this check tells them apart; a
            // cancel arriving after the last chunk still discards the file.
            if (isCancelled(request)) {
                part.delete();
                broadcast("CANCELLED", request);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", request);
            } else {
                throw new IOException("Cannot write " + target);
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so e.g. a URL whose connection is not an
            // HttpURLConnection still ends in ERROR rather than killing the worker; a null message
            // is sent as "null".
            part.delete();
            broadcast("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its URL stops it;
        // e.g. cancel at 1500 stops a request stamped 1000 or 1500 but not one stamped 2000.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private void broadcast(String result, Intent request) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
