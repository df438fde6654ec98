/*
 * Writes the cache map registered under the request's filename to the private file of that name
 * while shown as a foreground notification, then broadcasts SAVED or ERROR with the filename added
 * to the request's extras.
 */
package com.jalverel.ceramah.dasad.latif.offline;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name. Answers SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    private static final String BROADCAST_PREFIX = "com.jalverel.ceramah.dasad.latif.offline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        startForeground();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        // With no registered map the result stays ERROR and save is never called, so any file
        // already on disk keeps its old contents.
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(BROADCAST_PREFIX + result, intent, EXTRA_FILENAME, filename);
        // Passing true also removes the notification; it comes after the broadcast, so the service
        // is in the foreground for the whole write.
        stopForeground(true);
    }
}
