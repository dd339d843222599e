/*
 * It has one method, so a lambda can serve, as the tests' statusListener does.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Told of each status set on an item of a cache map.
 */
public interface StatusCallback {

    void onStatusChanged ( String key, CacheItem.Status status );
}
