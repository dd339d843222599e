/*
 * Calls FileDownloader.onHandleIntent directly on the test thread with download requests built
 * from raw extra names. The requests go to the shared test server from AudioCacheServiceTest. A
 * local receiver collects the DOWNLOADED, CANCELLED and ERROR broadcasts, and each download
 * returns the last one received. The tests check that HTTP errors and missing servers report ERROR
 * without leaving a file. They also check that a CANCEL stops only downloads whose timestamp is
 * older than the cancel's.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import static com.bradetro.osomdospassaros.kusleri.aves.brasil.AudioCacheServiceTest.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Every broadcast action is this prefix plus its name.
     */
    private static final String B = P + "FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();
    /**
     * All downloads in a test write to the same file in the cache dir.
     */
    private final File file = new File(app.getCacheDir(), "sound");
    private HttpServer server;
    private FileDownloader downloader;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = AudioCacheServiceTest.serve();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        IntentFilter filter = new IntentFilter(B + "DOWNLOADED");
        filter.addAction(B + "CANCELLED");
        filter.addAction(B + "ERROR");
        // The filter also lists the default category, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent download(String path, long timestamp) {
        // onHandleIntent runs synchronously here, so the download has ended when it returns.
        downloader.onHandleIntent(new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", AudioCacheServiceTest.url(server, path))
                .putExtra(P + "extra.TO_PATH", file.getPath())
                .putExtra(P + "extra.TIMESTAMP", timestamp));
        // Idling the main looper delivers the local broadcasts, and the receiver runs only then.
        // If no broadcast came, the get below throws.
        shadowOf(Looper.getMainLooper()).idle();
        return answers.get(answers.size() - 1);
    }

    @Test
    public void anHttpErrorOrNoServerIsAnErrorWithItsMessage() {
        Intent answer = download("/missing", 1);
        assertEquals(B + "ERROR", answer.getAction());
        // The error message is expected to carry the HTTP status, for example 404.
        assertTrue(answer.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        server.stop(0);
        assertEquals(B + "ERROR", download("/bird.mp3", 1).getAction());
        // After both failures no file may be left at the target path.
        assertFalse(file.exists());
    }

    @Test
    public void aCancelStopsOnlyTheDownloadsAskedForBeforeIt() {
        // The cancel goes through onStartCommand with timestamp 100. A request stamped 50 is
        // older, so it is cancelled, while one stamped 200 is newer and downloads in full.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(P + "extra.FROM_URI", AudioCacheServiceTest.url(server, "/bird.mp3"))
                .putExtra(P + "extra.TIMESTAMP", 100L), 0, 1);
        assertEquals(B + "CANCELLED", download("/bird.mp3", 50).getAction());
        assertEquals(B + "DOWNLOADED", download("/bird.mp3", 200).getAction());
        assertEquals(AudioCacheServiceTest.SOUND.length, file.length());
    }
}
