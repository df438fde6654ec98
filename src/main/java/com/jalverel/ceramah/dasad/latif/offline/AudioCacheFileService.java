package com.jalverel.ceramah.dasad.latif.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that load, save and update cache files for AudioCacheService. Each answer
 * is a local broadcast carrying the request's extras, then the given ones.
 */
abstract class AudioCacheFileService extends IntentService {

    static final String EXTRA_FILENAME = "com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.jalverel.ceramah.dasad.latif.offline.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.jalverel.ceramah.dasad.latif.offline.extra.KEY";
    static final String EXTRA_PATH = "com.jalverel.ceramah.dasad.latif.offline.extra.PATH";

    /**
     * Every file service posts under this one id, so each replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    AudioCacheFileService(final String name) {
        super(name);
    }

    /**
     * Extras after the request are key, value pairs put over the request's own, so a pair
     * overrides a request extra of the same key. An odd last key has no value and is ignored.
     */
    final void broadcast(final String action, final Intent request, final String... extras) {
        Intent intent = new Intent(action);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A request sent without extras returns null here.
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Keeps the service in the foreground while it works, as a service started with
     * startForegroundService must be. AudioCacheService creates the channel.
     */
    final void startForeground() {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }
}
