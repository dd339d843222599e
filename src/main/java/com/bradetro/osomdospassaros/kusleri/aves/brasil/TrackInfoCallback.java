package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Receives a sound's track info, on the main thread.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
