/*
 * Tests AudioService playback of sounds that are already cached. The map registered under "a" is
 * shared by all tests and maps each key to a file name in the app cache dir. Each PLAY intent
 * names a key plus the map's name. setUp starts the service playing "one", and the tests check
 * that a second PLAY releases the old player and that STOP releases it and clears the field.
 * tearDown clears AudioCacheService's static caches by reflection, so registrations do not carry
 * into the next test.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioCacheMap map = new AudioCacheMap(null);
    private AudioService service;

    @Before
    public void setUp() {
        // The directory is static, so a cached name resolves to that name inside the app cache
        // dir, as assertPlaying expects.
        AudioCacheMap.directory = app.getCacheDir().getPath();
        AudioCacheService.registerCache("a", map);
        // Every source is reported as 1000 ms long with no preparation delay, so start reaches
        // STARTED at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class, play("one")).create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
    }

    /** The screens' PLAY intent for a sound cached in map "a" as file 'name'. */
    private Intent play(String name) {
        // Keys are made up local addresses; only their mapping in the map matters here, since
        // nothing is downloaded.
        String key = "http://127.0.0.1/" + name;
        map.setCacheFilename(key, name);
        map.setCached(key, true);
        return new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_KEY, key).putExtra(AudioService.EXTRA_CACHE_FILENAME, "a");
    }

    private void assertPlaying(String name) {
        assertEquals(DataSource.toDataSource(new File(app.getCacheDir(), name).getPath()), shadowOf(service.player).getDataSource());
        assertEquals(State.STARTED, shadowOf(service.player).getState());
    }

    @Test
    public void playsACachedSound() {
        assertPlaying("one");
    }

    @Test
    public void aSecondSoundReplacesTheFirst() {
        MediaPlayer first = service.player;
        service.onStartCommand(play("two"), 0, 2);
        // END is the shadow state after release, so the first player must be released before the
        // second one starts.
        assertEquals(State.END, shadowOf(first).getState());
        assertPlaying("two");
    }

    @Test
    public void stops() {
        MediaPlayer player = service.player;
        service.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 2);
        assertEquals(State.END, shadowOf(player).getState());
        assertNull(service.player);
    }
}
