/*
 * Holds the plain mutable state of one cache entry, which AudioCacheMap reads and writes directly.
 */
package com.belteno.bobmarley;

/**
 * One tracked source URI: the name of its local file, whether that file is cached, its size and
 * its status with the status level.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Empty rather than null, so callers test length() without a null check.
     */
    public String fileName = "";
    public boolean cached;
    public int size;
    public Status status = Status.READY;
    public int statusLevel;

    /**
     * This is the item of a name that is not tracked.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
