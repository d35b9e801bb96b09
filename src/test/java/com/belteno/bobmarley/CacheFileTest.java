/*
 * Tests saving, loading, merging and updating of the private cache files, driving the service's
 * SAVE_CACHE and LOAD_CACHE commands and the loader and saver services directly. The fixture
 * selects cache a and tracks one cached item with size 7, status DOWNLOADED and level 2, which the
 * round-trip checks read back.
 */
package com.belteno.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.io.FileOutputStream;
import java.io.IOException;

public class CacheFileTest extends ServiceHost {

    static final String URI = "http://127.0.0.1/song.mp3";

    /**
     * This selects the cache file "a", which has no file yet, and tracks one cached item in it.
     */
    private AudioCacheService selectTracked() {
        final AudioCacheService service = command("START");
        service.selectCache("a", false);
        settle();
        service.cache.setFileName(URI, "song.mp3");
        service.setItemSize(URI, 7);
        service.setItemPinned(URI, true);
        service.setItemStatusAt(URI, 2, CacheItem.Status.DOWNLOADED);
        return service;
    }

    private AudioCacheMap readBack(final String name) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(8, null);
        map.readFrom(context, name);
        return map;
    }

    @Test
    public void saveWritesTheCacheFile() {
        selectTracked();
        command("SAVE_CACHE", "FILENAME", "a");
        settle();
        // deleteFile returns true only for an existing file, which proves the save wrote a.
        assertEquals("a", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(context.deleteFile("a"));

        // Without FILENAME the save goes to the selected cache, a.
        command("SAVE_CACHE");
        settle();
        assertTrue(context.getFileStreamPath("a").exists());

        run(AudioCacheService.class, intent("com.belteno.bobmarley.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no saver.
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void selectingASavedCacheLoadsIt() {
        selectTracked();
        command("SAVE_CACHE");
        settle();
        stop(AudioCacheService.class);
        // Clearing the registry makes the next select read the file instead of reusing the
        // registered map.
        AudioCacheService.registerCache("a", null);

        final AudioCacheService service = command("START");
        service.selectCache("a", false);
        settle();
        assertEquals("a", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        final CacheItem item = service.getItem(URI);
        assertEquals("song.mp3", item.fileName);
        assertTrue(item.cached);
        assertEquals(7, item.size);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(2, item.statusLevel);

        received.clear();
        // LOAD_CACHE without FILENAME reloads the selected cache.
        command("LOAD_CACHE");
        settle();
        assertNotNull(broadcast("LOADED"));
        assertTrue(service.isCached(URI));

        received.clear();
        service.selectCache("b", false);
        settle();
        // b has no file, and a missing file is reported as ERROR, not LOADED.
        assertNotNull(broadcast("ERROR"));
        assertNull(broadcast("LOADED"));
    }

    @Test
    public void anotherCacheFileIsMergedAndDeleted() throws Exception {
        final AudioCacheService service = selectTracked();
        final AudioCacheMap other = new AudioCacheMap(8, null);
        other.setSize(URI, 1);
        other.setSize("other", 5);
        other.writeTo(context, "b");

        // The loader runs directly with MERGE_AND_DELETE, and the service is expected to merge b
        // in and delete its file.
        run(AudioCacheLoader.class, intent("", "FILENAME", "b")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        await(() -> !context.getFileStreamPath("b").exists());
        assertEquals("b", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(5, service.getItem("other").size);
        // URI keeps 7 rather than b's 1, so the current map's item wins, while b's other item is
        // added.
        assertEquals(7, service.getItem(URI).size);
        assertTrue(AudioCacheService.isNotFound(context, "b"));
        assertNull(AudioCacheService.getCacheMap("b"));
        assertSame(service.cache, AudioCacheService.getCacheMap("a"));
    }

    @Test
    public void aChangeAfterTheLastSaveIsSavedOnStop() throws Exception {
        final AudioCacheService service = selectTracked();
        command("SAVE_CACHE");
        Thread.sleep(5);
        // The cache file is written, and the status changes before SAVED arrives.
        run(AudioCacheSaver.class, shadowOf(context).getNextStartedService());
        service.setItemStatus(URI, CacheItem.Status.ERROR);
        settle();

        stop(AudioCacheService.class);
        settle();
        assertEquals(CacheItem.Status.ERROR, readBack("a").getItem(URI).status);
    }

    @Test
    public void unwritableOrUnreadableCacheFilesAreErrors() throws Exception {
        selectTracked();
        // A directory named a makes opening the file for writing fail.
        assertTrue(context.getFileStreamPath("a").mkdirs());
        command("SAVE_CACHE");
        settle();
        assertNotNull(broadcast("ERROR"));
        assertNull(broadcast("SAVED"));

        final FileOutputStream malformed = context.openFileOutput("b", 0);
        // The line has one field instead of six, so readFrom throws and the load reports ERROR
        // without registering b.
        malformed.write("no tabs\n".getBytes("UTF-8"));
        malformed.close();
        received.clear();
        command("LOAD_CACHE", "FILENAME", "b");
        settle();
        assertNotNull(broadcast("ERROR"));
        assertNull(AudioCacheService.getCacheMap("b"));
    }
}
