/*
 * Runs as a foreground started service for one action that records a finished download in a named
 * cache file. The map comes from the registry, else from the file, else starts empty. The item's
 * cached flag, file name and status are set in that order, and the map is written back under the
 * same name. The reply copies all request extras, so KEY and PATH travel back with it.
 */
package com.belteno.bobmarley;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * This marks a finished download in a cache file that is not the current one: SET_DOWNLOADED
 * takes the map registered under AUDIO_CACHE_FILENAME, else that cache file, else a new map,
 * marks KEY cached with the file of PATH, writes the cache file and answers SAVED with every extra
 * it was given, or ERROR. It is started with startForegroundService.
 */
public class AudioCacheUpdater extends Service {

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.ic_menu_save).build());

        // Any other action only stops the service.
        if ("com.belteno.bobmarley.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            final String cacheName = intent
                    .getStringExtra("com.belteno.bobmarley.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.belteno.bobmarley.extra.KEY");
            final String path = intent.getStringExtra("com.belteno.bobmarley.extra.PATH");
            AudioCacheMap cacheToUpdate = AudioCacheService.getCacheMap(cacheName);

            if (null == cacheToUpdate) {
                cacheToUpdate = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cacheToUpdate.readFrom(this, cacheName);
                } catch (final IOException e) {
                    cacheToUpdate = new AudioCacheMap(
                            AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cacheToUpdate.setCached(key, true);
            // Only the last name part is stored, because getPath joins it to the cache folder:
            // PATH /x.mp3 stores x.mp3.
            cacheToUpdate.setFileName(key, new File(path).getName());
            // Status goes last, so a status listener on a registered map sees the item already
            // cached.
            cacheToUpdate.setStatus(key, CacheItem.Status.DOWNLOADED);

            String action = "com.belteno.bobmarley.AudioCacheUpdater.broadcast.SAVED";
            try {
                cacheToUpdate.writeTo(this, cacheName);
            } catch (final IOException e) {
                action = "com.belteno.bobmarley.AudioCacheUpdater.broadcast.ERROR";
            }
            final Intent broadcast = new Intent(action);

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The tests show the service turns this SAVED, with KEY and PATH, into DOWNLOADED with
            // TO_PATH set to PATH.
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
