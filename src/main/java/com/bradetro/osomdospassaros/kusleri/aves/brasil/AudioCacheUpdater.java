/*
 * Records a finished download in a cache map and saves the map, on a worker thread. The answer
 * broadcast carries back the request's extras, so the autoplay data sent with SET_DOWNLOADED
 * returns to whoever listens. The map is the one registered under the file name when there is one.
 * Otherwise the saved file is read, and a missing file starts an empty map.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached at PATH in the map of the cache file AUDIO_CACHE_FILENAME (the
 * registered one, else the saved one) and saves it; answers SAVED, CANCELLED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends CacheWorker {

    private static final String ACTION_SET_DOWNLOADED = "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater () {
        super ( "AudioCacheUpdater", true );
    }

    @Override
    protected void onHandleIntent ( Intent intent ) {
        // Any other action is dropped without any answer.
        if ( !ACTION_SET_DOWNLOADED.equals ( intent.getAction () ) ) return;
        String filename = intent.getStringExtra ( EXTRA + "AUDIO_CACHE_FILENAME" );
        String key = intent.getStringExtra ( EXTRA + "KEY" );
        String result = "ERROR";
        if ( cancelled )
            result = "CANCELLED";
        else {
            try {
                AudioCacheMap map = AudioCacheService.getCache ( filename );
                if ( map == null ) {
                    try {
                        // ClassNotFoundException and ClassCastException from reading a file whose
                        // contents are not a map both end as ERROR.
                        map = AudioCacheMap.read ( this, filename );
                    } catch ( FileNotFoundException e ) {
                        map = new AudioCacheMap ( null );
                    }
                }
                map.setCached ( key, true );
                // Only the file's name is kept, e.g. PATH a/b/abc gives abc, so the map holds
                // names relative to the cache directory.
                map.setCacheFilename ( key, new File ( intent.getStringExtra ( EXTRA + "PATH" ) ).getName () );
                map.setStatus ( key, CacheItem.Status.DOWNLOADED );
                // Written back under the same name, so a map read from the file here is saved with
                // the change even though it is not registered.
                map.write ( this, filename );
                result = "SAVED";
            } catch ( IOException | ClassNotFoundException | ClassCastException e ) {
                //answered as ERROR
            }
        }
        send ( answer ( BROADCAST + result, intent ) );
    }
}
