/*
 * Gives each cache test a fresh environment and a loopback server on its own port, and subclasses
 * build request URIs through url.
 */
package com.jalverel.ceramah.dasad.latif.offline;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Mounted external storage, file deletes run at once, and the loopback server, for the cache tests. */
abstract class CacheTestBase {

    HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Runs first, so that receivers left by earlier tests' services do not collect this test's
        // broadcasts.
        TestSupport.resetLocalBroadcasts();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Releases any /slow.mp3 response still held at the gate, so its handler thread can
        // finish.
        TestSupport.slowGate.countDown();
        server.stop(0);
    }

    String url(String path) {
        return TestSupport.url(server, path);
    }
}
