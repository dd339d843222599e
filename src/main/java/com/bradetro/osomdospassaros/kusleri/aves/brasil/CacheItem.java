/*
 * Serializable state of one cache-map entry, with defaults for a sound that was never fetched.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import java.io.Serializable;

/**
 * One sound of a cache map: its status, whether it is cached, and the name of its file in the
 * cache directory.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    boolean cached;
    /**
     * A bare file name inside the cache directory, as AudioCacheUpdater stores it. It stays empty
     * until a download is recorded.
     */
    String cacheFilename = "";
    int progress;

    /**
     * Returns a new item with the defaults: READY, not cached, empty file name and progress 0.
     */
    public static CacheItem empty () {
        return new CacheItem ();
    }
}
