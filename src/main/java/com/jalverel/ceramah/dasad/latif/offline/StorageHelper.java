package com.jalverel.ceramah.dasad.latif.offline;

import android.os.Environment;

final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * True when external storage, which holds the cache folder, is mounted.
     */
    static boolean isAvailable() {
        // Read-only mounted storage fails this check and counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
