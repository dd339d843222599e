/*
 * Saves one registered cache map to its app-private file on a worker thread and broadcasts the
 * outcome. The broadcast carries the request's extras, so the receiver can tell which FILENAME it
 * answers.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that app-private file;
 * answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends CacheWorker {

    private static final String BROADCAST = "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheSaver.broadcast.";

    public AudioCacheSaver () {
        super ( "AudioCacheSaver", true );
    }

    @Override
    protected void onHandleIntent ( Intent intent ) {
        String filename = intent.getStringExtra ( EXTRA + "FILENAME" );
        // A file name with no registered map answers ERROR, and so does a write that throws.
        AudioCacheMap map = AudioCacheService.getCache ( filename );
        String result = "ERROR";
        // Checked before writing, so a request still queued when the service is destroyed writes
        // nothing.
        if ( cancelled )
            result = "CANCELLED";
        else if ( map != null ) {
            try {
                map.write ( this, filename );
                result = "SAVED";
            } catch ( IOException e ) {
                //answered as ERROR
            }
        }
        send ( answer ( BROADCAST + result, intent ) );
    }
}
