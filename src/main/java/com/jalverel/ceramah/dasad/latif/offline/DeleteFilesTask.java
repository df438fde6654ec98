package com.jalverel.ceramah.dasad.latif.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells the callback on the main thread whether all of them
 * are gone.
 */
class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onComplete(boolean result);
    }

    private final Callback callback;

    DeleteFilesTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean allDeleted = true;

        for (String path : paths) {
            File file = new File(path);

            // A file that is already missing counts as deleted. Only a file that remains makes the
            // whole result false.
            if (!file.delete() && file.exists()) {
                allDeleted = false;
            }
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        callback.onComplete(result);
    }
}
