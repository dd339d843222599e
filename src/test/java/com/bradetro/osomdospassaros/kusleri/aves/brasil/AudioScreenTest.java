/*
 * Runs the Audio screens end to end under Robolectric, against SoundServer on its default port.
 * Host creates the started services, hands them their intents and pumps the main looper. Each test
 * opens a screen with a launcher intent and waits until its list shows two sounds. It then taps
 * items or picks context menu entries, and polls through Host until the outcome shows in the
 * cache, the AudioService player, a dialog or a toast. tearDown destroys every opened activity,
 * then the services, then the server.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import soundserver.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * Space-separated screen ids; each names a class Audio plus the id in this package.
     */
    static final String SCREENS = "154686 154689 154690 154691 154692 154697 154698 154699 154700 154701 154702 "
            + "154703 154704 154706 154707 154709 154710 154711 154712 154713 154714 154716 154717 154719 158740 "
            + "158744 158747 158750";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws IOException {
        server = SoundServer.start(SoundServer.DEFAULT_PORT);
        // Every data source is reported as 500 ms long with no preparation delay, so the shadow
        // player can prepare and start any cached file.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Host is created after the server, and its constructor makes AudioCacheService reachable
        // through bindService.
        host = new Host();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
        host.stop();
        server.stop(0);
    }

    /** Opens a screen as the launcher does, and waits until it lists its sounds. */
    AudioScreen open(String screen) throws Exception {
        // Class.forName fails for an unknown id, and asSubclass throws if the class is not an
        // AudioScreen.
        Class<? extends AudioScreen> type = Class.forName(AudioScreen.class.getPackage().getName() + ".Audio" + screen)
                .asSubclass(AudioScreen.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type);
        ActivityController<? extends AudioScreen> controller = Robolectric.buildActivity(type, launch).setup();
        opened.add(controller);
        AudioScreen activity = controller.get();
        // runUntil polls for up to ten seconds; the message names the screen whose list never
        // reached two items.
        assertTrue("Audio" + screen + " lists its sounds", host.runUntil(() -> list(activity).getCount() == 2));
        return activity;
    }

    static ListView list(AudioScreen activity) {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * Feeds the activity a context menu pick as if made on row position, with no view and the
     * position also used as the row id.
     */
    static void choose(AudioScreen activity, int menuId, int position) {
        activity.onContextItemSelected(new RoboMenuItem(menuId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    /** Dialog 2, the track info, once shown; dialog 3 is the progress dialog before it. */
    static AlertDialog infoDialog() {
        // ProgressDialog extends AlertDialog, so while the progress dialog is the latest one this
        // returns null, and callers keep polling.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog instanceof ProgressDialog ? null : dialog;
    }

    String cachedPath(AudioScreen activity, int position) {
        // The path is resolved through the activity's own address mapping and cache, the same
        // lookup the screen uses.
        return activity.audioCache.getCachePath(activity.address(activity.items.get(position)));
    }

    @Test
    public void firstLaunchExpandsAndSavesItsPlaylistAndTheNextLaunchLoadsIt() throws Exception {
        AudioScreen first = open("154686");
        assertEquals("Canto 154686", list(first).getItemAtPosition(0));
        assertEquals("Chamado 154686", list(first).getItemAtPosition(1));
        // The playlist is saved in the background after the screen opens, so the status is polled
        // rather than read once.
        assertTrue(host.runUntil(() -> Audio154686_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED));
        assertTrue(app.getFileStreamPath("Audio154686.playlist").exists());

        // Clearing the in-memory playlist makes the second launch read the saved file, which
        // leaves the status FRESH.
        Audio154686_PlaylistManager.setCurrentPlaylist(null);
        open("154686");
        assertEquals(PlaylistStatus.FRESH, Audio154686_PlaylistManager.readStatus(app));
    }

    @Test
    public void everyScreenListsItsSounds() throws Exception {
        for (String screen : SCREENS.split(" ")) {
            open(screen);
        }
    }

    @Test
    public void aTappedSoundIsDownloadedIntoTheCacheAndPlayedThenPlayedFromTheCache() throws Exception {
        AudioScreen activity = open("154689");
        list(activity).performItemClick(null, 0, 0);
        AudioService audio = host.service(AudioService.class);
        // The download and the start of playback happen through services, so the test waits on the
        // player's state.
        assertTrue(host.runUntil(() -> audio.player != null && audio.player.isPlaying()));
        String path = cachedPath(activity, 0);
        assertTrue(new File(path).exists());
        // The player's data source is the cached file, not the server address.
        assertEquals(DataSource.toDataSource(path), shadowOf(audio.player).getDataSource());

        // After a stop, a second tap is expected to start playing again from the file already in
        // the cache.
        audio.onStartCommand(new Intent(AudioService.ACTION_STOP, null, app, AudioService.class), 0, 99);
        list(activity).performItemClick(null, 0, 0);
        assertTrue(host.runUntil(() -> audio.player != null && audio.player.isPlaying()));
    }

    @Test
    public void trackInfoShowsTheSoundsMetadataAndOffersAShortcut() throws Exception {
        AudioScreen activity = open("154690");
        // The test builds the path that the track info fetch is expected to write to: the cache
        // dir plus "fetched-" plus the hex hash of the sound's address. Metadata registered for
        // that path is what the dialog should show.
        String fetched = new File(app.getCacheDir(), "fetched-"
                + Integer.toHexString(activity.address(activity.items.get(1)).hashCode())).getPath();
        ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabiá");
        ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mata Atlântica");
        RoboMenu menu = new RoboMenu();
        activity.onPrepareOptionsMenu(menu);
        // No options are offered before any track info has been shown.
        assertEquals(0, menu.size());

        choose(activity, AudioScreen.MENU_TRACK_INFO, 1);
        assertTrue(host.runUntil(() -> infoDialog() != null));
        AlertDialog dialog = infoDialog();
        assertEquals("Chamado 154690", shadowOf(dialog).getTitle().toString());
        // The message is the metadata values found, one per line, followed by the sound's
        // description.
        assertEquals("Sabiá\nMata Atlântica\nChamado do pássaro 154690", shadowOf(dialog).getMessage().toString());

        activity.onPrepareOptionsMenu(menu);
        // Once track info has been shown, the options menu offers a shortcut, and choosing it pins
        // one whose id is the screen class name.
        assertEquals(app.getString(R.string.create_shortcut), menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals("Audio154690", app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
    }

    @Test
    public void trackInfoAskedTwiceShowsEachSoundsOwnInfo() throws Exception {
        AudioScreen activity = open("154711");
        String fetched = new File(app.getCacheDir(), "fetched-"
                + Integer.toHexString(activity.address(activity.items.get(0)).hashCode())).getPath();
        ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_GENRE, "Passeriformes");
        choose(activity, AudioScreen.MENU_TRACK_INFO, 0);
        assertTrue(host.runUntil(() -> infoDialog() != null));
        assertEquals("Canto 154711", shadowOf(infoDialog()).getTitle().toString());
        // Only the first sound has metadata registered, so the second dialog must show just its
        // description, with nothing carried over from the first.
        assertEquals("Passeriformes\nCanto do pássaro 154711", shadowOf(infoDialog()).getMessage().toString());

        choose(activity, AudioScreen.MENU_TRACK_INFO, 1);
        assertTrue(host.runUntil(() -> infoDialog() != null));
        assertEquals("Chamado 154711", shadowOf(infoDialog()).getTitle().toString());
        assertEquals("Chamado do pássaro 154711", shadowOf(infoDialog()).getMessage().toString());
    }

    @Test
    public void trackInfoWithTheServerDownSaysItCannotGetIt() throws Exception {
        AudioScreen activity = open("158744");
        // With the server stopped the fetch fails: a toast is expected, with no info dialog and no
        // dialog 3 left held by the activity.
        server.stop(0);
        choose(activity, AudioScreen.MENU_TRACK_INFO, 0);
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(null, infoDialog());
        assertEquals(null, shadowOf(activity).getDialogById(3));
    }

    @Test
    public void aCachedSoundIsDeleted() throws Exception {
        AudioScreen activity = open("154716");
        list(activity).performItemClick(null, 1, 1);
        // isCached turns true only once the tapped sound has finished downloading.
        assertTrue(host.runUntil(() -> activity.audioCache.isCached(activity.address(activity.items.get(1)))));
        File file = new File(cachedPath(activity, 1));

        choose(activity, AudioScreen.MENU_DELETE, 1);
        assertTrue(host.runUntil(() -> !file.exists()));
        assertFalse(activity.audioCache.isCached(activity.address(activity.items.get(1))));
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        AudioScreen activity = open("158750");
        // SoundServer is swapped for a server on the same port that sends 100 bytes and then holds
        // the response open until release. This keeps the download running when the cancel
        // arrives.
        server.stop(0);
        CountDownLatch release = new CountDownLatch(1);
        server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", SoundServer.DEFAULT_PORT), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of 0 makes the response chunked with no declared length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        String key = activity.address(activity.items.get(0));
        list(activity).performItemClick(null, 0, 0);
        // Hands the started download intent to its service so the download is under way before
        // cancelling.
        host.runServices();

        choose(activity, AudioScreen.MENU_CANCEL, 0);
        host.runServices();
        // The blocked response is let go only after the cancel has reached its service. The cache
        // entry is then expected to end CANCELLED and not cached.
        release.countDown();
        assertTrue(host.runUntil(() -> AudioCacheService.getCache("Audio158750.cache").getStatus(key) == CacheItem.Status.CANCELLED));
        assertFalse(activity.audioCache.isCached(key));
    }
}
