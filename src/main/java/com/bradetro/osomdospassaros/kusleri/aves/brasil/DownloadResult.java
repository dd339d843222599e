/*
 * Pairs the fetched address with the local path AudioFetcher produced, or with null after a
 * failure.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * What came of one download: the address asked for and the local file, null when it failed.
 */
public class DownloadResult {

    public final String source;
    public final String path;

    public DownloadResult(String source, String path) {
        this.source = source;
        this.path = path;
    }
}
