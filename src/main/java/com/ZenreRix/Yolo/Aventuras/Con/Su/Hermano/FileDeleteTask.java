package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute, off the main thread, and hands the result to the
 * callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleteFinished(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, and one must be given. The result is false when the file
        // was missing or not deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (this.callback != null) {
            this.callback.onDeleteFinished(result);
        }
    }
}
