/*
 * Runs File.delete on the AsyncTask worker thread for the first path given. It passes the result,
 * false when the file was missing or not removed, to the callback on the main thread.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteFinished(result);
    }
}
