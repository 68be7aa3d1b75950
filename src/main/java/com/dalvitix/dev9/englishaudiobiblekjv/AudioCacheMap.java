package com.dalvitix.dev9.englishaudiobiblekjv;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached items of one cache file, by the source uri of their track. It is used from the main
 * thread and from the cache services' worker threads. Every setter creates the item it sets when
 * the key is not tracked yet.
 */
public class AudioCacheMap {

    /**
     * Reports the outcome of file deletions that the map itself performs.
     */
    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean succeeded);
    }

    /**
     * A shared map that nothing attaches listeners to or changes.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String FOLDER = "audio";

    public MetadataLoader.StatusCallback statusListener;
    public CacheMapListener downloadListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    /**
     * The playback position saved for each key.
     */
    private final Map<String, Integer> progress = new ConcurrentHashMap<String, Integer>();

    public AudioCacheMap(CacheMapListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    /**
     * Without an item for the key, an empty item is returned instead of null.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.emptyItem();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        obtainItem(key).state = status;
        MetadataLoader.StatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtainItem(key).cached = downloaded;
    }

    public void setFilePath(String key, String path) {
        obtainItem(key).fileName = path;
    }

    public void setProgress(String key, int position) {
        obtainItem(key);
        progress.put(key, position);
    }

    /**
     * For a tracked key, the path of its file ("" when it has none). Any other name is taken as a
     * file name: an absolute one is returned as it is, a relative one is placed in the cache
     * folder. Null or empty gives "".
     */
    public String getFilePath(String name) {
        if (name == null || name.length() == 0) {
            return "";
        }
        CacheItem item = items.get(name);
        if (item != null) {
            return item.fileName != null ? item.fileName : "";
        }
        File file = new File(name);
        return file.isAbsolute() ? name : new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * A new path in the cache folder for the file of the key: the name the url suggests, made
     * unique by the hash of the url.
     */
    public String createFilePath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        String hash = "-" + Integer.toHexString(key.hashCode());
        name = dot > 0 ? name.substring(0, dot) + hash + name.substring(dot) : name + hash;
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The app's own folder on external storage (Android/data/package/files/audio), which needs no
     * permission from API 19 on.
     */
    public String getDirectory() {
        File files = new File(new File(new File(Environment.getExternalStorageDirectory(),
                "Android"), "data"), AudioCacheMap.class.getPackage().getName() + "/files");
        return new File(files, FOLDER).getAbsolutePath();
    }

    /**
     * Copies the items of the other map into this one. For a key both maps track, the item whose
     * file is downloaded and present is kept; when each has its own such file, this map's is kept
     * and the other file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            boolean takeTheirs;
            if (ours == null) {
                takeTheirs = true;
            } else if (hasFile(ours)) {
                takeTheirs = false;
            } else {
                // Without a file on either side, a flagged item of ours is kept.
                takeTheirs = hasFile(theirs) || !ours.cached;
            }
            if (takeTheirs) {
                items.put(key, theirs);
                Integer position = other.progress.get(key);
                if (position != null) {
                    progress.put(key, position);
                }
            } else if (hasFile(theirs) && !new File(theirs.fileName).equals(new File(ours.fileName))) {
                boolean deleted = new File(theirs.fileName).delete();
                CacheMapListener listener = downloadListener;
                if (listener != null) {
                    listener.onFileDeleted(key, theirs.fileName, deleted);
                }
            }
        }
    }

    /**
     * Writes every item to the file as JSON.
     */
    public void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("key", entry.getKey());
                json.put("fileName", item.fileName);
                json.put("cached", item.cached);
                json.put("state", item.state != null ? item.state.name() : null);
                Integer position = progress.get(entry.getKey());
                if (position != null) {
                    json.put("progress", position.intValue());
                }
                array.put(json);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException, a damaged one an
     * IOException.
     */
    public static AudioCacheMap load(File file, CacheMapListener downloadListener)
            throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int length = 0;
            while (length < data.length) {
                int read = in.read(data, length, data.length - length);
                if (read < 0) {
                    break;
                }
                length += read;
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(downloadListener);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                String key = json.getString("key");
                CacheItem item = map.obtainItem(key);
                item.fileName = json.isNull("fileName") ? null : json.getString("fileName");
                item.cached = json.getBoolean("cached");
                if (!json.isNull("state")) {
                    item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                }
                if (json.has("progress")) {
                    map.progress.put(key, json.getInt("progress"));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Damaged cache file " + file + ": " + e.getMessage());
        }
        return map;
    }

    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static boolean hasFile(CacheItem item) {
        return item.cached && item.fileName != null && new File(item.fileName).exists();
    }
}
