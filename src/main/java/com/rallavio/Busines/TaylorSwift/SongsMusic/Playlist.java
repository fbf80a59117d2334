package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with its current position, shuffle order and repeat rules. Built from
 * the resource arrays by PlaylistBuilder and saved to and read from a JSON file by PlaylistWriter.
 */
public class Playlist {

    public enum PlaylistSource { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a request for the next track, COMPLETION the end of the current one.
     */
    public enum PlaylistTrigger { MANUAL, COMPLETION }

    private static Random random;

    public String id;
    public String name;
    public String className;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int currentIndex;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public List<Integer> shuffleOrder = new ArrayList<Integer>();
    public int startIndex;
    public int endIndex = -1;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private Playlist() {
    }

    /**
     * Creates the playlist that a writer has read from its file.
     */
    public Playlist(PlaylistWriter writer, Context context) {
        Playlist read = writer.playlist;
        id = read.id;
        name = read.name;
        className = read.className;
        folder = read.folder;
        shuffleMode = read.shuffleMode;
        source = read.source;
        repeatMode = read.repeatMode;
        currentIndex = read.currentIndex;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        startIndex = read.startIndex;
        endIndex = read.endIndex;
        playbackState = read.playbackState;
    }

    /**
     * Two playlists match when they have the same id.
     */
    public boolean matches(Playlist other) {
        return (other != null) && ObjectUtils.equal(id, other.id);
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getIndex() {
        return currentIndex;
    }

    public void setIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public boolean canPlayAt(int index) {
        return getItem(index) != null;
    }

    /**
     * Moves to the track before the current one, in shuffle order when shuffling. Before the first
     * track it wraps to the last one unless repeat is off.
     *
     * @return false, with the index unchanged, when there is no track to go back to
     */
    public boolean playPrevious() {
        return move(-1);
    }

    /**
     * Moves to the track that plays next. A track that ends under ONE_TRACK repeat plays again.
     * After the last track the list wraps to the first one unless repeat is off.
     *
     * @return false, with the index unchanged, when playback should stop
     */
    public boolean advance(PlaylistTrigger trigger) {
        if ((trigger == PlaylistTrigger.COMPLETION) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    private boolean move(int step) {
        int count = size();
        if (count == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && ((shuffleOrder == null) || (shuffleOrder.size() != count))) {
            shuffle();
        }
        int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        int next = position + step;
        if ((next < 0) || (next >= count)) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = (next < 0) ? count - 1 : 0;
        }
        currentIndex = shuffled ? shuffleOrder.get(next) : next;
        return true;
    }

    /**
     * Makes a new random order of all the tracks.
     */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A playlist with a remote entry is built in the background, saved for a day and refreshed.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio554547_track_types)) {
            if (parseSource(type) != AudioItem.AudioSource.LOCAL) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.AudioSource parseSource(String type) {
        return AudioItem.AudioSource.valueOf(type.trim().toUpperCase(java.util.Locale.US));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.putOpt("className", className);
        json.putOpt("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("source", source.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        json.put("startIndex", startIndex);
        json.put("endIndex", endIndex);
        json.put("playbackState", playbackState.name());
        JSONArray itemArray = new JSONArray();
        for (AudioItem item : items) {
            itemArray.put(item.toJson());
        }
        json.put("items", itemArray);
        json.put("shuffleOrder", new JSONArray(shuffleOrder));
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.getString("id");
        playlist.name = json.optString("name", null);
        playlist.className = json.optString("className", null);
        playlist.folder = json.optString("folder", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.startIndex = json.getInt("startIndex");
        playlist.endIndex = json.getInt("endIndex");
        playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
        JSONArray itemArray = json.getJSONArray("items");
        for (int i = 0; i < itemArray.length(); i++) {
            playlist.items.add(AudioItem.fromJson(itemArray.getJSONObject(i)));
        }
        JSONArray orderArray = json.getJSONArray("shuffleOrder");
        for (int i = 0; i < orderArray.length(); i++) {
            playlist.shuffleOrder.add(orderArray.getInt(i));
        }
        return playlist;
    }

    /**
     * Builds a playlist from the four parallel resource arrays: files, titles, descriptions and
     * track types, one track an entry.
     */
    public static class PlaylistBuilder {

        public enum ExpandState { DEFAULT, PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String name;
        public String className;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int startIndex;
        public int currentIndex;
        public int endIndex = -1;
        /**
         * Set from another thread by cancel().
         */
        public volatile ExpandState state = ExpandState.PENDING;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
            this(null, context.getString(R.string.app_name));
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds one track for each file. A title or description missing from its array is empty.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                String title = (i < titles.length) ? titles[i] : "";
                String description = (i < descriptions.length) ? descriptions[i] : "";
                items.add(new AudioItem(files[i], title, description, parseSource(types[i])));
            }
            return this;
        }

        /**
         * @return the playlist, or null when the builder was cancelled
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.startIndex = startIndex;
            playlist.currentIndex = currentIndex;
            playlist.endIndex = endIndex;
            playlist.items = new ArrayList<AudioItem>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = ExpandState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Writes a playlist to an app-private JSON file with the time it was saved, and reads it back.
     */
    public static class PlaylistWriter {

        public enum WriteState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Set from another thread to cancel a read.
         */
        public volatile WriteState state = WriteState.PENDING;
        public long savedTimeMillis;
        Playlist playlist;

        public PlaylistWriter() {
        }

        public PlaylistWriter(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a playlist file. A file that cannot be parsed ends in FAILED.
         *
         * @throws java.io.FileNotFoundException when the file does not exist
         */
        public void readFrom(Context context, String filename) throws IOException {
            state = WriteState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int count; ((count = in.read(buffer)) != -1) && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = WriteState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = WriteState.FAILED;
            }
        }

        public void writeTo(DataOutputStream out) throws IOException {
            try {
                savedTimeMillis = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedTimeMillis", savedTimeMillis);
                json.put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == WriteState.CANCELLED;
        }
    }
}
