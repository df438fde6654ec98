/*
 * Runs as an Android service that tracks which audio URIs have been downloaded into a cache,
 * keeping one AudioCacheMap per cache filename in a static map and one of them as the current map.
 * Work is handed to other services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) through intents, and their local broadcasts come back to the three inner
 * receivers, which update the map, the pending set and the download count and then re-broadcast
 * under this service's own actions. Each download request raises downloadCount and shows a
 * foreground notification. Each finished, cancelled or failed reply that this service was waiting
 * for lowers the count, and at zero the cache is saved if it changed and the notification is
 * removed. onCreate must run before any broadcast is sent, because it sets the broadcast manager
 * and registers the receivers.
 */
package com.jalverel.ceramah.dasad.latif.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides the AudioCacheApi calls, it offers thin wrappers that forward to the current map and
 * fall back to empty values when no map is set.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private static final String LOG_TAG = "AudioCacheService";
    /**
     * Outside observer of status changes; statusListener forwards to it when it is non-null.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * URIs with a download queued or in progress; it is set back to null when it empties, so every
     * reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name handed to the running AudioCacheSaver; while it is set, startSaver ignores a repeat
     * request for the same name, and the saver receiver accepts replies only for this name.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name handed to the running AudioCacheLoader; loadCache skips a request for this same name,
     * and loader replies that match it clear it so a later load can start.
     */
    private String loadingFilename;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set by statusListener on every status change and by the loader receiver after a load;
     * compared with lastSaveTime in hasChanged.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the name being saved.
     */
    private long lastSaveTime;
    /**
     * Number of outstanding download requests; it is raised in showForeground and lowered in
     * onDownloadFinished, which clamps it at zero.
     */
    private int downloadCount;

    // Key: filename, value: AudioCacheMap
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity argument passed to each AudioCacheMap created in this class.
     */
    static int cacheSize() {
        return 1024;
    }

    /**
     * Starts empty. download stamps it into each downloader intent, and the downloader receiver
     * compares the reply's stamp against it to decide whether the reply belongs to the open file.
     */
    String currentFilename = "";
    /**
     * Map that the download, delete and status calls work on; setCurrentFilename and mergeCache
     * replace it, and onDestroy sets it to null, which is why the wrappers check for null.
     */
    AudioCacheMap cacheMap;
    /**
     * Name of a cache file to load once the current save ends; the saver receiver loads it and
     * then clears it, and loadCache clears it when that same file starts loading directly.
     */
    private String pendingSaveFilename = "";
    /**
     * Created in the constructor and attached to every map that becomes current, so status changes
     * reach lastChangeTime and the broadcasts.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Load a cache from disk for the specified filename.
     *
     * @param filename Filename to load
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            // A second request for the name already loading is dropped until the loader answers; a
            // null or empty name is ignored entirely.
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME", filename);
                // The name is recorded before the loader starts, so the loader receiver can match
                // its reply against loadingFilename.
                loadingFilename = filename;
                startService(intent);

                // Makes no sense to save the cache for the file being currently loaded
                if (filename.equals(pendingSaveFilename)) {
                    pendingSaveFilename = "";
                }
            }
        }
    }

    /**
     * Saves the current map under the given name; startSaver ignores a null or empty name and also
     * ignores a name whose save is already running.
     */
    final void saveCache(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Makes f the current file. When no map is registered under f, a fresh map is created,
     * registered and filled by an async load. When a map is registered, it is reused, its
     * listeners are reattached, and with saveExisting the entries of the previous map are merged
     * into it. Example: the current map holds items for file A, B is registered, and
     * setCurrentFilename("B", true) leaves B's map current with A's items merged in. For a null or
     * empty f, the put and the load both ignore the name, so the fresh map stays unregistered.
     */
    final void setCurrentFilename(final String f, final boolean saveExisting) {
        AudioCacheMap c = getCacheMap(f);

        if (c == null) {
            cacheMap = new AudioCacheMap(cacheSize(), eventListener);
            // The fresh map needs the status listener here, because the constructor only attaches
            // the delete listener.
            cacheMap.statusListener = statusListener;
            putCacheMap(f, cacheMap);
            loadCache(f);
        } else {
            // Listeners are reattached because the static map outlives a service instance, and
            // onDestroy clears both listeners on the map that was current.
            c.deleteListener = eventListener;
            c.statusListener = statusListener;

            // Merge the current entries into the cached map
            if (saveExisting && cacheMap != null && c != cacheMap) {
                c.merge(cacheMap);
            }
            cacheMap = c;
        }

        currentFilename = f;
    }

    /**
     * Handles a loader reply flagged MERGE_AND_DELETE. The current entries are merged into the map
     * loaded for f, which becomes current and is registered under currentFilename. f's file in app
     * storage is then deleted, marked not found in preferences, and dropped from the static map.
     * It returns true only when a map was registered for f, and it does nothing when f is empty or
     * is the current file.
     */
    private boolean mergeCache(final String f) {
        if (f != null && f.length() > 0 && !f.equals(currentFilename)) {
            AudioCacheMap c = getCacheMap(f);

            if (c != null) {
                c.deleteListener = eventListener;
                c.statusListener = statusListener;

                // Merge the current entries into the cached map
                if (c != cacheMap && cacheMap != null) {
                    c.merge(cacheMap);
                }
                cacheMap = c;
                // After this put, the loaded map is registered under both f and currentFilename
                // until f's entry is removed below.
                putCacheMap(currentFilename, cacheMap);

                // getFileStreamPath resolves f inside the app's private files directory.
                File file = getFileStreamPath(f);
                String path = file.getAbsolutePath();

                if (file.exists()) {
                    // The deletion runs asynchronously and its outcome is ignored, so a failed
                    // delete leaves the file in place without any broadcast.
                    new DeleteFilesTask(new DeleteFilesTask.Callback() {
                        @Override
                        public void onComplete(boolean result) {
                        }
                    }).execute(path);
                }

                markNotFound(this, f);

                // Removing f means a later getCacheMap(f) returns null, so setCurrentFilename(f)
                // would build a new map and load it from disk.
                if (f != null && f.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(f);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a true flag under the key "notfound_" plus the filename into the private preferences
     * file named by LOG_TAG. For example, "talk.cache" is stored as "notfound_talk.cache". apply()
     * writes to disk in the background, and a null or empty filename writes nothing.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers c under filename before starting the saver. A request for a different name
     * replaces savingFilename, so a later reply for the earlier name no longer matches in the
     * saver receiver. ContextCompat uses startForegroundService on API 26 and above, and
     * startService below that.
     */
    private void startSaver(final String filename, final AudioCacheMap c) {
        if (filename != null && filename.length() > 0) {
            if (c != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    putCacheMap(filename, c);
                    intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the map exists, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * A null map removes the name's entry; a null or empty name is ignored without creating the
     * static map.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap c) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (c != null) {
                    cacheMaps.put(filename, c);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Add the specified URI to cache, by queuing a Service to do the download.
     *
     * @param uri         URI to queue for download to cache
     * @param forceNew    Force a re-download even if we already have a copy
     * @param autoplay    Send autoPending once the file has been downloaded
     * @param autoPending optional PendingIntent to send when file is ready (used upon completion, if autoplay is true)
     */
    @Override
    public final boolean download(final String uri, final boolean forceNew, final boolean autoplay, final PendingIntent autoPending) {
        // A URI that is already pending returns true before the count is raised, so no matching
        // onDownloadFinished is owed.
        if (isPending(uri)) {
            return true;
        }
        // Foreground starts before any early return. Each call raises downloadCount, which is
        // lowered only through onDownloadFinished, on an early return as well.
        showForeground(getNotificationBuilder().setContentText("").build());

        // With no map, an empty URI or unavailable storage, control falls through to the end,
        // which undoes the count raised above and returns false.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!forceNew) {
                // Check if we already have a copy
                if (cacheMap.isDownloaded(uri)) {
                    // Unless forceNew is set, a downloaded flag counts only while the file at its
                    // path still exists; otherwise a fresh download is queued.
                    String path = cacheMap.getPath(uri);

                    if (new File(path).exists()) {
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, path);
                        // The item is already in the cache, so the count raised by showForeground
                        // is given back at once.
                        onDownloadFinished();
                        return true;
                    }
                }
            }

            if (StorageHelper.isAvailable()) {
                // Setting the status triggers statusListener, which records the change time and
                // broadcasts STATUS_CHANGE.
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                // Set background service to download uri
                File cacheDir = new File(cacheMap.getCacheDirPath());
                // The return value of mkdirs is ignored; an existing directory is not an error.
                cacheDir.mkdirs();
                String filename = cacheMap.generateFilename(uri);

                // The generated filename is stored on the item before the map is asked for the
                // path that goes into TO_PATH.
                cacheMap.setFilename(uri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FROM_URI", uri);
                intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.AUTOPLAY", autoplay);
                // The downloader's replies carry this name back. If the user has switched files in
                // the meantime, the receiver sees no match and hands the result to
                // AudioCacheUpdater for this file.
                intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPending != null) {
                    intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.AUTOPLAY_INTENT", autoPending);
                }
                intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<String>();

                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.jalverel.ceramah.dasad.latif.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The URI is marked pending once the downloader has been started, so repeat
                // requests return early. The raised count stays up until a DOWNLOADED, CANCELLED
                // or ERROR reply, or an updater reply, for this URI.
                addPending(uri);
                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    /**
     * Add the specified URI to cache, by queuing a Service to do the download.
     *
     * @param uri URI to queue for download to cache
     */
    @Override
    public final boolean download(final String uri) {
        // Requests a download without forcing a new copy and without autoplay.
        return download(uri, false, false, null);
    }

    /**
     * Delete the downloaded (and cached) file for the specified URI
     *
     * @param uri URI of file to delete
     */
    @Override
    public final boolean delete(final String uri) {
        // Returns false when there is no map, the URI is empty, storage is unavailable or the item
        // is not downloaded; otherwise it returns true at once, even though the file deletion
        // finishes later.
        if (cacheMap != null && uri != null && uri.length() > 0 && StorageHelper.isAvailable()) {
            if (cacheMap.isDownloaded(uri)) {
                final String path = cacheMap.getPath(uri);

                if (path != null && path.length() > 0) {
                    final File file = new File(path);

                    if (file.exists()) {
                        // The flags change only when the async delete succeeds, and the outcome is
                        // reported as a DELETED or ERROR broadcast from the callback.
                        new DeleteFilesTask(new DeleteFilesTask.Callback() {
                            @Override
                            public void onComplete(boolean result) {
                                if (result) {
                                    cacheMap.setDownloaded(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // When the file is already gone, only the flags are cleared and no DELETED
                        // broadcast is sent.
                        cacheMap.setDownloaded(uri, false);
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This and the following wrappers forward to the current map and do nothing when no map is
     * set.
     */
    public final void setValue(final String uri, final int value) {
        if (cacheMap != null) {
            cacheMap.setValue(uri, value);
        }
    }

    public final void setStatus(final String uri, final int value, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, value, status);
        }
    }

    public final void setStatus(final String uri, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setDownloaded(final String uri, final boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    public final CacheItem getItem(final String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        // With no map, callers get CacheItem.empty() instead of null; getPath and getFilename
        // return "" in the same case.
        return CacheItem.empty();
    }

    public final boolean hasItem(final String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        }
        return false;
    }

    public final boolean isDownloaded(final String uri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }
        return false;
    }

    public final String getPath(final String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    public final String getFilename(final String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilename(uri);
        }
        return "";
    }

    final boolean isPending(final String uri) {
        // Null-safe for both an absent set and a null URI.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Returns the text after the last '/', or after the last backslash when no '/' is present.
     * Examples: "a/b/talk.mp3" gives "talk.mp3", "dir\x.mp3" gives "x.mp3", "a\b/c" gives "c",
     * text without a separator comes back whole, and null gives "".
     */
    static String baseName(final String uri) {
        String fn = (uri == null) ? "" : uri;
        int p = fn.lastIndexOf('/');

        if (p < 0) p = fn.lastIndexOf('\\');
        if (p >= 0) {
            fn = fn.substring(p + 1);
        }
        return fn;
    }

    private void addPending(final String uri) {
        if (pendingDownloads == null) {
            // ArraySet keeps each URI once, so adding a URI a second time changes nothing.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    private void removePending(final String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);

            if (pendingDownloads.isEmpty()) {
                // Emptying the set also drops it, which keeps isPending's null check meaningful.
                pendingDownloads = null;
            }
        }
    }

    /**
     * Field initializers such as currentFilename = "" run before this body. eventListener must
     * exist before the first map is built, because the map takes it. The status listener is
     * attached to this first map only in onCreate.
     */
    public AudioCacheService() {
        eventListener = new AudioCacheMap.DeleteListener() {
            public void onDeleted(String uri, String path, boolean result) {
                if (result) {
                    broadcastDeleted(uri, path);
                } else {
                    broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

        cacheMap = new AudioCacheMap(cacheSize(), eventListener);
        statusListener = new AudioCacheApi.StatusListener() {
            public void onStatusChanged(String uri, CacheItem.Status status) {
                // Save that the cache has changed
                lastChangeTime = System.currentTimeMillis();
                // Broadcast status change for client to show (UI) status
                broadcastStatusChange(uri, status);

                // The outside listener is notified after the broadcast, and only when one has been
                // set.
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        };
    }

    /**
     * Get (calculated) path to cache directory
     *
     * @return Path to cache directory
     */
    @Override
    public final String getCachePath() {
        // Returns "" when no map is set.
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getCacheDirPath();
        }
        return path;
    }

    /**
     * Delete listener handed to every map this service creates or reattaches; it turns each delete
     * outcome into a DELETED or ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener eventListener;

    /**
     * Example: a change at 5000 and the last save at 4000 give true; a SAVED reply moves
     * lastSaveTime to the current time, which gives false until the next change. With both at 0 at
     * start it is false.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * One builder is created lazily and reused, so text and progress set on it carry over into
     * later builds. The channel id "audio_cache" matches the channel created in onCreate on API 26
     * and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForeground(final Notification notification) {
        // Every call counts one request and reposts the foreground notification under the same id,
        // so repeated calls update a single notification.
        ++downloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sends the status as its enum name, so receivers parse it back by name.
     */
    private void broadcastStatusChange(final String uri, final CacheItem.Status status) {
        Intent intent = new Intent();

        intent.setAction("com.jalverel.ceramah.dasad.latif.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.STATUS", status.name());
        intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILE", uri);
        // All broadcasts in this class go through LocalBroadcastManager and stay inside this app's
        // process.
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorState() {
        Intent intent = new Intent();

        intent.setAction("com.jalverel.ceramah.dasad.latif.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Empty file means "current file"
        intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(final String uri, final String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.jalverel.ceramah.dasad.latif.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Re-broadcast of a finished download under this service's own action; both the downloader
     * receiver and the updater receiver use it.
     */
    final void broadcastDownloaded(final String from_uri, final String to_path) {
        Intent intent = new Intent();

        intent.setAction("com.jalverel.ceramah.dasad.latif.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FROM_URI", from_uri);
        intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Also reached from eventListener when a map reports a successful delete.
     */
    final void broadcastDeleted(final String from_uri, final String to_path) {
        Intent intent = new Intent();

        intent.setAction("com.jalverel.ceramah.dasad.latif.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FROM_URI", from_uri);
        intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();

        intent.setAction("com.jalverel.ceramah.dasad.latif.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();

        intent.setAction("com.jalverel.ceramah.dasad.latif.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();

        intent.setAction("com.jalverel.ceramah.dasad.latif.offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String from_uri, final String to_path) {
        Intent intent = new Intent();

        intent.setAction("com.jalverel.ceramah.dasad.latif.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FROM_URI", from_uri);
        intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Gives back one request. The clamp keeps the count at zero when more finishes arrive than
     * requests, for example a matching DOWNLOADED reply for a download started elsewhere. Example:
     * two downloads raise the count to 2; the first finish leaves 1 and keeps the notification,
     * and the second reaches 0, saves if changed and removes the notification.
     */
    private void onDownloadFinished() {
        --downloadCount;
        if (downloadCount <= 0) {
            downloadCount = 0;

            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Starts AudioCacheUpdater only when filename, key and path are all non-empty. Every extra of
     * the downloader broadcast, including the autoplay extras, is copied first, and then the
     * filename, key and path extras are set on top.
     */
    private void startUpdater(final String filename, final String key, final String path, final Intent fileDownloaderIntent) {
        if (filename != null && !filename.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent(
                            "com.jalverel.ceramah.dasad.latif.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(),
                            AudioCacheUpdater.class
                    );

                    if (fileDownloaderIntent != null) {
                        intent.putExtras(fileDownloaderIntent.getExtras());
                    }
                    intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.AUDIO_CACHE_FILENAME", filename);
                    intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.KEY", key);
                    intent.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Saves under currentFilename only when a change came after the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Clients bind to receive a ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on, and the foreground notification needs
        // this channel there; it is low importance, with no lights, vibration or badge, and hidden
        // on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final CharSequence name = getString(R.string.audio_manager_notification_channel);
            final String id = "audio_cache";
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel channel = new NotificationChannel(id, name, importance);

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map equal to AudioCacheMap.EMPTY is replaced with a new one so later calls have a map
        // of their own to write into.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheSize(), eventListener);
        }
        // The map built in the constructor has no status listener until this line.
        cacheMap.statusListener = statusListener;

        // Setup broadcast receivers
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalverel.ceramah.dasad.latif.offline.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.jalverel.ceramah.dasad.latif.offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.jalverel.ceramah.dasad.latif.offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The save and load guards start cleared once their receiver is listening.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalverel.ceramah.dasad.latif.offline.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.jalverel.ceramah.dasad.latif.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.jalverel.ceramah.dasad.latif.offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.jalverel.ceramah.dasad.latif.offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalverel.ceramah.dasad.latif.offline.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.jalverel.ceramah.dasad.latif.offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.jalverel.ceramah.dasad.latif.offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before saveIfChanged, so a save started below is no longer
        // confirmed by this instance.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        // Listeners are detached because the static map keeps the map after this instance is gone;
        // setCurrentFilename and mergeCache reattach them.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Dispatches on the intent action; an unknown action does nothing.
        String action = intent.getAction();

        if (action.equals("com.jalverel.ceramah.dasad.latif.offline.AudioCache.action.START")) {
            // Nothing to do here
        } else if (action.equals("com.jalverel.ceramah.dasad.latif.offline.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename, and when both are empty
            // saveCache ignores the request.
            String filename = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                // Use the default filename
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // Save if we have changed, or if not requesting "only if changed"
            if (!intent.getBooleanExtra("com.jalverel.ceramah.dasad.latif.offline.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.jalverel.ceramah.dasad.latif.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                // Use the default filename
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.jalverel.ceramah.dasad.latif.offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do here
        } else if (action.equals("com.jalverel.ceramah.dasad.latif.offline.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes download's forceNew argument.
            download(
                    intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.jalverel.ceramah.dasad.latif.offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.jalverel.ceramah.dasad.latif.offline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.jalverel.ceramah.dasad.latif.offline.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.jalverel.ceramah.dasad.latif.offline.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not restart the service after killing it, unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    // - - - - Local receivers
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The first if stands apart from the else-if chain below it, but each branch tests a
            // different action, so one broadcast runs at most one branch.
            String theAction = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.AUDIO_CACHE_FILENAME");
            // True when the download belongs to the currently open cache file
            final boolean match = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.DOWNLOADING".equals(theAction)) {
                String uri = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (match || cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.TO_PATH");

                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Marking the URI pending here also covers downloads started elsewhere, so
                        // a later download call for it returns early.
                        addPending(uri);

                        // Re-broadcast (as ourselves)
                        Intent rebroadcast = new Intent();

                        rebroadcast.setAction("com.jalverel.ceramah.dasad.latif.offline.AudioCache.broadcast.DOWNLOADING");
                        rebroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        rebroadcast.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FROM_URI", uri);
                        rebroadcast.putExtra("com.jalverel.ceramah.dasad.latif.offline.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(rebroadcast);
                    }
                }
            }
            if ("com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.DOWNLOADED".equals(theAction)) {
                String uri = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (match || cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.TO_PATH");

                        cacheMap.setDownloaded(uri, true);
                        // The downloaded flag is set before the status, so the status listener
                        // sees an item that is already marked downloaded.
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // Autoplay for another cache file is sent by the updater receiver instead
                        if (match && intent.getBooleanExtra("com.jalverel.ceramah.dasad.latif.offline.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.jalverel.ceramah.dasad.latif.offline.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // If we were waiting for the download to finish, remove it from our list
                        boolean wasWaiting = match || isPending(uri);

                        // Removing the URI from the pending set comes after wasWaiting is read,
                        // because wasWaiting depends on it.
                        removePending(uri);

                        // Re-broadcast (as ourselves)
                        broadcastDownloaded(uri, path);
                        // The count is lowered only when this service was waiting, which balances
                        // the increment made in download.
                        if (wasWaiting) {
                            // Remove from the requested count
                            onDownloadFinished();
                        }
                    }
                    // Example: a download starts under file A and the user switches to B; the
                    // reply stamped A does not match B. If B's map has the URI it is marked as
                    // well, and in any case the updater is started to record the download in A.
                    if (!match) {
                        String downloadedTo = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.TO_PATH");

                        // Start another service to mark the item as downloaded in its own cache file
                        startUpdater(audioCacheFilename, uri, downloadedTo, intent);
                    }
                }
            }
            if ("com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.PROGRESS".equals(theAction)) {
                String uri = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (match || cacheMap.hasItem(uri)) {
                        // Missing byte counts default to 0, and they are cast to int because
                        // setProgress takes int values.
                        long progress_bytes = intent.getLongExtra("com.jalverel.ceramah.dasad.latif.offline.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.jalverel.ceramah.dasad.latif.offline.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.TO_PATH");
                        String filename = (path != null) ? baseName(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                // Show progress
                                .setProgress((int) total_bytes, (int) progress_bytes, false)
                                .build();
                        // Posting under the foreground notification's id updates that same
                        // notification instead of adding another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.CANCELLED".equals(theAction)) {
                String uri = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (match || cacheMap.hasItem(uri)) {
                        // The CANCELLED status reaches clients through statusListener's
                        // STATUS_CHANGE broadcast; there is no separate cancel broadcast here.
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

                        if (match || isPending(uri)) {
                            removePending(uri);
                            // Remove from the requested count
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.jalverel.ceramah.dasad.latif.offline.FileDownloader.broadcast.ERROR".equals(theAction)) {
                String uri = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (match || cacheMap.hasItem(uri)) {
                        String errorMessage;

                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        errorMessage = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.ERROR_MESSAGE");
                        // A reply without a message gets the generic error broadcast with an empty
                        // FILE extra.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorFor(uri, errorMessage);
                        } else {
                            broadcastErrorState();
                        }

                        // If we were waiting for the download to finish, remove it from our list
                        if (match || isPending(uri)) {
                            removePending(uri);
                            // Remove from the requested count
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Replies are handled only for the name in savingFilename; replies for any other name
            // are ignored.
            String theAction = intent.getAction();

            if ("com.jalverel.ceramah.dasad.latif.offline.AudioCacheSaver.broadcast.SAVED".equals(theAction)) {
                String filename = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Marking the save time makes hasChanged false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Load any pending cache file now that saving is done
                    if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
                        loadCache(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            } else if ("com.jalverel.ceramah.dasad.latif.offline.AudioCacheSaver.broadcast.CANCELLED".equals(theAction)) {
                String filename = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime as it was, so saveIfChanged will try
                    // again later.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // Load any pending cache file now that saving is done
                    if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
                        loadCache(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            } else if ("com.jalverel.ceramah.dasad.latif.offline.AudioCacheSaver.broadcast.ERROR".equals(theAction)) {
                String filename = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime as it was, so the changes still count
                    // as unsaved.
                    broadcastErrorState();
                    savingFilename = "";
                    // Load any pending cache file now that saving is done
                    if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
                        loadCache(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String theAction = intent.getAction();

            if ("com.jalverel.ceramah.dasad.latif.offline.AudioCacheLoader.broadcast.LOADED".equals(theAction)) {
                String filename = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // A merge load folds the loaded entries into the current map, and the change
                    // time is set only when the merge happened.
                    if (intent.getBooleanExtra("com.jalverel.ceramah.dasad.latif.offline.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        setCurrentFilename(filename, true);
                        if (filename.equals(pendingSaveFilename)) {
                            pendingSaveFilename = "";
                        }
                        // Marking a change makes the next saveIfChanged write the merged result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    // Any answer for the name being loaded lets the next load of it start
                    if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.jalverel.ceramah.dasad.latif.offline.AudioCacheLoader.broadcast.CANCELLED".equals(theAction)) {
                String filename = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME");

                // A cancel counts only for the name being loaded.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.jalverel.ceramah.dasad.latif.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(theAction)) {
                String filename = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME");

                // A missing file for a merge load is recorded in preferences, and no error is
                // broadcast.
                if (intent.getBooleanExtra("com.jalverel.ceramah.dasad.latif.offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastErrorState();
                    loadingFilename = "";
                }
            } else if ("com.jalverel.ceramah.dasad.latif.offline.AudioCacheLoader.broadcast.ERROR".equals(theAction)) {
                String filename = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.FILENAME");

                // Loader errors for merge loads are ignored; other errors count only for the name
                // being loaded.
                if (!intent.getBooleanExtra("com.jalverel.ceramah.dasad.latif.offline.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastErrorState();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The updater's replies are keyed by the downloaded URI, which is held in the KEY
            // extra.
            String theAction = intent.getAction();

            if ("com.jalverel.ceramah.dasad.latif.offline.AudioCacheUpdater.broadcast.SAVED".equals(theAction)) {
                String key = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.PATH");

                    // Autoplay for a download recorded into another cache file is fired here,
                    // because the downloader receiver sends it only on a match.
                    if (intent.getBooleanExtra("com.jalverel.ceramah.dasad.latif.offline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.jalverel.ceramah.dasad.latif.offline.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches, but the count is lowered only when
                    // this service was waiting for the URI.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.jalverel.ceramah.dasad.latif.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(theAction)) {
                String key = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.KEY");

                if (key != null && key.length() > 0) {
                    // A cancelled update only releases a pending URI and its count; the item's
                    // status in the current map is not changed.
                    if (isPending(key)) {
                        removePending(key);
                        // Remove from the requested count
                        onDownloadFinished();
                    }
                }
            } else if ("com.jalverel.ceramah.dasad.latif.offline.AudioCacheUpdater.broadcast.ERROR".equals(theAction)) {
                String key = intent.getStringExtra("com.jalverel.ceramah.dasad.latif.offline.extra.KEY");

                if (key != null && key.length() > 0) {
                    // An update error releases the pending URI the same way, without any error
                    // broadcast.
                    if (isPending(key)) {
                        removePending(key);
                        // Remove from the requested count
                        onDownloadFinished();
                    }
                }
            }
        }
    }
}
