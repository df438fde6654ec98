/*
 * Holds a playlist in memory, converts it to and from a private file, and builds one from parallel
 * string arrays. PlaylistFile writes a long timestamp, six strings, a track count and four strings
 * per track, and load reads them back in exactly that order. PlaylistFile and PlaylistExpander
 * each track progress in a volatile state field that another thread can set to CANCELLED; their
 * loops check it once per track. The Playlist(PlaylistFile) and PlaylistFile(Playlist)
 * constructors copy the details both ways, and the second turns null strings into "" so they can
 * be written.
 */
package com.jalverel.ceramah.dasad.latif.offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of audio tracks, with the file that keeps it and the expander that builds its tracks
 * from string arrays.
 */
public class Playlist {

    /**
     * Any field may be null when built by the expander; save writes null as "", so a loaded track
     * has "" there instead.
     */
    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String author;
    public String imageUri;
    public String description;
    public String category;
    public final List<Track> tracks = new ArrayList<Track>();

    /**
     * Used by PlaylistExpander.expand, which fills every field itself.
     */
    private Playlist() {
    }

    /**
     * The track list is copied into this playlist's own list, so later changes to the file's list
     * don't reach it; the Track objects themselves are shared.
     */
    public Playlist(final PlaylistFile file, final Context context) {
        id = file.id;
        title = file.title;
        author = file.author;
        imageUri = file.imageUri;
        description = file.description;
        category = file.category;
        tracks.addAll(file.tracks);
    }

    /**
     * A playlist as written to, or read from, one of the app's private files. Empty strings stand
     * for missing values in the file.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * A CANCELLED value set from another thread is seen by the per-track check in load.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * When the playlist was saved, in wall-clock millis.
         */
        public long timestamp;
        String id = "";
        String title = "";
        String author = "";
        String imageUri = "";
        String description = "";
        String category = "";
        final List<Track> tracks = new ArrayList<Track>();

        public PlaylistFile() {
        }

        /**
         * DataOutputStream.writeUTF throws NullPointerException on null, so every detail is mapped
         * to "" here before save can write it.
         */
        public PlaylistFile(final Playlist p) {
            id = valueOf(p.id);
            title = valueOf(p.title);
            author = valueOf(p.author);
            imageUri = valueOf(p.imageUri);
            description = valueOf(p.description);
            category = valueOf(p.category);
            tracks.addAll(p.tracks);
        }

        private static String valueOf(final String s) {
            return (s != null) ? s : "";
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the private file name, stopping at the next track when cancelled. A missing file is
         * a FileNotFoundException.
         */
        public void load(final Context context, final String name) throws IOException {
            // A file cancelled before loading starts is left CANCELLED and unread, with no
            // exception.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            // A missing file throws here, before the try, so state stays RUNNING instead of
            // becoming FAILED.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));

            try {
                timestamp = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                author = in.readUTF();
                imageUri = in.readUTF();
                description = in.readUTF();
                category = in.readUTF();
                tracks.clear();
                // A cancel mid-read stops between tracks: with a count of 5 and a cancel after the
                // second track, tracks holds 2 entries and state stays CANCELLED.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    // Java evaluates the arguments left to right, so the four reads fill file,
                    // title, description and type in the order save wrote them.
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } finally {
                in.close();
            }
            if (!isCancelled()) {
                state = FileState.FINISHED;
            }
        }

        /**
         * Writes the playlist with the time of saving to the private file name.
         */
        public void save(final Context context, final String name) throws IOException {
            // Save does not check for cancellation and overwrites any CANCELLED state; an
            // IOException during the write leaves state RUNNING with the new timestamp already
            // set.
            state = FileState.RUNNING;
            timestamp = System.currentTimeMillis();
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(name, Context.MODE_PRIVATE)));

            try {
                // This order must match load field for field, or every later read is misaligned.
                out.writeLong(timestamp);
                out.writeUTF(id);
                out.writeUTF(title);
                out.writeUTF(author);
                out.writeUTF(imageUri);
                out.writeUTF(description);
                out.writeUTF(category);
                out.writeInt(tracks.size());
                for (Track track : tracks) {
                    out.writeUTF(valueOf(track.file));
                    out.writeUTF(valueOf(track.title));
                    out.writeUTF(valueOf(track.description));
                    out.writeUTF(valueOf(track.type));
                }
            } finally {
                out.close();
            }
            state = FileState.FINISHED;
        }
    }

    /**
     * Builds a playlist's tracks from parallel arrays: one track per file, with the title,
     * description and type of the same index ("" where an array is shorter).
     */
    public static class PlaylistExpander {

        public enum ExpansionState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpansionState state = ExpansionState.PENDING;
        public String author;
        public String imageUri;
        public String description;
        public String category;
        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /**
         * Only id and title are fixed; author, imageUri, description and category are public and
         * must be set before expand to reach the playlist.
         */
        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpansionState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpansionState.CANCELLED;
        }

        /**
         * The arrays are kept as given, not copied; expand reads the length of every one, so this
         * must be called with non-null arrays first.
         */
        public PlaylistExpander setTrackArrays(final String[] files, final String[] titles,
                                               final String[] descriptions, final String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * An index past the end gives "": with titles of length 2, index 3 gives "".
         */
        private static String at(final String[] values, final int i) {
            return (i < values.length) ? values[i] : "";
        }

        /**
         * A new playlist with this expander's details and tracks; when cancelled, the tracks made
         * so far.
         */
        public Playlist expand() {
            Playlist p = new Playlist();

            // A cancel before expand keeps CANCELLED, and the loop then adds no tracks, so the
            // result has the details but no tracks.
            if (!isCancelled()) {
                state = ExpansionState.RUNNING;
            }
            p.id = id;
            p.title = title;
            p.author = author;
            p.imageUri = imageUri;
            p.description = description;
            p.category = category;
            // With files {"f0","f1"} and titles {"A"}, the tracks get the titles "A" and "".
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                p.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = ExpansionState.FINISHED;
            }
            return p;
        }
    }
}
