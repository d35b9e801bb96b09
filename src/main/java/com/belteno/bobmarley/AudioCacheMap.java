/*
 * Keeps the per-URI cache state in an access-ordered LinkedHashMap whose removeEldestEntry hook
 * evicts past the capacity. Every setter goes through track, so any call on a new URI adds it and
 * may push out the oldest. getItem and the other lookups also reorder entries, while contains does
 * not. writeTo and readFrom turn the map into a tab-separated private file and back in the same
 * order, and merge copies another map's items in.
 */
package com.belteno.bobmarley;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items keyed by source URI, least recently used first. Once it holds more items than
 * its capacity, the least recently used one goes, and the file of a cached one is deleted.
 */
public class AudioCacheMap {

    /**
     * This hears of the file of an evicted item: its URI, its path and whether it is gone.
     */
    public interface DeletionListener {
        void onDeleted(String uri, String file, boolean deleted);
    }

    /**
     * With capacity 0 every put evicts at once, so this map never holds an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called on every setStatus, including the one made by setStatusAt; null means no one hears.
     */
    AudioCacheApi.StatusListener statusListener;
    DeletionListener deletionListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeletionListener listener) {
        deletionListener = listener;
        // The third argument true orders entries by access, so get and put move an entry to the
        // end and the eldest is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Runs after each put: with capacity 2, putting a, b and then c makes the size 3,
                // so a is evicted and removed.
                if (size() > capacity) {
                    evict(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void evict(final String uri, final CacheItem item) {
        // An item that was never cached or has no file name is dropped without touching the disk
        // or the listener.
        if (item.cached && 0 < item.fileName.length()) {
            final String path = pathOf(item);
            final File file = new File(path);
            // A file that is already gone counts as deleted.
            final boolean deleted = !file.exists() || file.delete();

            if (null != deletionListener) {
                deletionListener.onDeleted(uri, path, deleted);
            }
        }
    }

    /**
     * A setter called for a URI that is not tracked starts tracking it.
     */
    private CacheItem track(final String uri) {
        // This get also marks the item as most recently used.
        CacheItem item = items.get(uri);

        if (null == item) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    final void setStatus(final String uri, final CacheItem.Status status) {
        track(uri).status = status;
        if (null != statusListener) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    final void setStatusAt(final String uri, final int statusLevel,
                           final CacheItem.Status status) {
        // The level is set before setStatus, so the listener already sees it.
        track(uri).statusLevel = statusLevel;
        setStatus(uri, status);
    }

    final void setCached(final String uri, final boolean cached) {
        track(uri).cached = cached;
    }

    final void setSize(final String uri, final int size) {
        track(uri).size = size;
    }

    final void setFileName(final String uri, final String fileName) {
        track(uri).fileName = fileName;
    }

    final CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        // A fresh item comes back each time: changes to it are not kept and the URI stays
        // untracked.
        return null != item ? item : CacheItem.empty();
    }

    final boolean contains(final String uri) {
        return items.containsKey(uri);
    }

    final boolean isCached(final String uri) {
        return getItem(uri).cached;
    }

    final String getFileName(final String uri) {
        return getItem(uri).fileName;
    }

    final String getPath(final String uri) {
        final CacheItem item = getItem(uri);
        // An empty file name gives an empty path rather than the bare directory.
        return 0 < item.fileName.length() ? pathOf(item) : "";
    }

    private String pathOf(final CacheItem item) {
        return getDirectory() + File.separator + item.fileName;
    }

    final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache")
                .getAbsolutePath();
    }

    /**
     * The name is new in the cache folder and keeps the extension of the URI's last segment.
     */
    final String generateFileName(final String uri) {
        final String segment = Uri.parse(uri).getLastPathSegment();
        final int dot = null == segment ? -1 : segment.lastIndexOf('.');
        final String extension = 0 <= dot ? segment.substring(dot) : "";
        String name;

        do {
            // Random UUIDs are retried until no file of that name exists in the cache folder.
            name = UUID.randomUUID().toString() + extension;
        } while (new File(getDirectory(), name).exists());
        return name;
    }

    /**
     * This adds copies of the other map's items. Where both track a URI, the other's item wins.
     */
    final void merge(final AudioCacheMap other) {
        for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final CacheItem from = entry.getValue();
            // This is a new item, not the other map's object, so later changes to the other map do
            // not show here.
            final CacheItem item = new CacheItem();

            item.fileName = from.fileName;
            item.cached = from.cached;
            item.size = from.size;
            item.status = from.status;
            item.statusLevel = from.statusLevel;
            // Each put marks the URI most recent and may evict under this map's capacity.
            items.put(entry.getKey(), item);
        }
    }

    /**
     * A cache file is a private file of the app with one line an item, least recently used first:
     * the URI, file name, cached flag, size, status and status level, separated by tabs.
     */
    final void writeTo(final Context context, final String cacheName) throws IOException {
        final Writer writer = new BufferedWriter(new OutputStreamWriter(
                context.openFileOutput(cacheName, Context.MODE_PRIVATE), "UTF-8"));

        try {
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                // One line is the URI, song.mp3, true, 7, DOWNLOADED and 2 joined by tabs;
                // iteration runs least recent first, so readFrom restores the order.
                writer.write(entry.getKey() + '\t' + item.fileName + '\t' + item.cached + '\t'
                        + item.size + '\t' + item.status.name() + '\t' + item.statusLevel + '\n');
            }
        } finally {
            writer.close();
        }
    }

    /**
     * A missing file throws FileNotFoundException; a line that can't be read throws IOException.
     */
    final void readFrom(final Context context, final String cacheName) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(cacheName), "UTF-8"));

        try {
            String line;
            while (null != (line = reader.readLine())) {
                // The limit -1 keeps empty fields, so an item with an empty file name still splits
                // into six.
                final String[] fields = line.split("\t", -1);
                if (6 != fields.length) {
                    throw new IOException("Malformed cache line: " + line);
                }
                final CacheItem item = new CacheItem();

                item.fileName = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                item.size = Integer.parseInt(fields[3]);
                item.status = CacheItem.Status.valueOf(fields[4]);
                item.statusLevel = Integer.parseInt(fields[5]);
                // Items put before a bad line stay in the map when the exception leaves.
                items.put(fields[0], item);
            }
        } catch (final IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            reader.close();
        }
    }
}
