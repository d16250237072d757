/*
 * Holds the callback from construction; execute passes the paths, and one boolean result reaches
 * the callback.
 */
package com.renrilin.covermusicalbumoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the UI thread, then reports on the UI thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failure; e.g. if the first
            // of two fails, the second is still deleted and the result is false. With no paths the
            // result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
