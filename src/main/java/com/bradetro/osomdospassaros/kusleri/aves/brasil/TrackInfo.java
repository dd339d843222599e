package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * A sound's metadata, as the screens show it in the track-info dialog.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
}
