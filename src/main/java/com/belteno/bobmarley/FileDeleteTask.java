/*
 * Runs deletion on an AsyncTask worker thread and hands the result to the optional callback on the
 * main thread.
 */
package com.belteno.bobmarley;

import android.os.AsyncTask;

import java.io.File;

/**
 * This deletes the given paths in the background and reports on the main thread whether every
 * one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onFinished(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(final Callback finishedCallback) {
        callback = finishedCallback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean deleted = true;

        for (final String path : paths) {
            final File file = new File(path);
            // A failed delete counts only if the file is still there; with no paths at all the
            // result is true.
            if (!file.delete() && file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // A null callback just skips the report.
        if (null != callback) {
            callback.onFinished(deleted);
        }
    }
}
