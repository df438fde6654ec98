/*
 * Exercises the audio cache service under Robolectric by starting or binding it, letting it queue
 * a FileDownloader intent, and then running that downloader on the test thread with handle against
 * the loopback server from CacheTestBase. Results are read from local broadcasts captured by
 * record, which must be set up before the action so nothing is missed. Started services go through
 * start, which sends an action intent built on the CACHE prefix; bound ones go through bind, where
 * tests call the service API directly. The assertions cover file contents and location, cache
 * membership, item status, LRU eviction and whether foreground state ended.
 */
package com.jalverel.ceramah.dasad.latif.offline;

import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.CACHE;
import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.X;
import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.handle;
import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.last;
import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.nextStarted;
import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends CacheTestBase {

    /**
     * Builds the action from the CACHE prefix, so "DOWNLOAD" becomes CACHE + "action.DOWNLOAD",
     * and adds FROM_URI only when uri is non-null so the missing-URI case can be tested; the
     * intent is delivered as start id 1.
     */
    private ServiceController<AudioCacheService> start(String action, String uri) {
        Intent intent = new Intent(CACHE + "action." + action);
        if (uri != null) {
            intent.putExtra(X + "FROM_URI", uri);
        }
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Reaches the service through its binder rather than a start command, so tests can call
     * download, setStatus and setValue directly; the unchecked cast relies on onBind returning a
     * ServiceBinder.
     */
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        return binder.getService();
    }

    @Test
    public void downloadFetchesIntoCacheAndDropsForeground() throws Exception {
        List<Intent> got = record(CACHE + "broadcast.DOWNLOADED");
        AudioCacheService service = start("DOWNLOAD", url("/talk.mp3")).get();

        // The service only queues the downloader, and running it here performs the fetch of "talk
        // bytes" from the loopback server.
        handle(nextStarted(FileDownloader.class));

        Intent done = last(got, CACHE + "broadcast.DOWNLOADED");
        assertEquals(url("/talk.mp3"), done.getStringExtra(X + "FROM_URI"));
        File file = new File(done.getStringExtra(X + "TO_PATH"));
        assertArrayEquals("talk bytes".getBytes(), Files.readAllBytes(file.toPath()));
        // The cached file takes the last path segment of the URI as its name, inside the service's
        // cache directory.
        assertEquals(new File(service.getCachePath(), "talk.mp3"), file);
        assertTrue(service.isDownloaded(url("/talk.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadedUriIsAlreadyInCacheUntilForced() throws Exception {
        List<Intent> got = record(CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DOWNLOADED");
        AudioCacheService service = bind();
        String uri = url("/talk.mp3");
        service.download(uri);
        handle(nextStarted(FileDownloader.class));
        // Captured before the second request so the forced download can be shown to land somewhere
        // else.
        String firstPath = service.getPath(uri);

        // A repeat download of a cached URI still returns true, and the ALREADY_IN_CACHE
        // broadcast, delivered once the main looper idles, names the path from the first download.
        assertTrue(service.download(uri));
        ShadowLooper.idleMainLooper();
        assertEquals(firstPath, last(got, CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));

        // The early return above must not keep the foreground up after the next download ends
        service.download(uri, true, false, null);
        handle(nextStarted(FileDownloader.class));
        String secondPath = last(got, CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
        // A forced download writes a new file at a different path rather than reusing the first
        // one.
        assertNotEquals(firstPath, secondPath);
        assertTrue(new File(secondPath).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadWithoutUriQueuesNothing() {
        // Without a FROM_URI extra the start command queues no downloader and still leaves
        // foreground state stopped.
        AudioCacheService service = start("DOWNLOAD", null).get();

        assertNull(shadowOf(service.getApplication()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        List<Intent> got = record(CACHE + "broadcast.DELETED");
        String uri = url("/talk.mp3");
        // The controller is kept so that the same service instance later receives the DELETE
        // command as start id 2.
        ServiceController<AudioCacheService> controller = start("DOWNLOAD", uri);
        handle(nextStarted(FileDownloader.class));
        File file = new File(controller.get().getPath(uri));

        controller.withIntent(new Intent(CACHE + "action.DELETE").putExtra(X + "FROM_URI", uri)).startCommand(0, 2);
        ShadowLooper.idleMainLooper();

        // The DELETED broadcast carries the absolute path of the removed file.
        assertEquals(file.getAbsolutePath(), last(got, CACHE + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(controller.get().isDownloaded(uri));
    }

    @Test
    public void boundApiBroadcastsEveryStatusChange() throws Exception {
        List<Intent> got = record(CACHE + "broadcast.STATUS_CHANGE");
        AudioCacheService service = bind();

        // The status goes out as its enum name, and value 7 is stored on the item under the key
        // "song".
        service.setStatus("song", 7, CacheItem.Status.QUEUED);
        ShadowLooper.idleMainLooper();

        Intent change = last(got, CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("song", change.getStringExtra(X + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(X + "STATUS"));
        assertEquals(7, service.getItem("song").value);
        assertTrue(service.hasItem("song"));
    }

    @Test
    public void failedFetchMarksErrorAndNamesUri() throws Exception {
        List<Intent> got = record(CACHE + "broadcast.ERROR");
        AudioCacheService service = bind();

        // Covers two failure shapes: /missing.mp3 gets a 404, while /page.mp3 answers 200 with a
        // text/html content type. Both must end in ERROR status, with a non-empty message that
        // names the URI.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String uri = url(path);
            service.download(uri);
            handle(nextStarted(FileDownloader.class));

            Intent error = last(got, CACHE + "broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(X + "FILE"));
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(service.isDownloaded(uri));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderWithoutUriAnswersError() throws Exception {
        List<Intent> got = record(FileDownloader.FILE_DOWNLOADER_ERROR_ACTION);

        // The request carries TO_PATH but no FROM_URI, so it is rejected in the same way as the
        // extra-less cancel below; got.size() of 2 means one error broadcast for each.
        handle(new Intent(TestSupport.app(), FileDownloader.class).putExtra(X + "TO_PATH", "/tmp/x.mp3"));
        // A cancel-all carries no extras at all, and is queued to onHandleIntent as well
        handle(new Intent(FileDownloader.FILE_DOWNLOADER_CANCEL_ACTION).setClass(TestSupport.app(), FileDownloader.class));

        assertEquals(2, got.size());
        for (Intent error : got) {
            assertEquals(TestSupport.app().getString(R.string.error_invalid_parameters), error.getStringExtra(X + "ERROR_MESSAGE"));
        }
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // A fresh latch holds /slow.mp3 at three quarters of BODY (2,359,371 of 3,145,828 bytes)
        // until the test releases it.
        TestSupport.slowGate = new CountDownLatch(1);
        List<Intent> got = record(FileDownloader.FILE_DOWNLOADER_CANCELLED_ACTION, FileDownloader.FILE_DOWNLOADER_DOWNLOADED_ACTION);
        String uri = url("/slow.mp3");
        File file = new File(Files.createTempDirectory("dl").toFile(), "slow.mp3");
        Intent request = new Intent(TestSupport.app(), FileDownloader.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", file.getPath());
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request).create();
        // onHandleIntent blocks on the held response, so it runs on its own thread and leaves the
        // test thread free to send the cancel.
        Thread worker = new Thread(() -> controller.get().onHandleIntent(request));
        worker.start();
        // Polls for up to 10 s until at least 2 MiB (2,097,152 bytes) are on disk; the server
        // pauses after 2,359,371, so reaching this point means the transfer is underway and
        // blocked.
        for (long end = System.currentTimeMillis() + 10000; file.length() < 2 * 1024 * 1024 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }

        // The cancel reaches the same instance while the worker is blocked, and only then does the
        // gate open; opening it first could let the download finish and broadcast DOWNLOADED.
        controller.withIntent(new Intent(FileDownloader.FILE_DOWNLOADER_CANCEL_ACTION).putExtra(X + "FROM_URI", uri)).startCommand(0, 2);
        TestSupport.slowGate.countDown();
        worker.join(10000);
        ShadowLooper.idleMainLooper();

        // The last broadcast must be the cancel, no DOWNLOADED may appear, and the partial file
        // must be gone.
        assertEquals(FileDownloader.FILE_DOWNLOADER_CANCELLED_ACTION, got.get(got.size() - 1).getAction());
        assertFalse(got.stream().anyMatch(i -> FileDownloader.FILE_DOWNLOADER_DOWNLOADED_ACTION.equals(i.getAction())));
        assertFalse(file.exists());
    }

    @Test
    public void mapPastCapacityDropsLeastRecentlyUsedFile() throws Exception {
        List<Intent> got = record(CACHE + "broadcast.DELETED");
        AudioCacheService service = bind();
        String uri = url("/talk.mp3");
        service.download(uri);
        handle(nextStarted(FileDownloader.class));
        File file = new File(service.getPath(uri));

        // With one downloaded entry already present, adding cacheSize() more keys puts the map one
        // past capacity, so the least recently used entry (the URI) is evicted, its file deleted
        // and DELETED broadcast with its FROM_URI.
        for (int i = 0; i < AudioCacheService.cacheSize(); i++) {
            service.setValue("other" + i, i);
        }
        ShadowLooper.idleMainLooper();

        assertEquals(uri, last(got, CACHE + "broadcast.DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.hasItem(uri));
    }
}
