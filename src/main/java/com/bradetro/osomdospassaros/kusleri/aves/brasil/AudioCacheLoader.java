/*
 * Worker that restores a saved cache map. It takes the file name from the request, deserializes
 * the map with AudioCacheMap.read and, unless cancelled meanwhile, registers it with
 * AudioCacheService. Every path ends in one broadcast whose action is the prefix plus the result
 * word.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a map and registers it under that name
 * (AudioCacheService.registerCache); answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, with the
 * request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheWorker {

    private static final String BROADCAST = "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheLoader.broadcast.";

    public AudioCacheLoader () {
        super ( "AudioCacheLoader", false );
    }

    @Override
    protected void onHandleIntent ( Intent intent ) {
        String filename = intent.getStringExtra ( EXTRA + "FILENAME" );
        // Starts as ERROR, so the IOException, ClassNotFoundException and ClassCastException paths
        // need no assignment of their own.
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheMap.read ( this, filename );
            // Checked after the read, so a cancel that arrives during the read still keeps the map
            // from being registered.
            if ( cancelled )
                result = "CANCELLED";
            else {
                AudioCacheService.registerCache ( filename, map );
                result = "LOADED";
            }
        } catch ( FileNotFoundException e ) {
            // This catch must stay before the IOException one, since FileNotFoundException is a
            // subclass and would otherwise be answered as ERROR.
            result = "FILE_NOT_FOUND";
        } catch ( IOException | ClassNotFoundException | ClassCastException e ) {
            //answered as ERROR
        }
        send ( answer ( BROADCAST + result, intent ) );
    }
}
