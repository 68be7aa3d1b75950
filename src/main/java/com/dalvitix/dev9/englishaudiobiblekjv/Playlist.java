package com.dalvitix.dev9.englishaudiobiblekjv;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of AudioItems with a current index and the shuffle and repeat modes. Item positions never
 * change (list rows and setCurrentIndex use them); shuffling changes only the play order that next()
 * and previous() follow. Made by PlaylistBuilder.build() or PlaylistLoader.getPlaylist(Context).
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum LoadMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track ended. */
        AUTOMATIC
    }

    /** The identity: the playlist path the screen sets. */
    public String id;
    public String title;
    /** Asset folder: an asset is opened as folder + "/" + uri; a null or empty folder uses the file alone. */
    public String folder;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Metadata the PlaylistManagers carry through an expansion
    public String description;
    public String category;
    public String author;
    public String imageUrl;

    private final List<AudioItem> items;
    /** Positions in shuffled play order; used while shuffleMode is SHUFFLE. */
    private int[] shuffleOrder;
    private int currentIndex;

    private static final Random random = new Random();

    private Playlist(List<AudioItem> items) {
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
        this.shuffleOrder = sequentialOrder(items.size());
    }

    private static int[] sequentialOrder(int size) {
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }

    public AudioItem getItem(int position) {
        return isValidIndex(position) ? items.get(position) : null;
    }

    public String getUri(int position) {
        AudioItem item = getItem(position);
        return (item != null) ? item.uri : null;
    }

    public int size() {
        return items.size();
    }

    /** The current position, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** Draws a new play order; each call gives another one. */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        int[] newOrder = new int[order.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = order.get(i);
        }
        shuffleOrder = newOrder;
    }

    /** The positions in the order they are played. */
    private int[] playOrder() {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder : sequentialOrder(items.size());
    }

    private static int find(int[] order, int position) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == position) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A manual move and ALL_TRACKS wrap from the last track
     * to the first; an automatic move stays on the track with ONE_TRACK and stops after the last
     * track with OFF. Returns false when no track is current afterwards.
     */
    public boolean next(AdvanceReason reason) {
        int[] order = playOrder();
        if (order.length == 0) {
            currentIndex = -1;
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int at = find(order, currentIndex);
        if (at + 1 < order.length) {
            currentIndex = order[at + 1];
        } else if (reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.OFF) {
            currentIndex = order[0];
        } else {
            currentIndex = -1;
            return false;
        }
        return true;
    }

    /** Moves to the previous track in play order, from the first track to the last. */
    public void previous() {
        int[] order = playOrder();
        if (order.length == 0) {
            currentIndex = -1;
            return;
        }
        int at = find(order, currentIndex);
        currentIndex = (at > 0) ? order[at - 1] : order[order.length - 1];
    }

    /** Position of this very item (by identity), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Position of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Describes the same playlist: the same id, whatever copy holds it. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same instance, or the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            if (!AudioItem.areSame(items.get(mine[i]), other.items.get(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    /** Called before the comparisons above; playlists keep no shared state to bring in step. */
    public static void sync() {
    }

    /**
     * True when the track types name an expandable remote list: such a playlist is loaded from its
     * saved file or expanded by the screen's PlaylistManager instead of built in the screen.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.SourceType.fromString(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds a Playlist from the four parallel track arrays (files, titles, descriptions, types).
     */
    public static class PlaylistBuilder {

        /** The playlist path; it becomes the playlist's id and asset folder. */
        public String path;
        public String title;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String category;
        public String author;
        public String imageUrl;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        /** One item per file; stops once cancel() has been called. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                items.add(new AudioItem(files[i],
                        (titles != null && i < titles.length) ? titles[i] : null,
                        (descriptions != null && i < descriptions.length) ? descriptions[i] : null,
                        AudioItem.SourceType.fromString(
                                (trackTypes != null && i < trackTypes.length) ? trackTypes[i] : null)));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = path;
            playlist.folder = path;
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return playlist;
        }

        /** May be called from another thread while addTracks runs. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }


    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files.
     * new PlaylistLoader() loads, new PlaylistLoader(playlist) saves.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Another thread may set CANCELLED at any time; load() then stops. */
        public volatile LoaderState state = LoaderState.PENDING;

        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject data;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable or broken one
         * IOException; a file that holds no playlist sets hasFailed().
         */
        public void load(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            InputStream in = new FileInputStream(file(context, filename));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            JSONObject json;
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Broken playlist file " + filename, e);
            }
            if (!json.has("id") || json.optJSONArray("items") == null) {
                finish(LoaderState.FAILED);
                return;
            }
            data = json;
            timestamp = json.optLong("timestamp", 0L);
            finish(LoaderState.DONE);
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            String text;
            try {
                timestamp = System.currentTimeMillis();
                text = toJson(playlist, timestamp).toString();
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            }
            File target = file(context, filename);
            File temp = new File(target.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                finish(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + filename);
            }
            finish(LoaderState.DONE);
        }

        /** The playlist read by load(), or the one given to the constructor. */
        public Playlist getPlaylist(Context context) {
            if (playlist == null && data != null) {
                try {
                    playlist = fromJson(data);
                } catch (JSONException e) {
                    finish(LoaderState.FAILED);
                }
            }
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private boolean start() {
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /** Sets the end state unless the task was cancelled meanwhile. */
        private void finish(LoaderState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        private static File file(Context context, String filename) {
            return new File(context.getFilesDir(), filename);
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", orNull(p.id));
            json.put("title", orNull(p.title));
            json.put("folder", orNull(p.folder));
            json.put("ownerClassName", orNull(p.ownerClassName));
            json.put("loadMode", p.loadMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("description", orNull(p.description));
            json.put("category", orNull(p.category));
            json.put("author", orNull(p.author));
            json.put("imageUrl", orNull(p.imageUrl));
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", orNull(item.uri));
                o.put("title", orNull(item.title));
                o.put("description", orNull(item.description));
                o.put("type", item.type.name());
                o.put("album", orNull(item.album));
                o.put("artist", orNull(item.artist));
                o.put("year", orNull(item.year));
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
                        string(o, "description"), AudioItem.SourceType.valueOf(o.getString("type")));
                item.album = string(o, "album");
                item.artist = string(o, "artist");
                item.year = string(o, "year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = string(json, "id");
            p.title = string(json, "title");
            p.folder = string(json, "folder");
            p.ownerClassName = string(json, "ownerClassName");
            p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.description = string(json, "description");
            p.category = string(json, "category");
            p.author = string(json, "author");
            p.imageUrl = string(json, "imageUrl");
            p.setCurrentIndex(json.optInt("currentIndex", p.currentIndex));
            return p;
        }

        private static Object orNull(String s) {
            return (s != null) ? s : JSONObject.NULL;
        }

        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
