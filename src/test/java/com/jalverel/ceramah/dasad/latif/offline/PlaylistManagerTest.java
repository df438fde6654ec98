/*
 * Drives the playlist manager by calling onHandleIntent synchronously for load, expand, save and
 * cancel requests, then reading the local broadcasts recorded in setUp. The shared playlist is
 * static state: setUp clears it, tests seed it with loaded, and assertions check that the same
 * object is also set as AudioService.playlist. Saving and loading round-trip a playlist through a
 * named file, load can be limited by a maximum age, and failure and cancel outcomes are told apart
 * by the status extra.
 */
package com.jalverel.ceramah.dasad.latif.offline;

import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.app;
import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.last;
import static com.jalverel.ceramah.dasad.latif.offline.TestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String M = Audioplayer_1584960630_f033354d81_PlaylistManager.class.getName();
    private static final String LOADED = Audioplayer_1584960630_f033354d81_PlaylistManager.BROADCAST_PLAYLIST_LOADED;
    private static final String NOT_LOADED = Audioplayer_1584960630_f033354d81_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String EXPANDED = Audioplayer_1584960630_f033354d81_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
    private static final String SAVED = Audioplayer_1584960630_f033354d81_PlaylistManager.BROADCAST_PLAYLIST_SAVED;
    private static final String ERROR = Audioplayer_1584960630_f033354d81_PlaylistManager.BROADCAST_ERROR;
    private static final String EXTRA_STATUS = Audioplayer_1584960630_f033354d81_PlaylistManager.EXTRA_STATUS;
    private static final String EXTRA_FILENAME = Audioplayer_1584960630_f033354d81_PlaylistManager.EXTRA_FILENAME;

    /**
     * Broadcasts of the five manager actions, recorded afresh for each test in arrival order.
     */
    private List<Intent> got;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetLocalBroadcasts();
        // The shared playlist is static and outlives a test, so it is cleared here; the error test
        // depends on it being null.
        Audioplayer_1584960630_f033354d81_PlaylistManager.setSharedPlaylist(null);
        got = record(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
    }

    /**
     * Builds a new service instance for each request, runs the work on the test thread and idles
     * the main looper so broadcasts are delivered before returning.
     */
    private Audioplayer_1584960630_f033354d81_PlaylistManager handle(Intent intent) {
        Audioplayer_1584960630_f033354d81_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1584960630_f033354d81_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return manager;
    }

    /**
     * An explicit intent carrying the action and a filename extra; the cancel request passes null
     * as the name.
     */
    private static Intent request(String action, String filename) {
        return new Intent(action, null, app(), Audioplayer_1584960630_f033354d81_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * A playlist with the given id and a fixed title, author and category, which the tests check
     * survive expansion and a save and load.
     */
    private static Playlist loaded(String id) {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.id = id;
        file.title = "Lectures";
        file.author = "Latif";
        file.category = "talks";
        return new Playlist(file, app());
    }

    /**
     * Expansion reads four parallel array resources (files, titles, descriptions, track types) and
     * is asked to save under filename afterwards; with the test resources this yields two tracks.
     */
    private Intent expandRequest(String filename) {
        return request(Audioplayer_1584960630_f033354d81_PlaylistManager.ACTION_EXPAND, filename)
                .putExtra(Audioplayer_1584960630_f033354d81_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1584960630_f033354d81_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1584960630_f033354d81_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1584960630_f033354d81_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1584960630_f033354d81_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void expandBuildsTracksAndHandsExpandedPlaylistToPlayer() {
        Audioplayer_1584960630_f033354d81_PlaylistManager.setSharedPlaylist(loaded("p1"));

        handle(expandRequest("expanded"));

        // Track index 1 is built from the second entry of each array, and the author set in loaded
        // is kept.
        Playlist p = Audioplayer_1584960630_f033354d81_PlaylistManager.getSharedPlaylist();
        assertEquals("p1", last(got, EXPANDED).getStringExtra(Audioplayer_1584960630_f033354d81_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals("Latif", p.author);
        assertEquals(2, p.tracks.size());
        assertEquals("lecture_2.mp3", p.tracks.get(1).file);
        assertEquals("Lecture 2", p.tracks.get(1).title);
        assertEquals("The second lecture", p.tracks.get(1).description);
        assertEquals("audio", p.tracks.get(1).type);
        assertSame(p, AudioService.playlist);
        assertEquals("expanded", last(got, SAVED).getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void savedPlaylistLoadsBackFresh() {
        Audioplayer_1584960630_f033354d81_PlaylistManager.setSharedPlaylist(loaded("p2"));
        // Tracks come from expansion, the file is written by the explicit save under "saved", and
        // clearing the shared playlist means the one seen afterwards comes from the load.
        handle(expandRequest(""));
        handle(request(Audioplayer_1584960630_f033354d81_PlaylistManager.ACTION_SAVE, "saved"));
        Audioplayer_1584960630_f033354d81_PlaylistManager.setSharedPlaylist(null);

        handle(request(Audioplayer_1584960630_f033354d81_PlaylistManager.ACTION_LOAD, "saved"));

        assertEquals("p2", last(got, LOADED).getStringExtra(Audioplayer_1584960630_f033354d81_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist p = Audioplayer_1584960630_f033354d81_PlaylistManager.getSharedPlaylist();
        assertEquals("talks", p.category);
        assertEquals("Lecture 1", p.tracks.get(0).title);
        assertSame(p, AudioService.playlist);
        // Once the load has finished, the manager no longer reports loading or expanding.
        assertFalse(Audioplayer_1584960630_f033354d81_PlaylistManager.isLoadingOrExpanding(app()));
    }

    @Test
    public void loadThatFindsNoFreshFileIsNotLoaded() throws Exception {
        Audioplayer_1584960630_f033354d81_PlaylistManager.setSharedPlaylist(loaded("old"));
        handle(request(Audioplayer_1584960630_f033354d81_PlaylistManager.ACTION_SAVE, "old"));
        // Sleeping 20 ms makes the file older than the 5 ms maximum age passed next, so the load
        // reports STALE instead of loading.
        Thread.sleep(20);

        handle(request(Audioplayer_1584960630_f033354d81_PlaylistManager.ACTION_LOAD, "old")
                .putExtra(Audioplayer_1584960630_f033354d81_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 5L));
        assertEquals("STALE", last(got, NOT_LOADED).getStringExtra(EXTRA_STATUS));

        // A name that was never saved gives NOT_FOUND, and the broadcast echoes the filename.
        handle(request(Audioplayer_1584960630_f033354d81_PlaylistManager.ACTION_LOAD, "absent"));
        assertEquals("NOT_FOUND", last(got, NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertEquals("absent", last(got, NOT_LOADED).getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void requestsWithoutNameOrPlaylistAreErrors() {
        // With no shared playlist, a load with an empty name, an expand and a save each fail with
        // their own status, and none of them sets a playlist.
        handle(request(Audioplayer_1584960630_f033354d81_PlaylistManager.ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", last(got, ERROR).getStringExtra(EXTRA_STATUS));

        handle(expandRequest("x"));
        assertEquals("ERROR_EXPANDING", last(got, ERROR).getStringExtra(EXTRA_STATUS));

        handle(request(Audioplayer_1584960630_f033354d81_PlaylistManager.ACTION_SAVE, "x"));
        assertEquals("ERROR_SAVING", last(got, ERROR).getStringExtra(EXTRA_STATUS));
        assertNull(Audioplayer_1584960630_f033354d81_PlaylistManager.getSharedPlaylist());
    }

    @Test
    public void cancelStopsLoadAndExpansion() {
        Audioplayer_1584960630_f033354d81_PlaylistManager.setSharedPlaylist(loaded("p3"));
        // A saved file exists, so the load could succeed and only the cancel can stop it.
        handle(request(Audioplayer_1584960630_f033354d81_PlaylistManager.ACTION_SAVE, "cancelled"));
        Intent cancel = request(Audioplayer_1584960630_f033354d81_PlaylistManager.ACTION_CANCEL, null);

        for (Intent work : new Intent[] {
                request(Audioplayer_1584960630_f033354d81_PlaylistManager.ACTION_LOAD, "cancelled"), expandRequest("")}) {
            // Each work intent gets its own instance, which first receives the cancel through
            // onStartCommand and then runs the work, so the cancel is already recorded when the
            // work starts.
            Audioplayer_1584960630_f033354d81_PlaylistManager manager =
                    Robolectric.buildService(Audioplayer_1584960630_f033354d81_PlaylistManager.class, cancel).create().get();
            manager.onStartCommand(cancel, 0, 1);
            manager.onHandleIntent(work);
            ShadowLooper.idleMainLooper();
        }

        // Both cancel statuses must appear, with no LOADED or EXPANDED broadcast at all.
        assertTrue(got.stream().anyMatch(i -> "CANCELLED_LOADING".equals(i.getStringExtra(EXTRA_STATUS))));
        assertTrue(got.stream().anyMatch(i -> "CANCELLED_EXPANDING".equals(i.getStringExtra(EXTRA_STATUS))));
        assertFalse(got.stream().anyMatch(i -> LOADED.equals(i.getAction()) || EXPANDED.equals(i.getAction())));
    }
}
