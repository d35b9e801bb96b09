/*
 * Tests the download path of the audio cache against a local HTTP server that serves a fixed byte
 * pattern. Each test sends commands through ServiceHost, then polls until the expected broadcast,
 * cache status or notification appears. The server records every Accept header, which lets a test
 * count how many requests reached it. The release latch holds /slow.mp3 after its first kilobyte,
 * so a test can look at a transfer while it is still running or stop it there.
 */
package com.belteno.bobmarley;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class FileDownloaderTest extends ServiceHost {

    /**
     * Each byte is its index cut to a byte, so the pattern repeats every 256 bytes (index 256
     * holds 0, index 200 holds -56), and bytes that are lost or moved make assertArrayEquals fail.
     */
    static final byte[] AUDIO = new byte[20000];
    /**
     * The server thread appends while the test thread reads, so the list must tolerate both at
     * once; it holds one entry per request, and a missing header is stored as null.
     */
    private final List<String> acceptHeaders = new CopyOnWriteArrayList<String>();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    /**
     * /missing.mp3 is not found, /page.mp3 is HTML, /slow.mp3 waits for release after its first
     * kilobyte, and any other path is audio.
     */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which url reads back; backlog 0 asks for the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            if ("/missing.mp3".equals(path)) {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type",
                        "/page.mp3".equals(path) ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full length is declared before any bytes are sent, so the client knows the
                // total from the start; the slow test expects the progress maximum to equal
                // AUDIO.length.
                exchange.sendResponseHeaders(200, AUDIO.length);
                final OutputStream body = exchange.getResponseBody();
                body.write(AUDIO, 0, 1000);
                // The first 1000 bytes are flushed before /slow.mp3 stalls, so the client can
                // report progress above zero while the rest is held back.
                body.flush();
                if ("/slow.mp3".equals(path)) {
                    try {
                        release.await();
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                body.write(AUDIO, 1000, AUDIO.length - 1000);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Counting down first lets a handler still parked on /slow.mp3 finish instead of staying
        // blocked after the test ends.
        release.countDown();
        server.stop(0);
    }

    String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Looks the notification up by its id and returns null once it has been cancelled.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadBringsTheFileIntoTheCacheAndPlaysIt() throws Exception {
        final String song = url("/song.mp3");
        final String two = url("/two.ogg");
        final Intent download = intent("com.belteno.bobmarley.AudioCache.action.DOWNLOAD",
                "FROM_URI", song);
        download.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(context, 0, new Intent("play"),
                        PendingIntent.FLAG_IMMUTABLE));
        // The first start creates the service; the second command below reaches the same instance
        // while the first download may still be running.
        final AudioCacheService service = run(AudioCacheService.class, download);
        command("DOWNLOAD", "FROM_URI", two);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(notification());

        await(() -> service.isCached(song) && service.isCached(two));
        final String path = service.getFilePath(song);
        assertTrue(path.startsWith(service.getCachePath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(two)).toPath()));
        final Intent downloaded = broadcast("DOWNLOADED");
        assertEquals(song, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // Both intents come from the same recorded list, so comparing their positions checks that
        // DOWNLOADING arrived before DOWNLOADED.
        assertTrue(received.indexOf(broadcast("DOWNLOADING")) < received.indexOf(downloaded));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(song).status);
        assertEquals("audio/*", acceptHeaders.get(0));
        // The autoplay PendingIntent is expected to have fired, and Robolectric records that as a
        // broadcast on the context.
        assertEquals("play", shadowOf(context).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notification());
    }

    @Test
    public void aCachedFileIsNotFetchedAgain() throws Exception {
        final String song = url("/song.mp3");
        final AudioCacheService service = command("DOWNLOAD", "FROM_URI", song);
        awaitBroadcast("DOWNLOADED");

        // The second request for a cached URI should be answered from the cache, with no
        // notification and no new request to the server.
        command("DOWNLOAD", "FROM_URI", song);
        assertEquals(song, broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(notification());
        // Settling first lets any started work run, so the request count of 1 cannot come out low
        // just because it was checked too early.
        settle();
        assertEquals(1, acceptHeaders.size());
        assertTrue(service.isCached(song));
    }

    @Test
    public void refusedOrFailedDownloadsLeaveNoFile() throws Exception {
        for (final String uri : new String[]{url("/page.mp3"), url("/missing.mp3")}) {
            // Clearing received on each pass makes sure the ERROR intent found below belongs to
            // this URI.
            received.clear();
            final AudioCacheService service = command("DOWNLOAD", "FROM_URI", uri);
            await(() -> CacheItem.Status.ERROR == service.getItem(uri).status);
            assertNotNull(broadcast("ERROR"));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }

        // command runs the cache service directly, so getNextStartedService only shows services
        // the cache service started itself; an empty URI should start none.
        command("DOWNLOAD", "FROM_URI", "");
        assertNull(shadowOf(context).getNextStartedService());
        // setUpHost sets the storage back to mounted before each test, so this change stays inside
        // this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        command("DOWNLOAD", "FROM_URI", url("/song.mp3"));
        assertNull(shadowOf(context).getNextStartedService());
        assertNull(notification());
    }

    @Test
    public void stoppingTheDownloaderCancelsTheTransfer() throws Exception {
        final String slow = url("/slow.mp3");
        final AudioCacheService service = command("DOWNLOAD", "FROM_URI", slow);
        // Progress above zero means the first kilobyte arrived and the transfer is now held on the
        // latch.
        await(() -> null != notification()
                && 0 < notification().extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(AUDIO.length, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // FileDownloader is in running because await's settle started it; destroying it before
        // releasing the server means the remaining bytes arrive only after the stop.
        stop(FileDownloader.class);
        release.countDown();
        await(() -> CacheItem.Status.CANCELLED == service.getItem(slow).status);
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertNull(broadcast("DOWNLOADED"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
        final String slow = url("/slow.mp3");
        // The service is created with START first, so a cache can be selected before any download
        // starts.
        final AudioCacheService service = command("START");
        service.selectCache("a", false);
        // Lets the work queued on the main thread by the selection finish before the download
        // begins.
        settle();
        command("DOWNLOAD", "FROM_URI", slow);
        awaitBroadcast("DOWNLOADING");

        // Switches caches while the slow transfer is held, so the finished download must still be
        // recorded in cache "a".
        service.selectCache("b", false);
        release.countDown();
        final Intent downloaded = awaitBroadcast("DOWNLOADED");
        assertEquals(slow, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        final AudioCacheMap saved = new AudioCacheMap(8, null);
        // Reads the saved map for "a" from storage to check that the finished download was written
        // into it.
        saved.readFrom(context, "a");
        assertTrue(saved.isCached(slow));
        assertEquals(new File(downloaded.getStringExtra(EXTRA + "TO_PATH")).getName(),
                saved.getFileName(slow));
    }
}
