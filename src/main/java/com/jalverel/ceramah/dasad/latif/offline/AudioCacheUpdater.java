package com.jalverel.ceramah.dasad.latif.offline;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else
 * the file itself) and saves that file. Answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    private static final String BROADCAST_PREFIX = "com.jalverel.ceramah.dasad.latif.offline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        startForeground();
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";

        try {
            // With no registered map, the file's contents are loaded here, then saved back without
            // being registered.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A cache file not saved yet starts empty
                }
            }
            // Only the file's name is kept; getPath resolves it against the cache folder.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // A map loaded here has no status listener, so nobody is told of this change.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The answer carries the key and path; FILENAME comes along only among the request's
        // extras.
        broadcast(BROADCAST_PREFIX + result, intent, EXTRA_KEY, key, EXTRA_PATH, path);
        stopForeground(true);
    }
}
