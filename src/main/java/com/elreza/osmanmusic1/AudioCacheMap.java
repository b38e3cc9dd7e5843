package com.elreza.osmanmusic1;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of online audio files, keyed by URL. It holds at most its capacity: when one more
 * comes, the least recently used item is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {

    /**
     * Told whether the file of a dropped item could be deleted.
     */
    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean success);
    }

    /**
     * Shared stand-in for no cache; it keeps nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // In access order, so the eldest entry is the least recently used one
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                dropped(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropped(String key, CacheItem item) {
        File file = new File(pathOf(item));
        if (item.filename.length() > 0 && file.exists()) {
            boolean success = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(key, file.getPath(), success);
            }
        }
    }

    /**
     * Takes in the other cache's items that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (capacity > 0 && !items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
    }

    private synchronized CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            if (capacity > 0) {
                items.put(key, item);
            }
        }
        return item;
    }

    public void setSize(String key, int size) {
        edit(key).size = size;
        changed(key);
    }

    public void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        edit(key).size = size;
        setState(key, state);
    }

    public void setState(String key, CacheItem.CacheState state) {
        edit(key).state = state;
        changed(key);
    }

    public void setCached(String key, boolean cached) {
        edit(key).cached = cached;
        changed(key);
    }

    public void setFilename(String key, String filename) {
        edit(key).filename = filename;
        changed(key);
    }

    /**
     * Tells the status listener of a change to the item, with its state.
     */
    private void changed(String key) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getState(key));
        }
    }

    /**
     * A file name of the URL's own, keeping its extension.
     */
    public String createFilename(String url) {
        String path = Uri.parse(url).getPath();
        String extension = "";
        if (path != null && path.lastIndexOf('.') > path.lastIndexOf('/')) {
            extension = path.substring(path.lastIndexOf('.'));
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * The item of the URL, or an empty one.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * The path of the URL's file, or "" when it has no file name.
     */
    public String getPath(String key) {
        return pathOf(getItem(key));
    }

    private String pathOf(CacheItem item) {
        return item.filename.length() > 0 ? new File(getDirectory(), item.filename).getPath() : "";
    }

    public String getFilename(String key) {
        return getItem(key).filename;
    }

    /**
     * The folder downloads go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "OsmanMusic/cache").getPath();
    }

    /**
     * The items, least recently used first.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("filename", item.filename)
                    .put("size", item.size)
                    .put("state", item.state.name())
                    .put("cached", item.cached));
        }
        return new JSONObject().put("items", array).toString();
    }

    static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        AudioCacheMap cache = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = cache.edit(object.getString("key"));
            item.filename = object.getString("filename");
            item.size = object.getInt("size");
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.cached = object.getBoolean("cached");
        }
        return cache;
    }
}
