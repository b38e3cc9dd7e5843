package com.elreza.osmanmusic1;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes the files at the paths given to execute off the main thread, then reports on it whether
 * all of them are gone.
 */
public class FileDeleteTask {

    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String... paths) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread("FileDeleteTask") {
            @Override
            public void run() {
                boolean deleted = true;
                for (String path : paths) {
                    File file = new File(path);
                    deleted &= file.delete() || !file.exists();
                }
                final boolean success = deleted;
                mainHandler.post(() -> callback.onComplete(success));
            }
        }.start();
    }
}
