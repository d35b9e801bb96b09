package com.belteno.bobmarley;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService. Each method takes the source URI of an item.
 */
public interface AudioCacheApi {

    /**
     * This hears every status change of the current cache map.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    void setStatusListener(StatusListener statusChangeListener);

    void setItemStatus(String filename, CacheItem.Status status);

    void setItemStatusAt(String filename, int statusLevel, CacheItem.Status status);

    void setItemSize(String filename, int itemSize);

    void setItemPinned(String filename, boolean pinned);

    CacheItem getItem(String filename);

    boolean isTracked(String filename);

    boolean isCached(String filename);

    String getFilePath(String filename);

    String getFileName(String filename);

    String getCachePath();

    boolean download(String filename, boolean overwrite, boolean autoplay,
                     PendingIntent autoplayIntent);

    boolean download(String filename);

    boolean delete(String filename);
}
