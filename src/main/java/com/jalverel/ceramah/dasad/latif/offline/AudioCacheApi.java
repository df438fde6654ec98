package com.jalverel.ceramah.dasad.latif.offline;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cached URI.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this outside its own lock, on whichever thread set the status.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    boolean download(String uri, boolean forceNew, boolean autoplay, PendingIntent autoPending);

    boolean download(String uri);

    boolean delete(String uri);

    String getCachePath();
}
