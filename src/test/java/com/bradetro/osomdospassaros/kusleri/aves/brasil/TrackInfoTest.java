/*
 * Robolectric tests of TrackInfo.read using metadata registered with ShadowMediaMetadataRetriever
 * for a path. A file with only artist and year gives those values and an empty-string album. A
 * path with no registered metadata gives null instead of an object.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Test
    public void readsArtistAlbumAndYearFromTheFile() {
        ShadowMediaMetadataRetriever.addMetadata("/cache/sabia.mp3", METADATA_KEY_ARTIST, "Sabia");
        ShadowMediaMetadataRetriever.addMetadata("/cache/sabia.mp3", METADATA_KEY_YEAR, "2011");

        TrackInfo info = TrackInfo.read("/cache/sabia.mp3");

        assertEquals("Sabia", info.artist);
        assertEquals("", info.album);
        assertEquals("2011", info.year);
    }

    @Test
    public void isNullForAFileWithoutThem() {
        assertNull(TrackInfo.read("/cache/plain.mp3"));
    }
}
