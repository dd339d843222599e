/*
 * Checks AudioFetcher against a local HTTP server on a free port, with every request going through
 * the fetch helper. That helper records each listener callback in order and blocks until onResult
 * arrives. The server answers paths ending in .mp3 with SOUND and status 200, and paths ending in
 * .html with a small page typed text/html and status 200. Every other path gets 404. A success is
 * expected to report the requested address and a file holding exactly SOUND. A failure is expected
 * to report onError with its message and code, then onResult with a null path.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioFetcherTest {

    /**
     * The fetched file is compared byte for byte with this array.
     */
    private static final byte[] SOUND = {'R', 'I', 'F', 'F', 1, 2, 3};

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so base is built from the bound address only
        // after the server is created.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            boolean html = name.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = html ? "<html></html>".getBytes() : SOUND;
            // Only the status depends on the path; the body and type are still sent. For example
            // "/gone" gets 404 with type audio/mpeg and the SOUND body.
            exchange.sendResponseHeaders(name.endsWith(".mp3") || html ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** What the listener heard, in order, once onResult came. */
    private List<Object> fetch(String address) throws Exception {
        List<Object> heard = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // onError only records, while onResult also releases the latch, so a failure shows as four
        // entries and a success as two.
        new AudioFetcher(RuntimeEnvironment.getApplication()).fetch(address, new AudioFetcher.DownloadListener() {
            @Override
            public void onResult(DownloadResult result) {
                heard.add(result.source);
                heard.add(result.path);
                done.countDown();
            }

            @Override
            public void onError(String message, int code) {
                heard.add(message);
                heard.add(code);
            }
        });
        // The await result is ignored: on a ten second timeout the list holds whatever arrived,
        // and the size or equality assertions then fail.
        done.await(10, TimeUnit.SECONDS);
        return heard;
    }

    @Test
    public void fetchesTheSoundIntoAFileAndReportsIt() throws Exception {
        List<Object> heard = fetch(base + "bird.mp3");

        assertEquals(2, heard.size());
        assertEquals(base + "bird.mp3", heard.get(0));
        assertArrayEquals(SOUND, Files.readAllBytes(Paths.get((String) heard.get(1))));
    }

    @Test
    public void reportsEachFailureWithItsCodeThenANullPath() throws Exception {
        int port;
        // The socket is opened only to learn a free port and is closed at once, so nothing listens
        // there when the fetch connects.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String nobody = "http://127.0.0.1:" + port + "/bird.mp3";
        // The message is expected to be the address itself. The codes expected are -1 for a
        // refused connection, the HTTP status for 404, and -3 for a 200 answer typed text/html.
        assertEquals(Arrays.asList(nobody, -1, nobody, null), fetch(nobody));
        assertEquals(Arrays.asList(base + "gone", 404, base + "gone", null), fetch(base + "gone"));
        assertEquals(Arrays.asList(base + "page.html", -3, base + "page.html", null), fetch(base + "page.html"));
    }
}
