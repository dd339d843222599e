package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the playlist that the playlist managers hand over, and plays the screens' sounds.
 */
public class AudioService extends Service {

    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
