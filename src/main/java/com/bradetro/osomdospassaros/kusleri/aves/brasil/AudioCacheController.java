/*
 * Control surface of the cache service, seen from a screen: request or cancel a download by key,
 * switch the current cache file, drop a cached sound, and ask whether a key is cached and where
 * its file lies.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.app.PendingIntent;

/**
 * What a screen calls on AudioCacheService once it is bound to it (ServiceBinder.getService()).
 * The results come back as the service's local broadcasts.
 */
public interface AudioCacheController {

    //downloads the sound at 'key' into the cache; autoplayIntent is sent once it is there
    boolean download ( String key, boolean force, boolean autoPlay, PendingIntent autoplayIntent );

    //makes 'filename' the current cache file, saving the one before
    void switchFile ( String filename );

    boolean deleteCached ( String key );

    void cancelDownload ( String key );

    boolean isCached ( String key );

    String getCachePath ( String key );
}
