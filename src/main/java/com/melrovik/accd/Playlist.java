package com.melrovik.accd;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the header fields the playlist managers copy, and its tracks.
 * A playlist file in the app's files folder holds one JSON object a line: the header (with the
 * time it was saved) first, then one line a track.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String author;
    public String language;
    public String coverImage;
    public String artwork;
    public String category;
    public String version;
    public String location;
    public String format;
    public String trackType;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String folder;
    public String thumbnail;
    public String path;
    public String source;
    public String sortOrder;
    public String createdAt;
    public String title;
    public String subtitle;
    public String artist;
    public String copyright;
    public String imageUrl;
    // the time the playlist was saved, in milliseconds
    public long timestamp;
    public final List<AudioItem> tracks = new ArrayList<>();

    // copyHeader copies id, name, the header fields and the timestamp from one playlist to another
    static void copyHeader(Playlist from, Playlist to) {
        try {
            for (Field field : Playlist.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() != List.class) {
                    field.set(to, field.get(from));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a playlist file with open() and hands it on with read(), or writes one with save().
     * Setting state to CANCELLED from another thread stops a read in progress.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        // the time the opened file was saved, in milliseconds
        public long timestamp;
        private final Playlist playlist;

        public PlaylistLoader() {
            this(new Playlist());
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // open reads the given file of the app's files folder, its header and then its tracks
        public void open(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file), "UTF-8"))) {
                String line = reader.readLine();
                if (line == null) {
                    throw new IOException("Empty playlist file " + file);
                }
                JSONObject header = new JSONObject(line);
                for (Field field : Playlist.class.getDeclaredFields()) {
                    if (field.getType() == String.class) {
                        field.set(playlist, header.isNull(field.getName()) ? null : header.getString(field.getName()));
                    }
                }
                timestamp = playlist.timestamp = header.getLong("timestamp");
                while (state != LoadState.CANCELLED && (line = reader.readLine()) != null) {
                    JSONObject track = new JSONObject(line);
                    playlist.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.optString("path", null),
                            track.optString("trackType", null)));
                }
            } catch (FileNotFoundException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (IOException | JSONException | IllegalAccessException e) {
                state = LoadState.FAILED;
                throw new IOException("Bad playlist in " + file, e);
            }
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        // read returns the playlist that open read
        public Playlist read(Context context) {
            return playlist;
        }

        // save writes the playlist's header, with the time of saving, and its tracks to the given file
        public void save(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE), "UTF-8")) {
                JSONObject header = new JSONObject();
                for (Field field : Playlist.class.getDeclaredFields()) {
                    if (field.getType() == String.class) {
                        header.put(field.getName(), field.get(playlist));
                    }
                }
                timestamp = playlist.timestamp = System.currentTimeMillis();
                header.put("timestamp", timestamp);
                writer.write(header + "\n");
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("path", item.path);
                    track.put("trackType", item.trackType);
                    writer.write(track + "\n");
                }
            } catch (JSONException | IllegalAccessException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            state = LoadState.DONE;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id, name and header fields and one track for each entry
     * of the arrays given to addTracks.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoadState.PENDING) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            return this;
        }

        // build returns the expanded playlist, or null when the expander was cancelled
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            copyHeader(this, playlist);
            playlist.tracks.addAll(tracks);
            state = PlaylistLoader.LoadState.DONE;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
