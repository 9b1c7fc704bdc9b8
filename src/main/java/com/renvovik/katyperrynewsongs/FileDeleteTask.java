/*
 * AsyncTask that removes files by path in doInBackground and passes one combined result to its
 * callback in onPostExecute on the main thread.
 */
package com.renvovik.katyperrynewsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the callback, on the main thread,
 * whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final FileDeleteTask.DeleteCallback callback;

    public FileDeleteTask(FileDeleteTask.DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after one fails; with no
            // paths the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onResult(deleted);
    }

    public interface DeleteCallback {

        void onResult(boolean deleted);
    }
}
