/*
 * Runs AudioCacheService end to end under Robolectric against a local HTTP server, with map a
 * loaded before each test. AsyncTasks run inline, and host() plays the system by running every
 * started CacheWorker on the test thread. A local receiver turns each cache broadcast into a log
 * entry, so tests assert the exact order of events. tearDown clears the static caches so no map
 * carries over into the next test.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every action, broadcast and extra name the tests build.
     */
    static final String P = "com.example.osomdospassaros.kusleri.aves.brasil.";
    /**
     * Body of /bird.mp3; downloaded files are compared with it byte for byte.
     */
    static final byte[] SOUND = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> log = new ArrayList<>();
    /**
     * Started services that aren't cache workers, such as AudioService started by autoplay.
     */
    private final List<Intent> others = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastReceiver receiver;

    /** Serves /bird.mp3 as audio, /page as html, anything else 404. */
    static HttpServer serve() throws Exception {
        // Port 0 takes any free port; url reads it back from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean bird = exchange.getRequestURI().getPath().equals("/bird.mp3");
            boolean page = exchange.getRequestURI().getPath().equals("/page");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 sends no body, used for /page and the 404; /bird.mp3 declares its
            // exact length.
            exchange.sendResponseHeaders(bird || page ? 200 : 404, bird ? SOUND.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (bird) out.write(SOUND);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    public void setUp() throws Exception {
        server = serve();
        // AsyncTask background work runs right away on the calling thread instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Logs the cache's broadcasts (statuses in lower case) and the progress notification.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot, so AudioCache.broadcast.DOWNLOADED logs as
                // DOWNLOADED. A STATUS_CHANGE is replaced by its status in lower case, so the
                // DOWNLOADING status logs as downloading, apart from the DOWNLOADING broadcast.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (action.equals("STATUS_CHANGE")) action = intent.getStringExtra(P + "extra.STATUS").toLowerCase();
                if (action.equals("PROGRESS")) {
                    // Logs the notification's progress over its maximum, as it stands when the
                    // broadcast arrives.
                    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
                    action = "progress " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
                log.add(action);
            }
        };
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // The default category is added so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"))
            filter.addAction(P + "AudioCache.broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Loads map a and runs its work, then clears the log so each test sees only its own
        // events.
        service.switchFile("a");
        host();
        log.clear();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // caches is static, so it is reset by reflection; otherwise this test's maps would reach
        // the next test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
    }

    /** Plays the host: runs every service started so far, the cache's workers on this thread. */
    void host() throws Exception {
        // Keeps taking started intents until none is left, so services started by a worker run in
        // the same call.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (CacheWorker.class.isAssignableFrom(type)) {
                // The worker is built with its intent, and onHandleIntent is called by reflection
                // on this thread, so its work is done before host moves on.
                Object worker = Robolectric.buildService(type.asSubclass(CacheWorker.class), next).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, next);
            } else others.add(next);
            // Runs whatever the worker posted to the main thread before the next intent is
            // handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String cache(AudioCacheMap map, String key) throws Exception {
        // Makes an entry look downloaded without the network: filename, cached flag and a real
        // file holding SOUND's bytes.
        map.setCacheFilename(key, map.makeCacheFilename(key));
        map.setCached(key, true);
        new File(map.getDirectory()).mkdirs();
        Files.write(new File(map.getCachePath(key)).toPath(), SOUND);
        return map.getCachePath(key);
    }

    private AudioCacheMap saved(String filename, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        cache(map, key);
        map.write(app, filename);
        return map;
    }

    @Test
    public void downloadsIntoTheCacheAndAutoplays() throws Exception {
        String key = url(server, "/bird.mp3");
        PendingIntent play = PendingIntent.getService(app, 0, new Intent(app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(key, false, true, play));
        host();
        // Each status appears in lower case just before its own broadcast. The progress entry
        // shows SOUND's 3000 bytes out of 3000, and SAVED marks the map being written.
        assertEquals(Arrays.asList("queued", "progress 3000/3000", "downloading", "DOWNLOADING", "downloaded", "DOWNLOADED", "SAVED"), log);
        assertTrue(service.isCached(key));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getCachePath(key)).toPath()));
        // With autoplay on, the given PendingIntent started AudioService, which host collected in
        // others.
        assertEquals(AudioService.class.getName(), others.get(0).getComponent().getClassName());
        assertTrue(AudioCacheMap.read(app, "a").isCached(key));
    }

    @Test
    public void aCachedSoundIsNotDownloadedAgain() throws Exception {
        String key = url(server, "/bird.mp3");
        cache(AudioCacheService.getCache("a"), key);
        assertTrue(service.download(key, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        // An item already cached gives only the ready status and ALREADY_IN_CACHE: no worker
        // starts and no foreground notification is shown.
        assertEquals(Arrays.asList("ready", "ALREADY_IN_CACHE"), log);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void anHtmlAnswerIsAnError() throws Exception {
        String key = url(server, "/page");
        service.download(key, false, false, null);
        host();
        assertTrue(log.contains("ERROR"));
        // A text/html answer counts as a failed download even with status 200, and nothing is left
        // at the cache path.
        assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
        assertFalse(new File(service.getCachePath(key)).exists());
    }

    @Test
    public void cancelsAQueuedDownload() throws Exception {
        String key = url(server, "/bird.mp3");
        service.download(key, false, false, null);
        // The download intent is taken before cancelling. The intent that cancelDownload starts is
        // delivered through startCommand, and only then is the download handled, so it finds the
        // key cancelled.
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(key);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        downloader.onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(key).status);
        assertFalse(new File(service.getCachePath(key)).exists());
    }

    @Test
    public void deletesACachedSoundOnlyWithANetwork() throws Exception {
        String key = url(server, "/bird.mp3");
        String path = cache(AudioCacheService.getCache("a"), key);
        assertTrue(service.deleteCached(key));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(key));
        assertTrue(log.contains("DELETED"));

        cache(AudioCacheService.getCache("a"), key);
        // With no active network, NetworkChecker.isAvailable is false, so deleteCached refuses and
        // the file stays.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.deleteCached(key));
        assertTrue(new File(path).exists());
    }

    @Test
    public void switchingSavesTheOldMapAndLoadsTheNewOne() throws Exception {
        saved("b", "http://b/1.mp3");
        cache(AudioCacheService.getCache("a"), "http://a/1.mp3");
        service.switchFile("b");
        host();
        // Map a is saved before map b is loaded.
        assertEquals(Arrays.asList("SAVED", "LOADED"), log);
        assertTrue(AudioCacheMap.read(app, "a").isCached("http://a/1.mp3"));
        assertTrue(service.isCached("http://b/1.mp3"));
        assertFalse(service.isCached("http://a/1.mp3"));
    }

    @Test
    public void preloadMergesAndDeletesTheSourceFile() throws Exception {
        saved("old", "http://old/1.mp3");
        service.preload("old");
        host();
        assertTrue(log.contains("LOADED"));
        assertTrue(service.isCached("http://old/1.mp3"));
        assertFalse(app.getFileStreamPath("old").exists());
        // The source file was deleted after the merge, so a second preload finds nothing and
        // starts no worker.
        service.preload("old");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void saveAndLoadActions() throws Exception {
        cache(AudioCacheService.getCache("a"), "http://a/1.mp3");
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        host();
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 2);
        host();
        assertEquals(Arrays.asList("SAVED", "LOADED"), log);
        assertTrue(service.isCached("http://a/1.mp3"));
    }

    @Test
    public void aDownloadForAnotherMapGoesThroughTheUpdater() throws Exception {
        String key = url(server, "/bird.mp3");
        PendingIntent play = PendingIntent.getService(app, 0, new Intent(app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        // The switch to b happens before the download runs; the result still goes into map a on
        // disk, not into the current map.
        service.download(key, false, true, play);
        service.switchFile("b");
        host();
        assertTrue(log.contains("DOWNLOADED"));
        assertTrue(AudioCacheMap.read(app, "a").isCached(key));
        assertFalse(service.isCached(key));
        assertEquals(AudioService.class.getName(), others.get(0).getComponent().getClassName());
    }
}
