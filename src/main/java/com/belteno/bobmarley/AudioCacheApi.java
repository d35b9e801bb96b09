/*
 * Declares the calls a bound client makes on the cache service, which it reaches through
 * ServiceBinder. The tests show that setter calls start tracking a URI and that status changes
 * reach the one listener set here.
 */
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
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setStatusListener(StatusListener statusChangeListener);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemStatusAt(String uri, int statusLevel, CacheItem.Status status);

    void setItemSize(String uri, int itemSize);

    void setItemPinned(String uri, boolean pinned);

    CacheItem getItem(String uri);

    boolean isTracked(String uri);

    boolean isCached(String uri);

    /**
     * An untracked URI gives an empty string here and from getFileName, as the tests assert.
     */
    String getFilePath(String uri);

    String getFileName(String uri);

    String getCachePath();

    boolean download(String uri, boolean overwrite, boolean autoplay,
                     PendingIntent autoplayIntent);

    boolean download(String uri);

    boolean delete(String uri);
}
