/*
 * Holds the latest playlist in a static field for the playlist managers, and plays one cached
 * sound at a time through a MediaPlayer. PLAY looks the key up in the cache map registered under
 * the given file, stops whatever played before, and plays the local file. STOP ends playback and
 * then the service.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Keeps the playlist that the playlist managers hand over, and plays the screens' sounds.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.bradetro.osomdospassaros.kusleri.aves.brasil.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.bradetro.osomdospassaros.kusleri.aves.brasil.AudioService.action.STOP";
    //the sound's address, and the cache file whose map holds it
    static final String EXTRA_KEY = "com.bradetro.osomdospassaros.kusleri.aves.brasil.AudioService.extra.KEY";
    static final String EXTRA_CACHE_FILENAME = "com.bradetro.osomdospassaros.kusleri.aves.brasil.AudioService.extra.CACHE_FILENAME";

    /**
     * Volatile, so a value set on one thread is seen on another. Static, so it exists without a
     * service instance.
     */
    private static volatile Playlist playlist;

    //the sound playing, if any
    MediaPlayer player;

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
        // No binding is offered; the service is driven only by start intents.
        return null;
    }

    //PLAY plays the cached file of KEY in the map of CACHE_FILENAME, in place of the sound before
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            stopPlaying();
            AudioCacheMap cache = AudioCacheService.getCache(intent.getStringExtra(EXTRA_CACHE_FILENAME));
            // Without a registered map the path is empty and nothing plays. The previous sound has
            // been stopped all the same.
            String path = cache != null ? cache.getCachePath(intent.getStringExtra(EXTRA_KEY)) : "";
            if (path.length() > 0) {
                player = new MediaPlayer();
                try {
                    player.setDataSource(path);
                    // prepare is synchronous, which suits a local file. A failure releases the
                    // player, so the next PLAY starts fresh.
                    player.prepare();
                    player.start();
                } catch (IOException e) {
                    stopPlaying();
                }
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlaying();
            stopSelf();
        }
        // The service is not restarted after being killed, so onStartCommand is not handed a null
        // intent.
        return START_NOT_STICKY;
    }

    private void stopPlaying() {
        if (player != null) {
            // stop applies only while playing. release frees the player either way, and setting it
            // to null makes later calls do nothing.
            if (player.isPlaying()) player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }
}
