/*
 * Models a playlist as public metadata fields, a list of AudioItem and a current index that
 * moveNext and movePrevious step through, wrapping only when every track repeats. PlaylistExpander
 * collects tracks from parallel arrays, and build copies them into a new Playlist. PlaylistLoader
 * writes a playlist to a private JSON file through a temporary file and reads it back, and the
 * copy constructor then takes over the loaded result. Both helpers keep a volatile state so
 * another thread can cancel them between steps.
 */
package com.mivorio.dev230101.app298731;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An ordered list of tracks with a current position. Playlists are built from resources by a
 * {@link PlaylistExpander}, and written to and read from the app's private files by a
 * {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * Only ALL_TRACKS changes moveNext and movePrevious; ONE_TRACK gets no special handling there,
     * so they stop at the ends as with OFF.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum OrderType { MANUAL }

    public enum MoveReason { MANUAL, TRACK_ENDED }

    public enum State { STOPPED, PLAYING, PAUSED }

    public String id;
    public String name;
    public String title;
    public String assetFolder;
    public String details;
    public String options;
    public String ownerClassName;
    public String artist;
    public String year;
    public String album;
    public String artwork;
    /**
     * Callers may replace the list; size() counts a null list as empty, and every index check goes
     * through size().
     */
    public List<AudioItem> items = new ArrayList<>();
    public OrderType orderType = OrderType.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not saved to JSON, not copied by the loader constructor and not set by build, so each new
     * playlist starts STOPPED.
     */
    public State state = State.STOPPED;

    /**
     * -1 when no track is current.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so only the expander and the loader create playlists without content.
     */
    Playlist() {
    }

    /**
     * Copies the playlist the loader read last.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // loader.playlist is set by load or by the loader's constructor; with neither, it is null
        // and the first field read throws NullPointerException.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        assetFolder = loaded.assetFolder;
        details = loaded.details;
        options = loaded.options;
        ownerClassName = loaded.ownerClassName;
        artist = loaded.artist;
        year = loaded.year;
        album = loaded.album;
        artwork = loaded.artwork;
        // A new list of the same AudioItem objects: reordering this playlist leaves the loader's
        // list alone, but a change to an item shows in both.
        items = new ArrayList<>(loaded.items);
        orderType = loaded.orderType;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        // state is not copied and stays STOPPED.
        currentIndex = loaded.currentIndex;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * The item at i, or null when i is not a valid index.
     */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /**
     * The uri of the item at i, or null when i is not a valid index.
     */
    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // Not range-checked: -1 clears the current track, and any other value is kept as given
        // even past the end, where getItem and getCurrentItem then return null.
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        // E.g. with 3 items, both -1 and 5 give false even when currentIndex holds that value.
        return isValidIndex(i) && i == currentIndex;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    /**
     * The current item, or null when there is none.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track; with no current track that is the first one. From the last track
     * the move wraps to the first only when every track repeats.
     *
     * @return true when the index moved
     */
    public boolean moveNext(MoveReason reason) {
        // With 3 items: from -1 the index goes to 0, and from 1 it goes to 2. From 2 it wraps to 0
        // only under ALL_TRACKS; otherwise nothing changes and false is returned.
        if (currentIndex + 1 < size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track. From the first track the move wraps to the last only when every
     * track repeats.
     *
     * @return true when the index moved
     */
    public boolean movePrevious() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // Reached from index 0 and from -1 alike, so with ALL_TRACKS and 4 items either becomes 3;
        // an empty playlist never moves.
        if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
            currentIndex = size() - 1;
            return true;
        }
        return false;
    }

    /**
     * True when other is a playlist with the same id, whatever its contents.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null also count as the same.
        return other != null && EqualityUtil.areEqual(id, other.id);
    }

    /**
     * Orders playlists by title without regard to case, a missing title first.
     */
    public static Comparator<Playlist> comparator() {
        return new Comparator<Playlist>() {
            @Override
            public int compare(Playlist a, Playlist b) {
                // A null title compares like an empty one, so it sorts before any non-empty title;
                // a and b themselves must not be null.
                String titleA = a.title == null ? "" : a.title;
                String titleB = b.title == null ? "" : b.title;
                return titleA.compareToIgnoreCase(titleB);
            }
        };
    }

    /**
     * Whether the playlist is loaded from file and expanded by the playlist manager, rather than
     * built directly from the track resources.
     */
    public static boolean isExpandable(Context c) {
        // Read from the R.bool.playlist_expandable resource, so the answer follows the resource
        // configuration.
        return c.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Builds a playlist from parallel arrays of track data, such as the track resources.
     */
    public static class PlaylistExpander {

        enum ExpanderState { IDLE, RUNNING, LOCAL, DONE, CANCELLED }

        public String id;
        public String title;
        public String ownerClassName;
        public String artist;
        public String year;
        public String album;
        public String artwork;
        /**
         * volatile so that a cancel() from another thread is seen by the loop in addTracks and by
         * build.
         */
        public volatile ExpanderState state = ExpanderState.IDLE;
        public OrderType orderType = OrderType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Only build reads these, and it copies them, so later additions do not change a playlist
         * already built.
         */
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Leaves id and title null until they are set through the public fields.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Replaces the tracks with those of the arrays.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Clearing comes first, so on a cancelled expander the old tracks are dropped and no
            // new ones are added.
            items.clear();
            addTracks(files, titles, descriptions, trackTypes);
        }

        /**
         * Appends one track per file. The other arrays are read at the same index, and an entry
         * missing from a shorter array counts as null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only IDLE moves to RUNNING; a DONE or CANCELLED state is left as it is.
            if (state == ExpanderState.IDLE) {
                state = ExpanderState.RUNNING;
            }
            // Cancellation is checked before each track, so a cancel partway through leaves the
            // tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // E.g. with 3 files and 2 titles, the third track gets a null title.
                items.add(new AudioItem(files[i], entryAt(titles, i), entryAt(descriptions, i),
                        AudioItem.TrackType.parse(entryAt(trackTypes, i))));
            }
            return this;
        }

        private static String entryAt(String[] array, int index) {
            // A null array gives null at every index.
            return array != null && index < array.length ? array[index] : null;
        }

        /**
         * A new playlist of the tracks and properties given so far, or null when cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.orderType = orderType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.artist = artist;
            playlist.year = year;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.items = new ArrayList<>(items);
            // A cancelled expander was already turned away above; an expander already DONE stays
            // DONE and can build again.
            if (state == ExpanderState.IDLE || state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        /**
         * May be called from another thread; the expansion stops and build returns null.
         */
        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file among the app's private files. Setting
     * state to CANCELLED from another thread stops a load or save in progress.
     */
    public static class PlaylistLoader {

        enum LoaderState { IDLE, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * volatile so that CANCELLED, set by another thread, is seen between the steps of load and
         * save.
         */
        public volatile LoaderState state = LoaderState.IDLE;

        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * The playlist to save, or the one loaded last.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the named file. A file that is not a valid playlist sets state
         * FAILED.
         *
         * @throws java.io.FileNotFoundException when the file does not exist
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before the call reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            // openFileInput throws when the file is missing, and the exception leaves state at
            // RUNNING.
            String text = readText(context.openFileInput(filename));
            if (isCancelled()) {
                return;
            }
            Playlist loaded;
            long savedAt;
            try {
                JSONObject json = new JSONObject(text);
                // A missing timestamp or items array throws JSONException, so such a file ends as
                // FAILED rather than loading with defaults.
                savedAt = json.getLong("timestamp");
                loaded = fromJson(json);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                return;
            }
            // fromJson returns null only after a cancel; state then stays CANCELLED and neither
            // the playlist nor the timestamp changes.
            if (loaded == null || isCancelled()) {
                return;
            }
            // The playlist and timestamp are replaced only here, after a complete load, so a
            // failed or cancelled load keeps the previous ones, which save would then write.
            playlist = loaded;
            timestamp = savedAt;
            state = LoaderState.DONE;
        }

        /**
         * Writes the playlist given to the constructor to the named file, stamped with the current
         * time. The file is replaced only once the new one is complete, so a cancelled save keeps
         * the old file.
         *
         * @throws IOException when writing fails or the save is cancelled
         */
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                throw new IOException("Save cancelled");
            }
            state = LoaderState.RUNNING;
            String text;
            try {
                // Needs a playlist from the constructor or from an earlier load.
                JSONObject json = toJson(playlist);
                // The save time goes only into the file; the timestamp field keeps its value until
                // the next load.
                json.put("timestamp", System.currentTimeMillis());
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // E.g. "list.json" is first written as "list.json.tmp" in the same private folder,
            // then renamed over the real name.
            String tempName = filename + ".tmp";
            File tempFile = context.getFileStreamPath(tempName);
            boolean renamed = false;
            try {
                // MODE_PRIVATE replaces the contents of any temp file left by an earlier failed
                // save.
                Writer writer = new OutputStreamWriter(context.openFileOutput(tempName, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(text);
                } finally {
                    // Closing flushes the writer's buffer, so the temp file is complete only after
                    // this line; it runs even when write throws.
                    writer.close();
                }
                // The last point at which a cancel leaves the old file untouched.
                if (isCancelled()) {
                    throw new IOException("Save cancelled");
                }
                // renameTo reports failure by returning false rather than by throwing, hence the
                // check.
                renamed = tempFile.renameTo(context.getFileStreamPath(filename));
                if (!renamed) {
                    throw new IOException("Cannot replace " + filename);
                }
            } finally {
                if (!renamed) {
                    // Removes the temp file after any failure, including a cancel, so no .tmp file
                    // is left behind; state then stays RUNNING.
                    tempFile.delete();
                }
            }
            // DONE only once the new file is in place.
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        private static String readText(InputStream in) throws IOException {
            StringBuilder text = new StringBuilder();
            // UTF-8 matches the encoding that save writes with.
            Reader reader = new InputStreamReader(in, "UTF-8");
            try {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                // Closing the reader also closes the stream from openFileInput.
                reader.close();
            }
            return text.toString();
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("assetFolder", playlist.assetFolder);
            json.put("details", playlist.details);
            json.put("options", playlist.options);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("artist", playlist.artist);
            json.put("year", playlist.year);
            json.put("album", playlist.album);
            json.put("artwork", playlist.artwork);
            // Enums are stored by name, so after a constant is renamed, files that hold the old
            // name load with the default from enumOf.
            json.put("orderType", nameOf(playlist.orderType));
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            // currentIndex is saved; state is not.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            // items must not be null here.
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("trackType", nameOf(item.trackType));
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        /**
         * The playlist in json, or null when the load was cancelled meanwhile. Unknown enum names
         * give the defaults.
         */
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist loaded = new Playlist();
            loaded.id = stringOf(json, "id");
            loaded.name = stringOf(json, "name");
            loaded.title = stringOf(json, "title");
            loaded.assetFolder = stringOf(json, "assetFolder");
            loaded.details = stringOf(json, "details");
            loaded.options = stringOf(json, "options");
            loaded.ownerClassName = stringOf(json, "ownerClassName");
            loaded.artist = stringOf(json, "artist");
            loaded.year = stringOf(json, "year");
            loaded.album = stringOf(json, "album");
            loaded.artwork = stringOf(json, "artwork");
            loaded.orderType = enumOf(OrderType.class, stringOf(json, "orderType"), OrderType.MANUAL);
            loaded.shuffleMode = enumOf(ShuffleMode.class, stringOf(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
            loaded.repeatMode = enumOf(RepeatMode.class, stringOf(json, "repeatMode"), RepeatMode.OFF);
            // A missing currentIndex loads as -1, meaning no current track.
            loaded.currentIndex = json.optInt("currentIndex", -1);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // Checked before each item so that a long list can be abandoned; the null return
                // tells load to keep its previous playlist.
                if (isCancelled()) {
                    return null;
                }
                JSONObject itemJson = items.getJSONObject(i);
                // Same argument order as the expander uses: uri, title, description, track type.
                AudioItem item = new AudioItem(stringOf(itemJson, "uri"), stringOf(itemJson, "title"),
                        stringOf(itemJson, "description"), AudioItem.TrackType.parse(stringOf(itemJson, "trackType")));
                item.artist = stringOf(itemJson, "artist");
                item.album = stringOf(itemJson, "album");
                item.year = stringOf(itemJson, "year");
                loaded.items.add(item);
            }
            return loaded;
        }

        private static String nameOf(Enum<?> value) {
            return value == null ? null : value.name();
        }

        /**
         * The value as a string, or null when absent or null (put leaves out null values).
         */
        private static String stringOf(JSONObject json, String key) {
            // optString alone gives an empty string for a missing key, so checking isNull first
            // keeps both absent and JSON null values as null.
            return json.isNull(key) ? null : json.optString(key);
        }

        private static <E extends Enum<E>> E enumOf(Class<E> type, String name, E fallback) {
            // The match is exact and case-sensitive, and a null name matches nothing, e.g.
            // "shuffle" or null for shuffleMode gives SEQUENTIAL.
            for (E value : type.getEnumConstants()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return fallback;
        }
    }
}
