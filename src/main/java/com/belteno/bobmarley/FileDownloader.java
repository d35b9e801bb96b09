/*
 * An IntentService that handles download requests one at a time on its worker thread.
 * onHandleIntent checks the target, connects, filters the response and hands the body to copy,
 * which streams it to disk and reports progress. Every reply goes through broadcast, so it carries
 * the request's extras. The volatile cancelled flag is the only state shared with the main thread,
 * where onDestroy sets it.
 */
package com.belteno.bobmarley;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * This downloads FROM_URI over HTTP into TO_PATH, one intent after another, and answers with
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying every extra it was given.
 * Stopping the service during a transfer cancels it. No partial file stays.
 */
public class FileDownloader extends IntentService {

    /**
     * Volatile because onDestroy writes it on the main thread while copy reads it on the worker.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(final Intent request, final Intent result) {
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied after the result's own, so a request extra with the same
        // key wins.
        result.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fromUri = intent.getStringExtra("com.belteno.bobmarley.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("com.belteno.bobmarley.extra.TO_PATH"));
        final String acceptHeader = intent
                .getStringExtra("com.belteno.bobmarley.extra.ACCEPT_HEADER");
        final List<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.belteno.bobmarley.extra.UNACCEPTABLE_MIME_TYPES");
        String errorMessage = null;
        // True once the file may have been opened, so an error before that never deletes an
        // existing file, such as the one the overwrite check rejects.
        boolean writing = false;
        HttpURLConnection connection = null;

        try {
            if (!intent.getBooleanExtra("com.belteno.bobmarley.extra.OVERWRITE", false)
                    && file.exists()) {
                throw new IOException("File exists: " + file);
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (null != acceptHeader) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int responseCode = connection.getResponseCode();
            // Only the media type is compared: audio/MPEG; charset=x becomes audio/mpeg, and a
            // missing header becomes an empty string.
            final String contentType = null == connection.getContentType() ? ""
                    : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US);

            // Anything outside 200 to 299 is an error; for example, 404 gives the message 404 Not
            // Found.
            if (200 > responseCode || 300 <= responseCode) {
                errorMessage = responseCode + " " + connection.getResponseMessage();
            } else if (null != unacceptableMimeTypes
                    && unacceptableMimeTypes.contains(contentType)) {
                errorMessage = "Unacceptable content type: " + contentType;
            } else {
                broadcast(intent, new Intent(
                        "com.belteno.bobmarley.FileDownloader.broadcast.DOWNLOADING"));
                writing = true;
                copy(intent, connection, file);
                // copy returns normally when cancelled, so the flag is checked here to drop the
                // partial file.
                if (cancelled) {
                    file.delete();
                    broadcast(intent, new Intent(
                            "com.belteno.bobmarley.FileDownloader.broadcast.CANCELLED"));
                } else {
                    broadcast(intent, new Intent(
                            "com.belteno.bobmarley.FileDownloader.broadcast.DOWNLOADED"));
                }
            }
        } catch (final IOException e) {
            errorMessage = e.toString();
            if (writing) {
                file.delete();
            }
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
        // The error reply is sent after finally has disconnected.
        if (null != errorMessage) {
            final Intent error = new Intent("com.belteno.bobmarley.FileDownloader.broadcast.ERROR");

            error.putExtra("com.belteno.bobmarley.extra.ERROR_MESSAGE", errorMessage);
            broadcast(intent, error);
        }
    }

    /**
     * This stops early when the service is stopped. PROGRESS goes out at most every 250 ms.
     */
    private void copy(final Intent intent, final HttpURLConnection connection, final File file)
            throws IOException {
        // getContentLength gives -1 when the length is unknown, and that value is passed on as
        // TOTAL_BYTES.
        final long totalBytes = connection.getContentLength();
        final byte[] buffer = new byte[8192];
        final InputStream input = connection.getInputStream();
        // Opening the stream truncates any existing file.
        final OutputStream output = new FileOutputStream(file);
        long progressBytes = 0;
        long lastProgressTime = 0;

        try {
            int count;
            // The flag is checked before each read, so a stop ends the copy after the read in
            // progress.
            while (!cancelled && -1 != (count = input.read(buffer))) {
                output.write(buffer, 0, count);
                progressBytes += count;
                final long now = SystemClock.elapsedRealtime();
                // The first chunk always reports; if later chunks arrive 100 ms and 260 ms after
                // it, only the 260 ms one reports.
                if (0 == lastProgressTime || 250 <= now - lastProgressTime) {
                    lastProgressTime = now;
                    final Intent progress = new Intent(
                            "com.belteno.bobmarley.FileDownloader.broadcast.PROGRESS");

                    progress.putExtra("com.belteno.bobmarley.extra.PROGRESS_BYTES",
                            progressBytes);
                    progress.putExtra("com.belteno.bobmarley.extra.TOTAL_BYTES", totalBytes);
                    broadcast(intent, progress);
                }
            }
        } finally {
            output.close();
            input.close();
        }
    }
}
