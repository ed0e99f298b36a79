package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: one CacheItem per URI, in the order they were last used. A setter on an
 * unknown URI adds it; past maxItems the least recently used unpinned item is dropped and its file
 * deleted. Status changes go to statusListener, deletions to deleteListener. Helper services on
 * other threads read and write it, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /**
     * With maxItems 0, any unpinned item set on it is evicted straight away.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;

    private final int maxItems;
    /**
     * Access order: get and put move an entry to the end, so iteration runs least recently used
     * first. containsKey leaves the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, CacheDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsItem(String uri) {
        return uri != null && this.items.containsKey(uri);
    }

    /**
     * Returns the stored item itself and marks it most recently used. An unknown or null URI gives
     * a new empty item that is not added.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : this.items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /** The name part of the item's path. */
    public String getFileName(String uri) {
        // An item with an empty path gives an empty name.
        return new File(getFilePath(uri)).getName();
    }

    public boolean isDownloaded(String uri) {
        return getStatus(uri) == CacheItem.CacheStatus.DOWNLOADED;
    }

    /** A folder for the app's audio under the external storage directory. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano/audio").getAbsolutePath();
    }

    /** A path in the cache folder, unique to the URI and ending in the URI's file name. */
    public String getTempPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // A name-based UUID of the URI's UTF-8 bytes, so the same URI always gives the same path.
        // A URI with no last segment ends in "_audio".
        String unique = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), unique + "_" + (name != null ? name : "audio")).getAbsolutePath();
    }

    public void setFilePath(String uri, String path) {
        synchronized (this) {
            obtain(uri).filePath = path;
        }
        evictPastLimit();
    }

    public void setPinned(String uri, boolean pinned) {
        synchronized (this) {
            obtain(uri).pinned = pinned;
        }
        evictPastLimit();
    }

    public void setProgress(String uri, int progress) {
        synchronized (this) {
            obtain(uri).progress = progress;
        }
        evictPastLimit();
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        synchronized (this) {
            obtain(uri).status = status;
        }
        evictPastLimit();
        // The listener is read once and called outside the lock, so other threads can use the map
        // while it runs.
        StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        // Progress is set first, so the listener called from setStatus sees both new values.
        synchronized (this) {
            obtain(uri).progress = progress;
        }
        setStatus(uri, status);
    }

    /** Adds the other cache's items that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's items are copied under its own lock, then added one by one under this
        // lock, so the two locks are never held together. The copies keep the maps from sharing
        // items, and items already here are kept as they are.
        for (CacheItem item : other.snapshot()) {
            synchronized (this) {
                if (!this.items.containsKey(item.uri)) {
                    this.items.put(item.uri, new CacheItem(item.uri, item.filePath, item.status, item.progress, item.pinned));
                }
            }
        }
        evictPastLimit();
    }

    /** Writes the items, least recently used first, as a JSON array to the app's private file. */
    public void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : snapshot()) {
                array.put(new JSONObject().put("uri", item.uri).put("path", item.filePath)
                        .put("status", item.status.name()).put("progress", item.progress).put("pinned", item.pinned));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        writeText(context, fileName, array.toString());
    }

    /**
     * Adds the items that save wrote to the app's private file. A missing file is a
     * FileNotFoundException, one that holds no readable cache an IOException.
     */
    public void load(Context context, String fileName) throws IOException {
        String text = readText(context, fileName);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                synchronized (this) {
                    // Entries are put in file order, which restores the recency order save wrote.
                    // A repeated URI keeps its last entry, and items put before a bad entry stay
                    // in the map.
                    this.items.put(o.getString("uri"), new CacheItem(o.getString("uri"), o.getString("path"),
                            CacheItem.CacheStatus.valueOf(o.getString("status")), o.getInt("progress"), o.getBoolean("pinned")));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing key or wrong type is a JSONException. An unknown status name is an
            // IllegalArgumentException from valueOf.
            throw new IOException(e);
        }
        evictPastLimit();
    }

    /** The text of the app's private file; a missing file is a FileNotFoundException. */
    static String readText(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file, and a count of 0 just loops.
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Writes the text to the app's private file. */
    static void writeText(Context context, String fileName, String text) throws IOException {
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    private synchronized List<CacheItem> snapshot() {
        return new ArrayList<>(this.items.values());
    }

    /** Must be called holding the lock. */
    private CacheItem obtain(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            // A new item has an empty path, status READY, progress 0 and is unpinned. Both get and
            // put make the item most recently used.
            item = new CacheItem(uri, "", CacheItem.CacheStatus.READY, 0, false);
            this.items.put(uri, item);
        }
        return item;
    }

    /** Drops least recently used unpinned items past maxItems, deleting their files. */
    private void evictPastLimit() {
        List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
            // Stops once the size is within maxItems or every item was seen. With only pinned
            // items left, the map can stay over the limit.
            while (this.items.size() > this.maxItems && iterator.hasNext()) {
                CacheItem item = iterator.next().getValue();
                if (!item.pinned) {
                    iterator.remove();
                    dropped.add(item);
                }
            }
        }
        // Files are deleted outside the lock. Items with no path are dropped without a listener
        // call, and a file already gone counts as deleted.
        for (CacheItem item : dropped) {
            if (item.filePath != null && item.filePath.length() > 0) {
                File file = new File(item.filePath);
                boolean deleted = !file.exists() || file.delete();
                CacheDeleteListener listener = this.deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(item.uri, item.filePath, deleted);
                }
            }
        }
    }
}
