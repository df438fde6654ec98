/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling queued
 * requests one at a time and reporting each outcome through local broadcasts. A load reads a named
 * file through a PlaylistFile, rejects it if it is older than the allowed age, and publishes the
 * resulting Playlist in the static sharedPlaylist. An expand takes sharedPlaylist, adds tracks
 * from four string-array resources through a PlaylistExpander, and can save the result afterwards.
 * A save writes sharedPlaylist to a named file. Each status change is also written to
 * SharedPreferences, so the static helpers can read the state without a service instance. A cancel
 * request is handled on the main thread in onStartCommand, which flags volatile fields that the
 * worker checks; sharedPlaylist must be set by a load or setSharedPlaylist before an expand or
 * save succeeds.
 */
package com.jalverel.ceramah.dasad.latif.offline;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584960630_f033354d81_PlaylistManager extends IntentService {

    // --------------------------------------------------
    // Constants
    // --------------------------------------------------

    private static final String ACTION_PREFIX = "com.jalverel.ceramah.dasad.latif.offline.Audioplayer_1584960630_f033354d81.PlaylistManager.";

    /**
     * Request actions, all handled in onHandleIntent except ACTION_CANCEL, which is acted on in
     * onStartCommand before it reaches the queue.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this app's process get them.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys are used both on incoming requests and on outgoing broadcasts, for example
     * EXTRA_FILENAME in both directions.
     */
    public static final String EXTRA_PREFIX = "com.jalverel.ceramah.dasad.latif.offline.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * The four resource IDs name string arrays that supply the tracks for an expand; a missing
     * extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist, so a file of any age is
     * accepted.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Carries status.name() of the current PlaylistStatus, so receivers can tell apart outcomes
     * that share a broadcast action.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * 1440 minutes times 60,000 ms is 86,400,000 ms, that is 24 hours; the product still fits in
     * an int.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1440 * 1000 * 60;

    /**
     * Name of the SharedPreferences file holding the persisted status under STORAGE_STATUS_ATTR.
     */
    public static final String STORAGE_STATUS = "com.jalverel.ceramah.dasad.latif.offline.Audioplayer_1584960630_f033354d81.PlaylistManager";
    private static final String STORAGE_STATUS_ATTR = "STATUS";

    // --------------------------------------------------
    // Instance vars
    // --------------------------------------------------

    private volatile boolean cancelled;
    /**
     * It is written on the worker thread by setStatus and read on the main thread in onDestroy, so
     * it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcaster;

    /**
     * Holds the file operation in progress; it is replaced on each load and save so that
     * onStartCommand and onDestroy can mark the current one cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Holds the expansion in progress, replaced on each expand, so that it can be cancelled from
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance and can be read by
     * other classes through getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    // --------------------------------------------------
    // Constructors
    // --------------------------------------------------

    public Audioplayer_1584960630_f033354d81_PlaylistManager() {
        // The name passed to the superclass is used for the worker thread.
        super(Audioplayer_1584960630_f033354d81_PlaylistManager.class.getSimpleName());
    }

    // --------------------------------------------------
    // Instance methods
    // --------------------------------------------------

    @Override
    public void onCreate() {
        // The broadcaster is created here, before any request is handled, because every outcome
        // path in onHandleIntent sends a broadcast through it.
        super.onCreate();

        // create helper objects
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a pending or running file operation, unless a save is in progress so that a save is
     * not cut off, and cancels any unfinished expansion.
     */
    @Override
    public void onDestroy() {
        // if possible, force cancellation of any running task
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpansionState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpansionState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Does the actual work requested by the incoming {@link Intent}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the name is checked, so isLoadingOrExpanding already
                // reports true while the request is validated.
                setStatus(PlaylistStatus.LOADING);

                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent passes 0, which
                // disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty name ends with ERROR_LOADING; for a null name the error
                // broadcast carries no filename.
                if (playlistName == null || "".equals(playlistName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                } else {
                    final Playlist p = loadPlaylist(playlistName, maxAgeMillis);

                    // return immediately if task has been cancelled after loadPlaylist() has completed
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        // Returns before sharedPlaylist is touched, so a cancelled load leaves the
                        // previous playlist in place.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistName, null);
                        return;
                    }

                    // p is null when the file is missing, stale, failed or unreadable, and
                    // loadPlaylist has already stored the reason. For example, a 2-day-old file
                    // with the default age limit gives STALE, and the broadcast carries
                    // EXTRA_STATUS "STALE".
                    if (p != null) {
                        sharedPlaylist = p;
                        broadcastLoaded(playlistName, p);
                    } else {
                        broadcastNotLoaded(playlistName);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist p = sharedPlaylist;
                if (p == null) {
                    // playlist should have been loaded and saved as {@link sharedPlaylist} at this point
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No name or ID is known at this point, so the error broadcast carries only
                    // the status.
                    broadcastError(null, null);
                } else {
                    Playlist newPlaylist = null;
                    // The ID is captured before expansion so the later error broadcasts can still
                    // name the playlist.
                    final String playlistId = p.id;
                    // Each of the four IDs must name an existing string-array resource, because
                    // Resources.getStringArray throws for an unknown ID.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving also needs the flag to be true. A null name passes the empty-string
                    // test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterSuccessfulExpansion =
                            !"".equals(playlistName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // skip the expansion if process has been cancelled or conditions for execution are not met
                    if (cancelled) {
                        // A cancel that arrived before this request means no expansion is started.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (p != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // A new expander is created for each expand and stored in the field
                            // first, so a cancel from onStartCommand targets this run.
                            playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata is copied from the loaded playlist so that the expanded
                                // playlist keeps it.
                                playlistExpander.author = p.author;
                                playlistExpander.imageUri = p.imageUri;
                                playlistExpander.description = p.description;
                                playlistExpander.category = p.category;

                                // setTrackArrays returns the expander itself, allowing the chain;
                                // a null result from expand() leads to ERROR_EXPANDING below.
                                newPlaylist = playlistExpander.setTrackArrays(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist produced by an
                    // expansion that was cancelled meanwhile is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified, then sharedPlaylist is replaced, and then the
                        // broadcast is sent, so receivers calling getSharedPlaylist already see
                        // the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        sharedPlaylist = newPlaylist;
                        broadcastExpanded(newPlaylist);
                        if (saveAfterSuccessfulExpansion) {
                            // The save runs within the same request after the EXPANDED broadcast,
                            // moving the status on to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, playlistName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // While the status is SAVING, onDestroy leaves the file operation alone.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = sharedPlaylist;
                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist itself reports ERROR_SAVING when no playlist has been shared or the
                // name is null or empty.
                savePlaylist(playlist, playlistName);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles cancellation requests as soon as they arrive, before they are queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // long request is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset in this instance, so later expand requests are refused
                // and later loads are reported as cancelled.
                cancelled = true;

                // if possible, force cancellation of any running task
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Ends the service, so onDestroy runs once the current request returns.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a Playlist only when the file loads, is not cancelled or failed, and is fresh
     * enough; every other path returns null, and most of them set a status.
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMillis) {
        Playlist p = null;
        // Stored in the field before load() so that onStartCommand can cancel it mid-read.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the read duration does not count toward the
                // file's age.
                final long requestTimestamp = System.currentTimeMillis();
                playlistFile.load(this, playlistName);
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    final long serializationTimestamp = playlistFile.timestamp;
                    final long localAgeMillis = requestTimestamp - serializationTimestamp;
                    // For example, with a max age of 86,400,000 a file saved 90,000,000 ms earlier
                    // is STALE; a timestamp later than the request gives a negative age and is
                    // also STALE.
                    if (maxAgeMillis > 0L && (localAgeMillis < 0L || localAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified before the caller publishes the playlist.
                        AudioService.onPlaylistLoaded(p);
                    }
                }

            } catch (final FileNotFoundException ex) {
                // Caught before IOException, its superclass, so that a missing file (NOT_FOUND) is
                // told apart from other read errors (ERROR_LOADING).
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Checks its inputs, wraps the playlist in a new PlaylistFile held in the field, writes it,
     * and reports SAVED or ERROR_SAVING with a matching broadcast.
     */
    private void savePlaylist(Playlist p, String playlistName) {
        if (p == null || playlistName == null || "".equals(playlistName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so that onStartCommand can mark it cancelled; onDestroy skips it
            // because the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(p);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, playlistName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistName);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistName, null);
            }
        }
    }

    /**
     * The in-memory field and the stored preference are updated together, so the static helpers
     * agree with the running service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STORAGE_STATUS_ATTR, status);
    }

    /**
     * Only the filename and ID travel in the broadcast; receivers get the object itself through
     * getSharedPlaylist.
     */
    private void broadcastLoaded(String playlistName, Playlist p) {
        if (p == null) {
            return;
        }

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // the playlist object itself is shared through a static field, not through the broadcast
        sharedPlaylist = p;

        broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastNotLoaded(String playlistName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);

        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(Playlist p) {
        if (p == null) {
            return;
        }

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // the playlist object itself is shared through a static field, not through the broadcast
        sharedPlaylist = p;

        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String playlistName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);

        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is always included; the filename and ID are added only when known.
     */
    private void broadcastError(String playlistName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (playlistName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Static so that any component can query the state with its own ContextWrapper; returns
     * UNKNOWN if no status has been stored yet.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(STORAGE_STATUS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STORAGE_STATUS_ATTR)) {
            // The stored string always comes from status.name() in writeStatusPref, so valueOf
            // maps it back to the same constant.
            status = PlaylistStatus.valueOf(prefs.getString(STORAGE_STATUS_ATTR, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * commit() writes synchronously on the worker thread; the annotation silences lint's advice
     * about it.
     */
    @SuppressLint("CommitPrefEdits")
    private void writeStatusPref(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(STORAGE_STATUS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return Audioplayer_1584960630_f033354d81_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * A max age of 0 disables the staleness check, so an existing file of any age is loaded.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        final Intent i = new Intent(Audioplayer_1584960630_f033354d81_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1584960630_f033354d81_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Lets other classes supply the playlist that a later expand or save request will use.
     */
    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audioplayer_1584960630_f033354d81_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    static Playlist getSharedPlaylist() {
        return Audioplayer_1584960630_f033354d81_PlaylistManager.sharedPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so it works without a reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for either in-progress status, read from the same stored value as isExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
