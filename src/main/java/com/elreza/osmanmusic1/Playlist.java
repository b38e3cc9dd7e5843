package com.elreza.osmanmusic1;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, metadata and tracks. An unexpanded playlist has no tracks yet; an
 * {@link Expander} builds the expanded one from resource arrays, and a {@link Persister} reads and
 * writes it as a JSON file in the app's private storage.
 */
public class Playlist {
    final String id;
    final String name;
    final String description;
    final String info;
    final String author;
    final String image;
    final List<AudioItem> tracks;

    Playlist(String id, String name, String description, String info, String author, String image, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.info = info;
        this.author = author;
        this.image = image;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * An unexpanded playlist: metadata without tracks.
     */
    Playlist(String id, String name, String description, String info, String author, String image) {
        this(id, name, description, info, author, image, Collections.<AudioItem>emptyList());
    }

    /**
     * A unit of work that can be cancelled from another thread.
     */
    abstract static class Task {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile State state = State.PENDING;

        final boolean isPending() {
            return state == State.PENDING;
        }

        final boolean isRunning() {
            return state == State.RUNNING;
        }

        final boolean isCancelled() {
            return state == State.CANCELLED;
        }

        final boolean hasFailed() {
            return state == State.FAILED;
        }

        final void start() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
        }

        final void finish(State outcome) {
            if (state == State.RUNNING) {
                state = outcome;
            }
        }
    }

    /**
     * Reads a playlist from, or writes one to, a private file of the app.
     */
    static class Persister extends Task {
        private Playlist playlist;

        /**
         * Last-modified time of the file read, in milliseconds.
         */
        long lastModified;

        /**
         * A persister to load with.
         */
        Persister() {
        }

        /**
         * A persister to save the given playlist with.
         */
        Persister(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read as a playlist
         */
        void readFile(Context context, String filename) throws IOException {
            start();
            try (InputStream in = context.openFileInput(filename)) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                }
                finish(State.FINISHED);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by {@link #readFile(Context, String)}.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        void writeFile(Context context, String filename) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                finish(State.FINISHED);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException("Cannot write playlist " + playlist.id, e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem track : playlist.tracks) {
                tracks.put(new JSONObject()
                        .put("file", track.file)
                        .put("title", track.title)
                        .put("description", track.description)
                        .put("trackType", track.trackType));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("description", playlist.description)
                    .put("info", playlist.info)
                    .put("author", playlist.author)
                    .put("image", playlist.image)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                tracks.add(new AudioItem(track.optString("file", null), track.optString("title", null),
                        track.optString("description", null), track.optString("trackType", null)));
            }
            return new Playlist(json.getString("id"), json.optString("name", null),
                    json.optString("description", null), json.optString("info", null),
                    json.optString("author", null), json.optString("image", null), tracks);
        }
    }

    /**
     * Builds the expanded playlist from the arrays of an unexpanded one.
     */
    static class Expander extends Task {
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        String description;
        String info;
        String author;
        String image;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per index of the four arrays, stopping early once cancelled.
         */
        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            start();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            finish(State.FINISHED);
            return new Playlist(id, name, description, info, author, image, tracks);
        }

        void cancel() {
            state = State.CANCELLED;
        }
    }
}
