/*
 * Stand-in for the sound server that the screens' sounds come from: a small HTTP server on this
 * machine's loopback that serves a placeholder sound, a short WAV tone, for any path under
 * /sounds/. The app reaches it through the string setting sound_server.
 * Run: java stubs/soundserver/SoundServer.java [port]   (default port 8765)
 */
package soundserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class SoundServer {

    public static final int DEFAULT_PORT = 8765;

    private SoundServer() {
    }

    /** Starts serving on 127.0.0.1 at the port; stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sounds/", exchange -> {
            byte[] body = tone(200 + Math.floorMod(exchange.getRequestURI().getPath().hashCode(), 800));
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Half a second of a sine tone at the frequency: 8 kHz, 16-bit mono PCM in a WAV file. */
    static byte[] tone(int frequency) {
        int rate = 8000;
        int samples = rate / 2;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes("RIFF".getBytes());
        writeLittleEndian(wav, 36 + samples * 2, 4);
        wav.writeBytes("WAVEfmt ".getBytes());
        writeLittleEndian(wav, 16, 4);
        writeLittleEndian(wav, 1, 2);
        writeLittleEndian(wav, 1, 2);
        writeLittleEndian(wav, rate, 4);
        writeLittleEndian(wav, rate * 2, 4);
        writeLittleEndian(wav, 2, 2);
        writeLittleEndian(wav, 16, 2);
        wav.writeBytes("data".getBytes());
        writeLittleEndian(wav, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            writeLittleEndian(wav, (int) (8000 * Math.sin(2 * Math.PI * frequency * i / rate)), 2);
        }
        return wav.toByteArray();
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Sound server on http://127.0.0.1:" + port + "/sounds/");
    }
}
