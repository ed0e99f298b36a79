package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks, what it is, and where playback stands in it. PlaylistLoader reads and
 * writes it in the app's private files; PlaylistExpander builds one from arrays of tracks.
 */
public class Playlist {
    /**
     * Shared by the loader and the expander. DONE is reached even after a failure or a
     * cancellation, so isRunning turns false either way.
     */
    private enum Progress { PENDING, RUNNING, DONE }

    public final String id;
    public final String title;
    public String author;
    public String description;
    public String category;
    public String artwork;
    public int currentTrack;
    public boolean repeat;
    public long position;
    public boolean shuffle;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from a file, or saves the one it was made with, as JSON that holds the
     * time it was saved. Cancellation is checked between tracks.
     */
    public static class PlaylistLoader {
        public enum Cancellation { NONE, CANCELLED }

        /**
         * Volatile, so a cancel set on another thread is seen by the track loop in load.
         */
        public volatile Cancellation cancellation = Cancellation.NONE;
        /** When the file was saved, in milliseconds. */
        public long timestamp;
        private final Playlist playlist;
        private Playlist loaded;
        private boolean failed;
        private volatile Progress progress = Progress.PENDING;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * A null playlist suits load only; save reads this.playlist and would throw
         * NullPointerException.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app's private file. A missing file is a FileNotFoundException, a read error an
         * IOException; a file that holds no readable playlist leaves hasFailed true.
         */
        public void load(Context context, String filename) throws IOException {
            this.progress = Progress.RUNNING;
            try {
                JSONObject json = new JSONObject(AudioCacheMap.readText(context, filename));
                // id is required, and a file without it fails the load. title may be absent and
                // reads back as null.
                Playlist read = new Playlist(json.getString("id"), json.optString("title", null));
                // save leaves out null fields, because put with a null value removes the key.
                // optString with a null fallback therefore reads them back as null.
                read.author = json.optString("author", null);
                read.description = json.optString("description", null);
                read.category = json.optString("category", null);
                read.artwork = json.optString("artwork", null);
                // These four are required; if any one is missing, the whole load fails.
                read.currentTrack = json.getInt("currentTrack");
                read.repeat = json.getBoolean("repeat");
                read.position = json.getLong("position");
                read.shuffle = json.getBoolean("shuffle");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // On a cancelled load, loaded stays null, failed stays false and timestamp
                    // keeps its old value. The finally block still sets DONE.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    // uri is required for every track; a single track without one fails the whole
                    // load.
                    read.tracks.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // timestamp and loaded are set only after every track is read, so a partly read
                // playlist is never exposed.
                this.timestamp = json.getLong("timestamp");
                this.loaded = read;
            } catch (JSONException e) {
                this.failed = true;
            } finally {
                this.progress = Progress.DONE;
            }
        }

        /** Writes the playlist to the app's private file with the time now. */
        public void save(Context context, String filename) throws IOException {
            this.progress = Progress.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : this.playlist.tracks) {
                    // Null track fields are left out of the object, as put with null removes the
                    // key.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                // Set before the write, so timestamp changes even when writeText then throws.
                this.timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", this.timestamp).put("id", this.playlist.id)
                        .put("title", this.playlist.title).put("author", this.playlist.author)
                        .put("description", this.playlist.description).put("category", this.playlist.category)
                        .put("artwork", this.playlist.artwork).put("currentTrack", this.playlist.currentTrack)
                        .put("repeat", this.playlist.repeat).put("position", this.playlist.position)
                        .put("shuffle", this.playlist.shuffle).put("tracks", tracks);
                AudioCacheMap.writeText(context, filename, json.toString());
            } catch (JSONException e) {
                // Callers get a single exception type for every save failure.
                throw new IOException(e);
            } finally {
                this.progress = Progress.DONE;
            }
        }

        /** The playlist that load read, or null. */
        public Playlist createPlaylist(Context context) {
            // Null before any load, after a cancelled load, and after a failed one.
            return this.loaded;
        }

        public boolean hasFailed() {
            return this.failed;
        }

        public boolean isCancelled() {
            return this.cancellation == Cancellation.CANCELLED;
        }

        public boolean isPending() {
            return this.progress == Progress.PENDING;
        }

        public boolean isRunning() {
            return this.progress == Progress.RUNNING;
        }
    }

    /**
     * Builds a playlist of the given id and title from arrays of tracks, with the fields set on
     * it. Once cancelled, it adds no more tracks and builds nothing.
     */
    public static class PlaylistExpander {
        public int currentTrack;
        public boolean repeat;
        public long position;
        public boolean shuffle;
        public String author;
        public String description;
        public String category;
        public String artwork;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile Progress progress = Progress.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Appends a track for each of files; a shorter array of the others gives "". */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Repeated calls append to the same list, so tracks add up across calls.
            this.progress = Progress.RUNNING;
            // Cancellation is checked before each track, so a cancel partway through keeps the
            // tracks already added.
            for (int i = 0; i < files.length && !this.cancelled; i++) {
                this.tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
            }
            return this;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            // DONE is set even when cancelled, so isRunning turns false in both cases.
            this.progress = Progress.DONE;
            if (this.cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(this.id, this.title);
            playlist.currentTrack = this.currentTrack;
            playlist.repeat = this.repeat;
            playlist.position = this.position;
            playlist.shuffle = this.shuffle;
            playlist.author = this.author;
            playlist.description = this.description;
            playlist.category = this.category;
            playlist.artwork = this.artwork;
            // Copies into the playlist's own list, so later addTracks calls don't reach a built
            // playlist.
            playlist.tracks.addAll(this.tracks);
            return playlist;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public boolean isPending() {
            return this.progress == Progress.PENDING;
        }

        public boolean isRunning() {
            return this.progress == Progress.RUNNING;
        }

        private static String entry(String[] array, int index) {
            // A null array, or an index past its end, gives "". For example, with 3 files and 2
            // titles, the third title is "".
            return array != null && index < array.length ? array[index] : "";
        }
    }
}
