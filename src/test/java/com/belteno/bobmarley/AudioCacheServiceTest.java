/*
 * Tests AudioCacheService and AudioCacheMap through the ServiceHost helpers. Commands start the
 * service, local broadcasts play the worker services' replies, and assertions read the service's
 * own broadcasts and its cache map. Several tests create real files under the cache folder and
 * check that they vanish on delete or eviction.
 */
package com.belteno.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends ServiceHost {

    static final String URI = "http://127.0.0.1/song.mp3";

    /**
     * The default category matches the one the worker services add to their replies.
     */
    private void send(final String action, final String... extras) {
        final Intent intent = intent("com.belteno.bobmarley." + action, extras);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        settle();
    }

    /**
     * This gives the item a file in the cache folder and marks it cached.
     */
    static File cachedFile(final AudioCacheService service, final String uri,
                           final String name) throws Exception {
        // The file name is set on the map directly because the API has no setter for it;
        // setItemPinned(true) then makes the item cached.
        service.cache.setFileName(uri, name);
        final File file = new File(service.getFilePath(uri));
        file.getParentFile().mkdirs();
        // createNewFile returns false for an existing file, so each call needs a name not yet
        // used.
        assertTrue(file.createNewFile());
        service.setItemPinned(uri, true);
        return file;
    }

    @Test
    public void startMakesTheChannelAndListensToTheFourServices() {
        command("START");
        final NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));

        // Each worker reply is expected to become a service broadcast: DOWNLOADING stays
        // DOWNLOADING, a saved cache gives SAVED, a missing cache file gives ERROR, and an updated
        // cache gives DOWNLOADED with PATH as TO_PATH.
        send("FileDownloader.broadcast.DOWNLOADING", "FROM_URI", URI, "AUDIO_CACHE_FILENAME", "");
        assertNotNull(broadcast("DOWNLOADING"));
        send("AudioCacheSaver.broadcast.SAVED", "FILENAME", "");
        assertNotNull(broadcast("SAVED"));
        send("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "FILENAME", "");
        assertNotNull(broadcast("ERROR"));
        send("AudioCacheUpdater.broadcast.SAVED", "KEY", URI, "PATH", "/x.mp3");
        assertEquals("/x.mp3", broadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aBoundClientAsksAboutTrackedAndUntrackedItems() {
        final AudioCacheService started = command("START");
        @SuppressWarnings("unchecked")
        final AudioCacheApi service = ((ServiceBinder<AudioCacheService>) started
                .onBind(new Intent())).getService();
        // The binder hands back the very service object that was started.
        assertSame(started, service);

        started.cache.setFileName(URI, "song.mp3");
        service.setItemSize(URI, 42);
        service.setItemPinned(URI, true);
        assertTrue(service.isTracked(URI));
        assertTrue(service.isCached(URI));
        assertEquals(42, service.getItem(URI).size);
        assertEquals("song.mp3", service.getFileName(URI));
        assertEquals(service.getCachePath() + File.separator + "song.mp3",
                service.getFilePath(URI));

        final String other = "http://127.0.0.1/other.mp3";
        assertFalse(service.isTracked(other));
        assertFalse(service.isCached(other));
        assertEquals(CacheItem.Status.READY, service.getItem(other).status);
        assertEquals("", service.getFilePath(other));
        assertEquals("", service.getFileName(other));
        assertTrue(service.getCachePath().endsWith("audio_cache"));
    }

    @Test
    public void eachStatusChangeIsBroadcastAndReachesTheListener() {
        final AudioCacheService service = command("START");
        final List<CacheItem.Status> heard = new ArrayList<CacheItem.Status>();
        // StatusListener has one method, so a lambda fits.
        service.setStatusListener((uri, status) -> heard.add(status));

        service.setItemStatus(URI, CacheItem.Status.QUEUED);
        service.setItemStatusAt(URI, 3, CacheItem.Status.DOWNLOADING);
        settle();
        assertEquals(3, service.getItem(URI).statusLevel);
        assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING), heard);
        // The second broadcast is the DOWNLOADING change; its FILE extra holds the source URI, not
        // a path.
        final Intent change = received.get(1);
        assertEquals(BROADCAST + "STATUS_CHANGE", change.getAction());
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(URI, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesTheFileOfACachedItemOnly() throws Exception {
        final AudioCacheService service = command("START");
        final File file = cachedFile(service, URI, "song.mp3");

        // Deleting a cached item removes the file, clears the cached flag and resets the status to
        // READY.
        command("DELETE", "FROM_URI", URI);
        final Intent deleted = awaitBroadcast("DELETED");
        assertFalse(file.exists());
        assertEquals(URI, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(URI));
        assertEquals(CacheItem.Status.READY, service.getItem(URI).status);

        received.clear();
        service.setItemStatus(URI, CacheItem.Status.ERROR);
        command("DELETE", "FROM_URI", URI);
        settle();
        // The one broadcast is the STATUS_CHANGE for ERROR, so deleting an uncached item sends
        // nothing and keeps its status.
        assertEquals(1, received.size());
        assertEquals(CacheItem.Status.ERROR, service.getItem(URI).status);

        // The service is stopped while the file is being deleted.
        cachedFile(service, URI, "again.mp3");
        // The map is kept before stopping, so the result can be checked on the map the delete
        // started from.
        final AudioCacheMap map = service.cache;
        command("DELETE", "FROM_URI", URI);
        stop(AudioCacheService.class);
        awaitBroadcast("DELETED");
        assertFalse(map.isCached(URI));
    }

    @Test
    public void theLeastRecentlyUsedCachedItemIsEvictedWithItsFile() throws Exception {
        final AudioCacheService service = command("START");
        final File file = cachedFile(service, URI, "song.mp3");

        // URI is the most recent item after cachedFile; adding N more items for a default size N
        // gives N plus 1, so URI, now the eldest, is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemSize(URI + i, i);
        }
        settle();
        assertFalse(file.exists());
        assertFalse(service.isTracked(URI));
        assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aNewFileNameIsFreeAndKeepsTheExtension() throws Exception {
        final AudioCacheMap map = new AudioCacheMap(2, null);
        // The query is not part of the last segment, so b.ogg gives .ogg.
        final String name = map.generateFileName("http://127.0.0.1/a/b.ogg?x=1");
        assertTrue(name.endsWith(".ogg"));
        assertFalse(new File(map.getDirectory(), name).exists());
        // Two calls with the same extension still differ, and a segment without a dot gives no
        // extension.
        assertFalse(name.equals(map.generateFileName("http://127.0.0.1/a/b.ogg")));
        assertFalse(map.generateFileName("http://127.0.0.1/stream").contains("."));
    }

    @Test
    public void mergeKeepsTheOtherMapsItemWhereBothTrackAUri() {
        final AudioCacheMap loaded = new AudioCacheMap(8, null);
        final AudioCacheMap current = new AudioCacheMap(8, null);
        loaded.setSize(URI, 1);
        loaded.setSize("old", 2);
        current.setSize(URI, 3);

        loaded.merge(current);
        assertEquals(3, loaded.getItem(URI).size);
        assertEquals(2, loaded.getItem("old").size);
        // merge copied the item, so a later change to the source map leaves the copy at 3.
        current.setSize(URI, 4);
        assertEquals(3, loaded.getItem(URI).size);
    }
}
