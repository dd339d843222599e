/*
 * Downloads one address into the app's cache directory on a new thread per call. It reports
 * through a listener on that thread, not the main thread. download does the work and returns a
 * path or null, and fetch wraps that in a DownloadResult. On failure onError comes first with a
 * code and onResult follows with a null path, so a listener can record the code before it handles
 * the result.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one sound's address into a local file off the main thread and reports to a listener.
 */
public class AudioFetcher {

    /**
     * Called on the fetcher's thread: onError for each failure, with the address and a code,
     * then onResult with what came of it.
     */
    public interface DownloadListener {

        void onResult(DownloadResult result);

        void onError(String message, int code);
    }

    private final Context context;

    public AudioFetcher(Context context) {
        // The application context is kept, so a running fetch holds no reference to the calling
        // Activity.
        this.context = context.getApplicationContext();
    }

    public void fetch(final String address, final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onResult(new DownloadResult(address, download(address, listener)));
            }
        }, "AudioFetcher").start();
    }

    /**
     * Returns the local file's path, or null after reporting the failure: -1 when the server
     * can't be reached or read, -3 for a text/html answer, the HTTP status from 400 on, -2 when
     * the local file can't be written.
     */
    private String download(String address, DownloadListener listener) {
        // The name comes from the address's hash, e.g. a hash of 255 gives fetched-ff. Fetching
        // the same address again therefore overwrites the same file.
        File file = new File(context.getCacheDir(), "fetched-" + Integer.toHexString(address.hashCode()));
        int code = -1;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            // Statuses from 400 on become the reported code as they are, e.g. 404.
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                code = status;
            } else if (type != null && type.startsWith("text/html")) {
                code = -3;
            } else {
                InputStream in = connection.getInputStream();
                // code is switched before each read and each write. The IOException handler then
                // reports -1 for a failed read from the server and -2 for a failed open or write
                // of the local file; a failing getInputStream still leaves -1.
                code = -2;
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    while (true) {
                        code = -1;
                        int n = in.read(buffer);
                        code = -2;
                        if (n < 0) {
                            break;
                        }
                        out.write(buffer, 0, n);
                    }
                }
                return file.getPath();
            }
        } catch (IOException e) {
            // code tells which side failed
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Every failure path ends here; a finished copy returns from inside the try instead.
        listener.onError(address, code);
        return null;
    }
}
