/*
 * Deletes each given path on a background thread and passes the callback, on the main thread,
 * whether every deletion succeeded.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts false when no paths are given. &= does not short-circuit, so every path is still
        // tried after a failure.
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
