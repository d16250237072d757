/*
 * Models a playlist and moves it between memory and app storage. PlaylistLoader loads in two
 * calls: load reads the header and raw text, then readPlaylist parses the JSON. save writes both
 * parts. The loader's state records which step is under way, and finish returns it to IDLE only if
 * nothing else changed it. PlaylistExpander takes a source playlist's fields and four parallel
 * track arrays, and build copies them into a fresh Playlist, returning null once it sees a cancel.
 * Both keep their state in volatile fields that other threads may change.
 */
package com.renrilin.covermusicalbumoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its fields and its tracks. A playlist file in app storage holds a header line with
 * the time it was saved, then the playlist as JSON.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String author;
    public String imageUrl;
    /**
     * A time missing from the JSON reads back as 0.
     */
    public long created;
    public long modified;
    public String album;
    public String artist;
    public String genre;
    public String titlePrefix;
    public String mimeType;
    public String descriptionPrefix;
    public int flags;
    /**
     * Final, and filled in place by fromJson and build.
     */
    public final List<PlaylistItem> items = new ArrayList<>();

    /**
     * Reads a playlist file (load, then readPlaylist) or writes one (save).
     */
    public static class PlaylistLoader {
        /**
         * The loader never sets CANCELLED itself; since state is public, another thread may set
         * it, and finish leaves it in place.
         */
        public enum LoaderState { IDLE, LOADING, SAVING, CANCELLED }

        /**
         * volatile, so a state set on one thread is seen by reads on another.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** The save time held in the header of the file last loaded. */
        public long timestamp;
        /**
         * The playlist that save writes; it is null from the no-argument constructor, which suits
         * a loader used only to load.
         */
        private final Playlist playlist;
        /**
         * Set by load and used only in readPlaylist's error message.
         */
        private String fileName;
        /** The text after the header of the file loaded last. */
        private String body;
        /**
         * Never reset, so after one bad header hasFailed stays true for every later load with this
         * loader.
         */
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file: its header, and the playlist after it for readPlaylist. A header that is
         * no save time sets hasFailed().
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String fileName) throws IOException {
            this.fileName = fileName;
            state = LoaderState.LOADING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(fileName), StandardCharsets.UTF_8))) {
                // readLine returns null for an empty file.
                String header = reader.readLine();
                StringBuilder text = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line).append('\n');
                }
                // Set before the header is parsed, so readPlaylist has the text even after a bad
                // header.
                body = text.toString();
                // Surrounding whitespace is trimmed, e.g. a header of 12345 followed by spaces
                // gives 12345. A missing or non-numeric header throws NumberFormatException.
                timestamp = Long.parseLong(header == null ? "" : header.trim());
            } catch (NumberFormatException e) {
                // Caught so that load returns normally; IOExceptions are not caught and leave load
                // after finish runs.
                failed = true;
            } finally {
                finish(LoaderState.LOADING);
            }
        }

        /**
         * Returns the playlist that followed the header of the file loaded last.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // A JSONException, from malformed text or a missing items array, becomes an
                // IOException that names the file.
                return fromJson(new JSONObject(body));
            } catch (JSONException e) {
                throw new IOException("Unreadable playlist " + fileName, e);
            }
        }

        /**
         * Writes the header with the current time, then the playlist.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // The save time in milliseconds and a newline, the same form that load parses back
                // into timestamp.
                writer.write(System.currentTimeMillis() + "\n");
                // JSONObject.toString writes the playlist on one line with no trailing newline.
                writer.write(toJson(playlist).toString());
            } catch (JSONException e) {
                throw new IOException("Unwritable playlist " + fileName, e);
            } finally {
                finish(LoaderState.SAVING);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /** Back to IDLE, unless a cancel came in meanwhile. */
        private void finish(LoaderState from) {
            // Resets only the state this call set; e.g. if CANCELLED was set during a load, it
            // stays CANCELLED and isLoading is false.
            if (state == from) {
                state = LoaderState.IDLE;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (PlaylistItem item : playlist.items) {
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file. optString with a null fallback then reads them back as null.
                items.put(new JSONObject().put("file", item.file).put("title", item.title)
                        .put("description", item.description).put("trackType", item.trackType));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("imageUrl", playlist.imageUrl).put("created", playlist.created)
                    .put("modified", playlist.modified).put("album", playlist.album)
                    .put("artist", playlist.artist).put("genre", playlist.genre)
                    .put("titlePrefix", playlist.titlePrefix).put("mimeType", playlist.mimeType)
                    .put("descriptionPrefix", playlist.descriptionPrefix)
                    .put("flags", playlist.flags).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            // optLong and optInt give 0 for an absent key.
            playlist.created = json.optLong("created");
            playlist.modified = json.optLong("modified");
            playlist.album = json.optString("album", null);
            playlist.artist = json.optString("artist", null);
            playlist.genre = json.optString("genre", null);
            playlist.titlePrefix = json.optString("titlePrefix", null);
            playlist.mimeType = json.optString("mimeType", null);
            playlist.descriptionPrefix = json.optString("descriptionPrefix", null);
            playlist.flags = json.optInt("flags");
            // items is the one required key: getJSONArray throws when it is absent, and
            // getJSONObject throws when an entry is not an object.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                playlist.items.add(new PlaylistItem(item.optString("file", null),
                        item.optString("title", null), item.optString("description", null),
                        item.optString("trackType", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a new playlist from a source playlist's id, name and fields, which the caller sets on
     * the expander, and one track per entry of the four arrays given to addTracks.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * NEW until addTracks, PENDING until build passes its checks, RUNNING while copying, and
         * DONE after; cancel may set CANCELLED at any point.
         */
        private enum ExpanderState { NEW, PENDING, RUNNING, DONE, CANCELLED }

        /**
         * volatile, so a cancel from another thread is seen by build's per-track check.
         */
        private volatile ExpanderState state = ExpanderState.NEW;
        /**
         * Parallel arrays: entry i of each array makes track i.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // The arrays are kept by reference, not copied, so changes made to them before build
            // appear in the result.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            // This overwrites a CANCELLED state, so a cancelled expander that is given new tracks
            // builds again.
            state = ExpanderState.PENDING;
            return this;
        }

        /**
         * Returns the new playlist, or null when cancelled or when the arrays differ in length.
         */
        public Playlist build() {
            // Null arrays also give null; e.g. 3 files with 2 titles returns null and leaves the
            // state PENDING.
            if (isCancelled() || files == null || titles == null || descriptions == null
                    || trackTypes == null || titles.length != files.length
                    || descriptions.length != files.length || trackTypes.length != files.length) {
                return null;
            }
            state = ExpanderState.RUNNING;
            // The result is a fresh Playlist, so the expander's own inherited items list is never
            // used.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.created = created;
            playlist.modified = modified;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.titlePrefix = titlePrefix;
            playlist.mimeType = mimeType;
            playlist.descriptionPrefix = descriptionPrefix;
            playlist.flags = flags;
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel during the copy discards the partial
                // playlist.
                if (isCancelled()) {
                    return null;
                }
                playlist.items.add(new PlaylistItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = ExpanderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }
    }
}
