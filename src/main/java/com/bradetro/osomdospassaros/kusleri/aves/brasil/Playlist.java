/*
 * Holds a playlist's id, name and track list, plus a long set of properties that are carried along
 * when the playlist is copied. PlaylistLoader stores one playlist with Java serialization, writing
 * a timestamp followed by the object. It records its progress in a public volatile state.
 * PlaylistExpander is itself a Playlist: properties are set on it first, expand appends tracks
 * from four parallel arrays, and build copies everything into a plain Playlist. Every field must
 * stay serializable, because save writes the whole object graph, AudioItems included.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen's playlist: its id, name and tracks.
 */
public class Playlist implements Serializable {

    /**
     * Saved files load back only while this number and the field layout stay compatible. Otherwise
     * readObject throws InvalidClassException, an IOException that load rethrows after setting
     * FAILED.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public List<AudioItem> tracks = new ArrayList<>();

    // The playlist's own properties, which the playlist managers carry over when they expand it
    // (a few managers name the expanded playlist after title, source, url or sourceDir).
    public String title, description, summary, subtitle, notes, details, annotation, category, kind, tag, version;
    public String author, creator, userName, artist, album, genre, language;
    public String image, imageUrl, coverUrl, source, sourceUrl, url, sourceDir;
    public String baseDir, outputDir, basePath, baseName, folder, prefix, extension;
    public String defaultTrackType, options, attributes, properties, metadata, config, extra, extras;
    public int currentIndex, currentTrack, repeatMode, mode, order, sortOrder, flags, year;
    public boolean shuffleMode, shuffle, repeat;
    public long position, currentPosition, trackPosition, created, createdOn, dateCreated, date, modified;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** A copy of another playlist: its id, name, tracks and properties. */
    Playlist(Playlist other) {
        // The new list holds the same AudioItem objects as the other one. Changing an item shows
        // in both playlists, while adding or removing tracks changes only one. A property field
        // added to the class must also be copied below, or build drops it.
        this(other.id, other.name);
        tracks.addAll(other.tracks);
        title = other.title; description = other.description; summary = other.summary; subtitle = other.subtitle;
        notes = other.notes; details = other.details; annotation = other.annotation; category = other.category;
        kind = other.kind; tag = other.tag; version = other.version;
        author = other.author; creator = other.creator; userName = other.userName; artist = other.artist;
        album = other.album; genre = other.genre; language = other.language;
        image = other.image; imageUrl = other.imageUrl; coverUrl = other.coverUrl; source = other.source;
        sourceUrl = other.sourceUrl; url = other.url; sourceDir = other.sourceDir;
        baseDir = other.baseDir; outputDir = other.outputDir; basePath = other.basePath; baseName = other.baseName;
        folder = other.folder; prefix = other.prefix; extension = other.extension;
        defaultTrackType = other.defaultTrackType; options = other.options; attributes = other.attributes;
        properties = other.properties; metadata = other.metadata; config = other.config; extra = other.extra;
        extras = other.extras;
        currentIndex = other.currentIndex; currentTrack = other.currentTrack; repeatMode = other.repeatMode;
        mode = other.mode; order = other.order; sortOrder = other.sortOrder; flags = other.flags; year = other.year;
        shuffleMode = other.shuffleMode; shuffle = other.shuffle; repeat = other.repeat;
        position = other.position; currentPosition = other.currentPosition; trackPosition = other.trackPosition;
        created = other.created; createdOn = other.createdOn; dateCreated = other.dateCreated; date = other.date;
        modified = other.modified;
    }

    /**
     * Saves a playlist to an app-private file together with the time it was saved, and loads it
     * back. A playlist manager keeps one in a field so that a cancel can reach it.
     */
    public static class PlaylistLoader {

        /**
         * Runs PENDING, then RUNNING, then FINISHED or FAILED. Nothing in this class sets
         * CANCELLED; it can only come from outside, through the public state field.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null on a loader built without a playlist until a load succeeds; getPlaylist returns it
         * as is.
         */
        private Playlist playlist;

        /** A loader for {@link #load}. */
        public PlaylistLoader() {
        }

        /** A loader that {@link #save}s the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the saved time and the playlist from the app-private file.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read as a saved playlist
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts returns quietly: no file is read, nothing is
            // thrown and the state stays CANCELLED.
            if (state == LoaderState.CANCELLED) return;
            state = LoaderState.RUNNING;
            // The stream is closed on every path. A missing file makes openFileInput throw
            // FileNotFoundException, which the first catch turns into FAILED before rethrowing.
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                // Reads in the order save writes, the long first and then the object; any other
                // order fails with an IOException.
                timestamp = in.readLong();
                playlist = (Playlist) in.readObject();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (ClassNotFoundException | ClassCastException e) {
                // Reached when the file names an unknown class or holds something other than a
                // Playlist. The field keeps its old value, although timestamp has already been
                // replaced. Both cases become one IOException type.
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + fileName, e);
            }
            finish();
        }

        /** Writes the time now and the playlist to the app-private file, replacing it. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE creates the file or truncates the existing one, so an earlier save is
            // gone once the stream opens, even if the write then fails.
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                // Writes the whole object graph, tracks included. A null playlist is written as
                // null, and a later load reads back null without error.
                out.writeObject(playlist);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finish();
        }

        /** The playlist that load read (or the one given to save); load has already read the whole file. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private void finish() {
            // A cancel that came in meanwhile stays.
            if (state == LoaderState.RUNNING) state = LoaderState.FINISHED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    /**
     * Builds a playlist's tracks from a screen's four string arrays. The playlist managers set the
     * old playlist's properties on it first; the playlist it builds carries them.
     */
    public static class PlaylistExpander extends Playlist {

        private static final long serialVersionUID = 1L;

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /** Adds one track for each file, with the title, description and track type at its index; stops when cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            // Checks for a cancel before each track, so a cancel midway keeps the tracks added so
            // far. The other three arrays must be at least as long as files. With three files and
            // two titles, two tracks are added, then ArrayIndexOutOfBoundsException is thrown and
            // the state stays RUNNING.
            for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
                // AudioItem takes title, description, file and track type, an order unlike
                // expand's own parameters.
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            // expand doesn't clear tracks, so calling it again appends a second set after the
            // first.
            if (state == PlaylistLoader.LoaderState.RUNNING) state = PlaylistLoader.LoaderState.FINISHED;
            return this;
        }

        /** The playlist built: this one's id, name, properties and tracks. */
        public Playlist build() {
            // The result is a plain Playlist with no state of its own, sharing its AudioItem
            // objects with this expander.
            return new Playlist(this);
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
