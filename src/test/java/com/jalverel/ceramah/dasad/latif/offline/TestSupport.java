/*
 * Provides static helpers that the cache and playlist tests share: record captures local
 * broadcasts before a test acts, while nextStarted and handle take a queued IntentService and run
 * it synchronously on the test thread before delivering its broadcasts. startServer and url supply
 * the HTTP side. X and CACHE are the prefixes for extras and cache actions. slowGate is shared
 * between a test thread and the server's handler thread; tests replace it, and CacheTestBase
 * releases it after each test.
 */
package com.jalverel.ceramah.dasad.latif.offline;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Helpers the tests share: recorded local broadcasts, started services run as Android would, and a loopback HTTP server. */
final class TestSupport {

    static final String X = "com.jalverel.ceramah.dasad.latif.offline.extra.";
    static final String CACHE = "com.jalverel.ceramah.dasad.latif.offline.AudioCache.";
    /**
     * 3 MiB plus 100 bytes (3,145,828) of zeros; only its size matters, for the cancel test.
     */
    static final byte[] BODY = new byte[3 * 1024 * 1024 + 100];
    /** Released by a test to let /slow.mp3 send the rest of its body. */
    static volatile CountDownLatch slowGate = new CountDownLatch(1);

    private TestSupport() {
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the receivers that services of earlier tests left registered in the shared instance. */
    static void resetLocalBroadcasts() throws Exception {
        // Clearing the private static singleton through reflection makes the next getInstance
        // build a manager with no receivers; this relies on the support library's field being
        // named mInstance.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Local broadcasts of these actions, in the order they arrive. */
    static List<Intent> record(String... actions) {
        final List<Intent> got = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Appends in delivery order; local broadcasts reach receivers through the main
                // looper, so the list fills only after it idles.
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /**
     * Scans the whole list so the latest match wins, and fails the test instead of returning null.
     */
    static Intent last(List<Intent> intents, String action) {
        Intent found = null;
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertNotNull("no broadcast " + action, found);
        return found;
    }

    /** The next service that the code started, asserted to be of the given class. */
    static Intent nextStarted(Class<? extends Service> serviceClass) {
        // getNextStartedService takes the intent off Robolectric's queue, so each call consumes
        // one started service.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no started service", intent);
        org.junit.Assert.assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Creates the IntentService named by the intent, hands it the intent, then delivers the broadcasts. */
    static void handle(Intent intent) throws Exception {
        // onHandleIntent is protected in IntentService, so it is called through reflection, on the
        // test thread instead of a worker thread.
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        ShadowLooper.idleMainLooper();
    }

    /** Serves /talk.mp3 (audio), /page.mp3 (text/html), /slow.mp3 (BODY, held half-way until slowGate opens) and 404 else. */
    static HttpServer startServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/talk.mp3") ? "talk bytes".getBytes() : path.equals("/page.mp3") ? "<html/>".getBytes() : BODY;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Unknown paths get a 404 with no body, before any bytes are written.
            if (!path.equals("/talk.mp3") && !path.equals("/page.mp3") && !path.equals("/slow.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only /slow.mp3 is split: 3,145,828 * 3 / 4 = 2,359,371 bytes are flushed, then
                // the rest waits for the gate for up to 10 s.
                int half = path.equals("/slow.mp3") ? body.length * 3 / 4 : body.length;
                out.write(body, 0, half);
                out.flush();
                if (half < body.length) {
                    slowGate.await(10, TimeUnit.SECONDS);
                    out.write(body, half, body.length - half);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        // The server binds port 0, so the port it was given is read back here.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
