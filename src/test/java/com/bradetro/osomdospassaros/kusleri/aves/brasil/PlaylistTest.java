/*
 * Robolectric tests for the loader and expander nested in Playlist: saving a Playlist through a
 * PlaylistLoader and reading it back from the app's private files, failing on a missing or
 * unparseable file, building a Playlist from four parallel string arrays, and doing no work once
 * cancelled. Each test ends by asking the object's state through isRunning, isPending, hasFailed
 * and isCancelled. Each test that loads "birds" saves it first.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loader's and the expander's own rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application is the Context, so openFileOutput here and the loader's load by
     * name both use its private file store.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedPlaylistLoadsBackWithTheTimeItWasSaved() throws IOException {
        Playlist birds = new Playlist("pl", "Birds");
        birds.tracks.add(new AudioItem("Song", "The song", "http://127.0.0.1:8765/sounds/1.wav", "song"));
        birds.author = "Ana";
        // Taken before the save so the saved timestamp can be bounded between this moment and the
        // moment save returns.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(birds);
        saver.save(context, "birds");
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());

        // A loader built without a playlist reads one. Its timestamp must equal the saver's, so
        // the save time comes from the file, not from the moment of loading.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "birds");
        assertFalse(loader.isRunning() || loader.isPending() || loader.hasFailed() || loader.isCancelled());
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist loaded = loader.getPlaylist(context);
        assertEquals("pl", loaded.id);
        assertEquals("Birds", loaded.name);
        assertEquals("Ana", loaded.author);
        assertEquals("http://127.0.0.1:8765/sounds/1.wav", loaded.tracks.get(0).path);
    }

    @Test
    public void missingFileIsNotFound() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // No file named "none" is ever written, so load must throw FileNotFoundException and
            // still leave the loader marked failed.
            loader.load(context, "none");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void unreadableFileFailsToLoad() throws IOException {
        // The file exists but holds text that is not a playlist, so the loader must throw a plain
        // IOException. The FileNotFoundException catch must come before the IOException catch
        // because it is a subclass, and it fails the test.
        try (OutputStream out = context.openFileOutput("junk", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "junk");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
            // After a failed load, getPlaylist gives null rather than a partial playlist.
            assertNull(loader.getPlaylist(context));
        }
    }

    @Test
    public void expanderBuildsTracksFromArraysAndKeepsProperties() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl", "Birds");
        // A fresh expander starts pending. The shuffle and description set before expand must
        // carry into the built Playlist.
        assertTrue(expander.isPending());
        expander.shuffle = true;
        expander.description = "Forest birds";
        // The arrays are read by index as path, title, description and track type. Index 1 gives
        // b.wav, B, dB and call, which the joined string below checks as "B|dB|b.wav|call".
        Playlist built = expander.expand(new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"},
                new String[] {"dA", "dB"}, new String[] {"song", "call"}).build();
        assertFalse(expander.isRunning() || expander.isPending());
        // An exact class check, so build must return a plain Playlist and not a subclass.
        assertEquals(Playlist.class, built.getClass());
        assertEquals("pl", built.id);
        assertEquals("Birds", built.name);
        assertTrue(built.shuffle);
        assertEquals("Forest birds", built.description);
        assertEquals(2, built.tracks.size());
        AudioItem second = built.tracks.get(1);
        assertEquals("B|dB|b.wav|call", second.title + "|" + second.description + "|" + second.path + "|" + second.trackType);
    }

    @Test
    public void cancelledWorkDoesNothing() throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl", "Birds");
        // Cancelling before expand means nothing is added: the built playlist has an empty track
        // list even though each array holds one entry.
        expander.cancel();
        String[] one = {"a"};
        assertEquals(Collections.emptyList(), expander.expand(one, one, one, one).build().tracks);
        assertTrue(expander.isCancelled());

        new Playlist.PlaylistLoader(new Playlist("pl", "Birds")).save(context, "birds");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set to CANCELLED directly. Load must then leave it cancelled and give no
        // playlist, although the file saved just above exists.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "birds");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(context));
    }
}
