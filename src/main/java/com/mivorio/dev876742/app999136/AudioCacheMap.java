package com.mivorio.dev876742.app999136;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache index: one CacheItem per URL. Screens change it on background tasks and the
 * saver writes it on its worker thread, hence the concurrent map. Each state, flag or progress
 * change is reported to cacheListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheListener cacheListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // The other map's entries win over this map's.
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isLoaded(String key) {
        return contains(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public String getLocalPath(String key) {
        return getItem(key).path;
    }

    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        item.state = state;
        changed(key, item);
    }

    public void setFlag(String key, boolean keep) {
        CacheItem item = obtain(key);
        item.keep = keep;
        changed(key, item);
    }

    public void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        item.progress = progress;
        changed(key, item);
    }

    public void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    /**
     * The "audio" folder of the temporary directory. On a device the app process points
     * java.io.tmpdir at the app's private cache folder before any component is created, so no
     * Context is needed here.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    // The hash keeps apart URLs that end in the same file name.
    public String buildPath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (cacheListener != null) cacheListener.onStateChanged(key, item.state);
    }

    /**
     * Index files are JSON objects in the app's files folder: each URL maps to its path, state,
     * keep flag and progress.
     */
    void write(Context context, String file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (CacheItem item : items.values()) {
            json.put(item.url, new JSONObject().put("path", item.path).put("state", item.state.name())
                    .put("keep", item.keep).put("progress", item.progress));
        }
        try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    // Throws FileNotFoundException when there is no such index file.
    static AudioCacheMap read(Context context, String file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
            String url = urls.next();
            JSONObject entry = json.getJSONObject(url);
            CacheItem item = map.obtain(url);
            item.path = entry.getString("path");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.keep = entry.getBoolean("keep");
            item.progress = entry.getInt("progress");
        }
        return map;
    }
}
