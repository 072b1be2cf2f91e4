/*
 * Runs one file deletion off the main thread and passes its outcome to an optional callback once
 * the task finishes; the path is the first argument given to execute.
 */
package com.mivorio.dev230101.app298731;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute on a worker thread, then reports on the main
 * thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        file.delete();
        // Success is judged by the file's absence after the attempt, not by delete()'s return, so
        // a path that never existed also reports true.
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback is allowed; the deletion still happens and the result is dropped.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
