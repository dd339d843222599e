package com.bradetro.osomdospassaros.kusleri.aves.brasil;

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
}
