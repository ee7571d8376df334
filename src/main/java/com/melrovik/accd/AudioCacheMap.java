package com.melrovik.accd;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// AudioCacheMap maps the keys (URIs) of audio files to their cache items.
// It is synchronized: the receivers, loaders and savers touch it from several threads.
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean fileDeleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new HashMap<>();
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // item returns the item of the key, tracking a new one if there is none
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static boolean hasFile(CacheItem item) {
        return item != null && item.cached && item.path != null && item.path.length() > 0;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    // getItem returns the item of the key, or an empty one if it is not tracked
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    // setStatus sets the status and tells the status listener when it changed
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progressPercent) {
        item(key).progress = progressPercent;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    // hasCachedFile returns whether the item is cached at a path
    public synchronized boolean hasCachedFile(String key) {
        return hasFile(items.get(key));
    }

    // getPath returns the path of the item, or "" if it is not tracked
    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    // getDirectory returns the folder that holds the downloaded audio files
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    // generatePath returns a file in that folder named after the key, with
    // the extension of the URI
    public String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = (name == null) ? -1 : name.lastIndexOf('.');
        String extension = (dot >= 0) ? name.substring(dot) : "";
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes()) + extension).getPath();
    }

    // merge adds the items of the other map. Where both hold a cached file for
    // a key at two paths, this map's file is kept and the other file is deleted.
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new HashMap<>(other.items);
        }
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (!hasFile(mine)) {
                    CacheItem item = item(entry.getKey());
                    item.path = theirs.path;
                    item.cached = theirs.cached;
                    item.status = theirs.status;
                    item.progress = theirs.progress;
                } else if (hasFile(theirs) && !theirs.path.equals(mine.path)) {
                    dropped.add(new String[]{entry.getKey(), theirs.path});
                }
            }
        }
        for (String[] drop : dropped) {
            boolean deleted = new File(drop[1]).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(drop[0], drop[1], deleted);
            }
        }
    }

    // write writes the items to the stream as one JSON object by key
    public synchronized void write(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("path", item.path).put("cached", item.cached)
                    .put("status", item.status.name()).put("progress", item.progress));
        }
        out.write(json.toString().getBytes("UTF-8"));
    }

    // read returns the map that write() wrote to the stream
    public static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject fields = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.path = fields.getString("path");
            item.cached = fields.getBoolean("cached");
            item.status = CacheItem.Status.valueOf(fields.getString("status"));
            item.progress = fields.getInt("progress");
        }
        return map;
    }
}
