/*
 * Runs as a started service that loads one cache file on the main thread and reports by local
 * broadcast. The filled map is registered with AudioCacheService only after the whole file was
 * read, so a failed load leaves the registry untouched. The MERGE_AND_DELETE flag is passed back
 * for whoever handles the reply.
 */
package com.belteno.bobmarley;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This reads the cache file FILENAME into a new map, registers it with AudioCacheService under
 * that name and answers LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and the
 * MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is refused, so only startService reaches this service.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String filename = intent.getStringExtra("com.belteno.bobmarley.extra.FILENAME");
        // There is no deletion listener, so a read past the default size still deletes the files
        // of evicted cached items, with no report.
        final AudioCacheMap loadedCache = new AudioCacheMap(
                AudioCacheService.getDefaultCacheSize(), null);
        String action = "com.belteno.bobmarley.AudioCacheLoader.broadcast.LOADED";

        try {
            loadedCache.readFrom(this, filename);
            AudioCacheService.registerCache(filename, loadedCache);
        } catch (final FileNotFoundException e) {
            action = "com.belteno.bobmarley.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (final IOException e) {
            action = "com.belteno.bobmarley.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent broadcast = new Intent(action);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belteno.bobmarley.extra.FILENAME", filename);
        broadcast.putExtra("com.belteno.bobmarley.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
                "com.belteno.bobmarley.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
