/*
 * Reads an audio file's tags through the platform MediaMetadataRetriever into public fields that
 * the info dialogs copy. read answers null both when no tag is present and when reading fails, so
 * callers treat the two alike. A returned object always has all six fields non-null.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A sound's metadata, as the screens show it in the track-info dialog.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
    public String genre;
    public String title;
    public String track;

    /**
     * Reads the artist, album, year, genre, title and track number of a downloaded file; null
     * when the file has none of them or can't be read. A missing one is an empty string.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path the retriever can't open throws IllegalArgumentException here, which the
            // RuntimeException catch turns into null.
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String track = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            // One tag is enough: a file with only a title gives a TrackInfo whose other five
            // fields are empty strings.
            if (artist == null && album == null && year == null && genre == null && title == null
                    && track == null) {
                return null;
            }
            TrackInfo info = new TrackInfo();
            info.artist = artist == null ? "" : artist;
            info.album = album == null ? "" : album;
            info.year = year == null ? "" : year;
            info.genre = genre == null ? "" : genre;
            info.title = title == null ? "" : title;
            info.track = track == null ? "" : track;
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release runs on every path, including the early null return; it is declared to throw
            // IOException, so it must be caught.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
