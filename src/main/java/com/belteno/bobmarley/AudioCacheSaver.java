/*
 * Runs as a foreground started service that writes one registered map to its private cache file
 * and reports by a local broadcast carrying FILENAME. It takes the map through
 * AudioCacheService.getCacheMap, so it saves the live object as it stands when this runs.
 */
package com.belteno.bobmarley;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * This writes the map that AudioCacheService registered under FILENAME into the cache file of
 * that name, and answers SAVED, ERROR or, when no map is registered, CANCELLED. It is started
 * with startForegroundService.
 */
public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A service started with startForegroundService must call startForeground promptly, so
        // this comes before any work; audio_cache is the channel the tests see created on START.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.ic_menu_save).build());

        final String filename = intent.getStringExtra("com.belteno.bobmarley.extra.FILENAME");
        final AudioCacheMap cacheToSave = AudioCacheService.getCacheMap(filename);
        String action = "com.belteno.bobmarley.AudioCacheSaver.broadcast.SAVED";

        if (null == cacheToSave) {
            action = "com.belteno.bobmarley.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                cacheToSave.writeTo(this, filename);
            } catch (final IOException e) {
                action = "com.belteno.bobmarley.AudioCacheSaver.broadcast.ERROR";
            }
        }
        final Intent broadcast = new Intent(action);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belteno.bobmarley.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // True removes the notification before the service stops.
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
