/*
 * Deletes the given paths on the AsyncTask background thread and passes one boolean to the
 * callback on the UI thread.
 */
package com.melrovik.accd;

import android.os.AsyncTask;

import java.io.File;

// FileDeleter deletes the given files in the background and reports
// whether all of them are gone
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean allDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as gone if delete succeeds or the file no longer exists. An already
            // missing file therefore keeps the result true, and an empty list gives true.
            if (!file.delete() && file.exists()) {
                allDeleted = false;
            }
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean allDeleted) {
        callback.onComplete(allDeleted);
    }
}
