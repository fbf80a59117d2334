package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: a CacheItem for each uri. The entries are kept in a concurrent map,
 * because the cache sync and the cache saver read them off the main thread.
 */
public class AudioCacheMap {
    /**
     * Told when the map deleted a file that one of its entries no longer uses.
     */
    public interface MapListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    public StatusListener statusListener;
    public MapListener mapListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem find(String uri) {
        return (uri != null) ? items.get(uri) : null;
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Deletes a file that an entry no longer uses, when it is there, and tells mapListener.
     */
    private void deleteFile(final String uri, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                @Override
                public final void onComplete(boolean deleted) {
                    if (mapListener != null) {
                        mapListener.onFileDeleted(uri, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Brings the entries of other into this map. An entry of other replaces this map's entry for
     * the same uri, unless only this map's entry has its file stored. When both are stored at
     * different paths, the replaced entry's file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if (mine == null || !mine.isStored || theirs.isStored) {
                CacheItem item = CacheItem.empty();
                item.isStored = theirs.isStored;
                item.state = theirs.state;
                item.path = theirs.path;
                item.progress = theirs.progress;
                items.put(entry.getKey(), item);
                if (mine != null && mine.isStored && !mine.path.equals(theirs.path)) {
                    deleteFile(entry.getKey(), mine.path);
                }
            }
        }
    }

    public boolean isCached(String uri) {
        CacheItem item = find(uri);
        return item != null && item.isStored;
    }

    public void setCached(String uri, boolean cached) {
        if (uri != null) {
            entry(uri).isStored = cached;
        }
    }

    /**
     * Returns the path of uri's file, "" when there is none.
     */
    public String getPath(String uri) {
        CacheItem item = find(uri);
        return (item != null) ? item.path : "";
    }

    /**
     * Sets the path of uri's file. A new path is not stored until its file is downloaded, and a
     * stored file at the old path is deleted.
     */
    public void setPath(String uri, String path) {
        if (uri != null) {
            CacheItem item = entry(uri);
            if (!item.path.equals(path)) {
                if (item.isStored) {
                    deleteFile(uri, item.path);
                }
                item.isStored = false;
                item.path = path;
            }
        }
    }

    /**
     * Returns a path in getDirectory() for a new file of uri, named after the last segment of the
     * uri. A number goes before the extension while that path is taken by a file or another entry.
     */
    public String newPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getPath();
        for (int i = 1; new File(path).exists() || isUsedByOther(uri, path); i++) {
            path = new File(getDirectory(), base + "-" + i + extension).getPath();
        }
        return path;
    }

    private boolean isUsedByOther(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && entry.getValue().path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns uri's entry, or an empty one when there is none.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean hasEntry(String uri) {
        return find(uri) != null;
    }

    public CacheItem.CacheState getState(String uri) {
        CacheItem item = find(uri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the state of uri's entry, creating the entry when needed. A change of state is told to
     * statusListener.
     */
    public void setState(String uri, CacheItem.CacheState state) {
        if (uri != null) {
            CacheItem item = entry(uri);
            if (item.state != state) {
                item.state = state;
                if (statusListener != null) {
                    statusListener.onStatusChanged(uri, state);
                }
            }
        }
    }

    /**
     * Sets the playback progress of uri's entry. A uri with no entry has no progress to set.
     */
    public void setProgress(String uri, int progress) {
        CacheItem item = find(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Returns the folder on external storage that holds the downloaded files.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.rallavio.Busines.TaylorSwift.SongsMusic/files/audio_cache").getPath();
    }

    /**
     * Writes the cache file fileName into the app's files: one line for each entry, with the
     * tab-separated uri, path, stored flag, state name and progress.
     */
    void writeTo(Context context, String fileName) throws IOException {
        Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.isStored + "\t" + item.state.name() + "\t" + item.progress + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Reads the cache file fileName of the app's files, as writeTo writes it, into this map. A
     * missing file fails with a FileNotFoundException, a line of another shape with an
     * IOException.
     */
    void readFrom(Context context, String fileName) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                CacheItem item = CacheItem.empty();
                try {
                    item.path = fields[1];
                    item.isStored = Boolean.parseBoolean(fields[2]);
                    item.state = CacheItem.CacheState.valueOf(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                } catch (RuntimeException ex) {
                    throw new IOException("Unreadable cache entry: " + line);
                }
                items.put(fields[0], item);
            }
        } finally {
            reader.close();
        }
    }
}
