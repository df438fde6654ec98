package com.jalverel.ceramah.dasad.latif.offline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named FILENAME from the app's private files and registers its map with
 * AudioCacheService. Answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    private static final String BROADCAST_PREFIX = "com.jalverel.ceramah.dasad.latif.offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A fresh map that is registered only once the whole file has been read, so a failed read
        // leaves the registered map as it was.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        String result = "LOADED";

        try {
            map.load(this, filename);
            AudioCacheService.putCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast(BROADCAST_PREFIX + result, intent, EXTRA_FILENAME, filename);
    }
}
