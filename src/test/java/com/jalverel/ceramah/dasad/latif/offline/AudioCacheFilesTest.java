/*
 * Robolectric tests of how AudioCacheService keeps its cache files through the loader, saver and
 * updater services. The tests pass each service intent from nextStarted to handle themselves, so
 * file work runs only when a test asks and in the order it chooses. Broadcasts are recorded before
 * the services start, and cache maps are unregistered with putCacheMap(name, null) so that later
 * reads must come from the saved file.
 */
package com.jalverel.ceramah.dasad.latif.offline;

import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.CACHE;
import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.X;
import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.app;
import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.handle;
import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.last;
import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.nextStarted;
import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest extends CacheTestBase {

    /** A service as a bound client sees it, with name as its current cache file, loaded or not. */
    private ServiceController<AudioCacheService> open(String name) throws Exception {
        // The loader is run at once, so the returned service has already tried to read name.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().setCurrentFilename(name, false);
        handle(nextStarted(AudioCacheLoader.class));
        return controller;
    }

    /**
     * The SAVE_CACHE command only starts the saver; handling its intent is what writes the file.
     */
    private void save(ServiceController<AudioCacheService> controller) throws Exception {
        controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE")).startCommand(0, 1);
        handle(nextStarted(AudioCacheSaver.class));
    }

    @Test
    public void savedCacheLoadsBackWithEveryField() throws Exception {
        // Recording starts before any service exists, so no broadcast is missed.
        List<Intent> got = record(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().setCurrentFilename("lectures", false);
        // The loader intent is taken but not run, so nothing is read before the items are set.
        nextStarted(AudioCacheLoader.class);
        first.get().cacheMap.setFilename("a", "a.mp3");
        first.get().setDownloaded("a", true);
        first.get().setStatus("a", 7, CacheItem.Status.DOWNLOADED);
        first.get().setStatus("b", CacheItem.Status.ERROR);

        save(first);
        assertEquals("lectures", last(got, CACHE + "broadcast.SAVED").getStringExtra(X + "FILENAME"));

        // Without this, the second service could reuse the registered map instead of reading the
        // saved file.
        AudioCacheService.putCacheMap("lectures", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.setCurrentFilename("lectures", false);
        // This item is set while the load is still pending; the last assertion expects it to
        // survive the load.
        second.setValue("added meanwhile", 3);
        handle(nextStarted(AudioCacheLoader.class));

        assertEquals("lectures", last(got, CACHE + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        CacheItem a = second.getItem("a");
        assertEquals("a.mp3", a.filename);
        assertTrue(a.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertEquals(7, a.value);
        assertEquals(CacheItem.Status.ERROR, second.getItem("b").status);
        assertEquals(3, second.getItem("added meanwhile").value);
    }

    @Test
    public void missingCacheFileEndsInError() throws Exception {
        List<Intent> got = record(CACHE + "broadcast.ERROR", CACHE + "broadcast.LOADED");

        // No file was ever saved under this name; the test expects exactly one broadcast, ERROR,
        // and no LOADED.
        open("never saved");

        assertEquals(1, got.size());
        assertEquals(CACHE + "broadcast.ERROR", got.get(0).getAction());
    }

    @Test
    public void loadCacheReloadsCurrentFile() throws Exception {
        List<Intent> got = record(CACHE + "broadcast.LOADED");
        ServiceController<AudioCacheService> controller = open("reloaded");
        controller.get().setValue("kept", 1);
        save(controller);

        // A second start ID, so this command is not taken as a repeat of the save command.
        controller.withIntent(new Intent(CACHE + "action.LOAD_CACHE")).startCommand(0, 2);
        handle(nextStarted(AudioCacheLoader.class));

        assertEquals("reloaded", last(got, CACHE + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheFileGoesToUpdater() throws Exception {
        List<Intent> got = record(CACHE + "broadcast.DOWNLOADED");
        AudioCacheService service = open("first").get();
        String uri = url("/talk.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // The current file changes before the download is handled, so the finished download must
        // go to the updater for "first" and not to the current map.
        service.download(uri, false, true, autoplay);
        Intent download = nextStarted(FileDownloader.class);
        service.setCurrentFilename("second", false);
        handle(nextStarted(AudioCacheLoader.class));

        handle(download);
        handle(nextStarted(AudioCacheUpdater.class));
        handle(nextStarted(AudioCacheSaver.class));

        assertEquals(uri, last(got, CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertEquals("autoplay", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        // The current map, now "second", must not hold the URI; "first" is reopened from its file
        // to check that the updater saved it.
        assertFalse(service.hasItem(uri));
        AudioCacheService.putCacheMap("first", null);
        assertTrue(open("first").get().isDownloaded(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeAndDeleteFoldsFileIntoCurrentMap() throws Exception {
        List<Intent> got = record(CACHE + "broadcast.LOADED");
        ServiceController<AudioCacheService> old = Robolectric.buildService(AudioCacheService.class).create();
        old.get().setCurrentFilename("old", false);
        nextStarted(AudioCacheLoader.class);
        old.get().setValue("from old", 5);
        save(old);
        AudioCacheService.putCacheMap("old", null);
        AudioCacheService service = open("current").get();
        service.setValue("current item", 6);

        // The loader is given MERGE_AND_DELETE directly; idling the main looper runs any work
        // posted there before the asserts.
        handle(new Intent(app(), AudioCacheLoader.class)
                .putExtra(X + "FILENAME", "old").putExtra(X + "MERGE_AND_DELETE", true));
        ShadowLooper.idleMainLooper();

        assertEquals("old", last(got, CACHE + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(5, service.getItem("from old").value);
        assertEquals(6, service.getItem("current item").value);
        // After the merge, the "old" file must be gone from the app's private files.
        assertFalse(app().getFileStreamPath("old").exists());
    }
}
