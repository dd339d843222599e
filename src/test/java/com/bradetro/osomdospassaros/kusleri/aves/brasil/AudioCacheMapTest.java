/*
 * Checks AudioCacheMap's merge rule and its status, path and filename handling on a plain JVM,
 * using maps built with a null argument.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AudioCacheMapTest {

    private final AudioCacheMap map = new AudioCacheMap(null);

    @Test
    public void mergeKeepsACachedItemOverOneNotCached() {
        AudioCacheMap other = new AudioCacheMap(null);
        map.setCached("kept", true);
        other.setStatus("kept", CacheItem.Status.ERROR);
        map.setStatus("taken", CacheItem.Status.ERROR);
        other.setCached("taken", true);
        other.setStatus("new", CacheItem.Status.QUEUED);
        // kept is cached here and only in error there, so it stays. taken is the reverse and is
        // taken over. new exists only in other and arrives with its QUEUED status.
        map.merge(other);
        assertTrue(map.isCached("kept"));
        assertEquals(CacheItem.Status.READY, map.getStatus("kept"));
        assertTrue(map.isCached("taken"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("new"));
    }

    @Test
    public void statusSetsAreReportedAndAPathNeedsACacheFilename() {
        List<String> reported = new ArrayList<>();
        map.statusListener = (key, status) -> reported.add(key + " " + status);
        map.setCached("k", true);
        map.setStatus("k", CacheItem.Status.DOWNLOADING);
        // Only the setStatus call is reported; the setCached call just before it reaches the
        // listener with nothing.
        assertEquals(Arrays.asList("k DOWNLOADING"), reported);
        // Until a cache filename is set, a cached key still has no path.
        assertEquals("", map.getCachePath("k"));
        map.setCacheFilename("k", map.makeCacheFilename("k"));
        assertEquals(new File(map.getDirectory(), map.makeCacheFilename("k")).getPath(), map.getCachePath("k"));
        assertFalse(map.makeCacheFilename("k").equals(map.makeCacheFilename("j")));
    }
}
