/*
 * Drives each screen's playlist manager by reflection, picking its static methods by shape rather
 * than by name. These are the prefix getter, the status reader, the current playlist getter and
 * setter, and builders whose names end in a verb plus "Intent". For each screen, cycle listens for
 * the manager's five broadcasts, then passes each request to a new service instance as the host
 * would. It then checks the stored status and the last broadcast. The order matters, because each
 * step relies on the playlist file and status left by the step before.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import static com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** LOAD, EXPAND, SAVE and CANCEL through each of the 28 playlist managers, run as the host runs them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * The same 28 ids as AudioScreenTest.SCREENS; each names an Audio-id_PlaylistManager class.
     */
    private static final String[] SCREENS = {"154686", "154689", "154690", "154691", "154692", "154697", "154698",
            "154699", "154700", "154701", "154702", "154703", "154704", "154706", "154707", "154709", "154710", "154711",
            "154712", "154713", "154714", "154716", "154717", "154719", "158740", "158744", "158747", "158750"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Reset by each cycle for the screen under test and read by the helpers below.
     */
    private Class<? extends IntentService> cls;
    private String prefix;
    private String extra;

    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        for (String screen : SCREENS) {
            cycle(screen);
        }
    }

    private void cycle(String screen) throws Exception {
        cls = Class.forName(getClass().getPackage().getName() + ".Audio" + screen + "_PlaylistManager").asSubclass(IntentService.class);
        // The first public static method returning String is taken as the broadcast and action
        // prefix.
        prefix = (String) method(m -> m.getReturnType() == String.class && Modifier.isPublic(m.getModifiers())).invoke(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        String file = "playlist" + screen;
        Intent load = build("Load", file);
        // The part of an extra's name before FILENAME becomes the prefix used below to read
        // PLAYLIST_ID and STATUS and to set MAX_AGE_MILLISECS.
        for (String key : load.getExtras().keySet()) {
            if (key.endsWith("FILENAME")) extra = key.substring(0, key.length() - "FILENAME".length());
        }
        // Nothing has been stored for this manager yet, so the status starts UNKNOWN.
        assertEquals(screen, UNKNOWN, status());

        setCurrent(null);
        // With no current playlist, both expanding and saving fail with an ERROR broadcast.
        expect(expand(file, true), ERROR_EXPANDING, "ERROR");
        expect(build("Save", file), ERROR_SAVING, "ERROR");

        Playlist birds = new Playlist("pl" + screen, "Birds");
        setCurrent(birds);
        // An empty file name makes saving fail even with a playlist present.
        expect(build("Save", ""), ERROR_SAVING, "ERROR");
        // Expanding is expected to replace the current playlist with a new object of two tracks
        // from the audio154686 arrays. It keeps the old playlist's id and shares the result with
        // AudioService.
        Intent expanded = expect(expand(file, false), EXPANDED, "PLAYLIST_EXPANDED");
        assertEquals(screen, birds.id, expanded.getStringExtra(extra + "PLAYLIST_ID"));
        Playlist current = current();
        assertNotSame(screen, birds, current);
        assertEquals(screen, 2, current.tracks.size());
        assertEquals(screen, "sounds/154686_2.wav", current.tracks.get(1).path);
        assertSame(screen, current, AudioService.getPlaylist());
        // Expanding with save on broadcasts EXPANDED and then SAVED, so EXPANDED is second to last
        // and the final status is SAVED.
        expect(expand(file, true), SAVED, "PLAYLIST_SAVED");
        assertEquals(screen, prefix + "broadcast.PLAYLIST_EXPANDED", received.get(received.size() - 2).getAction());
        expect(build("Save", file), SAVED, "PLAYLIST_SAVED");

        setCurrent(null);
        // Loading the saved file with no current playlist restores the id and both tracks and
        // marks the status FRESH.
        Intent loaded = expect(load, FRESH, "PLAYLIST_LOADED");
        assertEquals(screen, birds.id, loaded.getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(screen, 2, current().tracks.size());
        assertSame(screen, current(), AudioService.getPlaylist());

        // After a 5 ms sleep the file is older than a 1 ms maximum age, so the load reports STALE.
        Thread.sleep(5);
        Intent old = build("Load", file).putExtra(extra + "MAX_AGE_MILLISECS", 1L);
        expect(old, STALE, "PLAYLIST_NOT_LOADED");
        expect(build("Load", "missing" + screen), NOT_FOUND, "PLAYLIST_NOT_LOADED");
        expect(build("Load", ""), ERROR_LOADING, "ERROR");

        // An instance that has handled CANCEL turns the next load and the next expand into
        // CANCELLED_LOADING and CANCELLED_EXPANDING. Each sends one ERROR broadcast.
        IntentService cancelled = Robolectric.buildService(cls, build("Cancel")).create().startCommand(0, 1).get();
        handle(cancelled, load, CANCELLED_LOADING, "ERROR");
        // A cancelled EXPAND reports CANCELLED_EXPANDING once, and the status stays so.
        handle(cancelled, expand(file, false), CANCELLED_EXPANDING, "ERROR");
        assertEquals(screen, 1, received.size());

        // The readers of the stored status: one for EXPANDING, one that adds LOADING, one that adds SAVING.
        Method setStatus = method(cls, m -> !Modifier.isStatic(m.getModifiers())
                && m.getParameterCount() == 1 && m.getParameterTypes()[0] == PlaylistStatus.class);
        for (PlaylistStatus s : new PlaylistStatus[] {LOADING, EXPANDING, SAVING, FRESH}) {
            setStatus.invoke(cancelled, s);
            for (Method reader : cls.getDeclaredMethods()) {
                if (reader.getReturnType() != boolean.class || !Modifier.isStatic(reader.getModifiers())) continue;
                String name = reader.getName();
                // isExpanding is expected true only for EXPANDING. A reader named with Loading is
                // expected true for EXPANDING or LOADING, and any other reader for EXPANDING or
                // SAVING. For example, with SAVING stored, isExpanding and the Loading reader are
                // false and the remaining reader is true; FRESH makes all of them false.
                PlaylistStatus also = name.equals("isExpanding") ? EXPANDING : name.contains("Loading") ? LOADING : SAVING;
                assertEquals(screen + " " + name + " " + s, s == EXPANDING || s == also, reader.invoke(null, app));
            }
        }
    }

    /** Starts a new service for the request as the host does, and handles it as its worker does. */
    private Intent expect(Intent request, PlaylistStatus status, String broadcast) throws Exception {
        // Each request gets a fresh service that is destroyed afterwards, so only stored state
        // carries between requests.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(cls, request).create();
        Intent sent = handle(controller.get(), request, status, broadcast);
        controller.destroy();
        return sent;
    }

    private Intent handle(IntentService service, Intent request, PlaylistStatus status, String broadcast) throws Exception {
        run(service, request);
        String what = cls.getSimpleName() + " " + request.getAction();
        assertEquals(what, status, status());
        Intent sent = received.get(received.size() - 1);
        assertEquals(what, prefix + "broadcast." + broadcast, sent.getAction());
        // ERROR broadcasts must carry the status name in STATUS; PLAYLIST_ broadcasts are not
        // checked for it.
        if (!broadcast.startsWith("PLAYLIST_")) assertEquals(what, status.name(), sent.getStringExtra(extra + "STATUS"));
        return sent;
    }

    private void run(IntentService service, Intent request) throws Exception {
        received.clear();
        // onHandleIntent is called directly on the test thread, so the work is done on return.
        // Idling the looper then delivers the broadcasts into received, which is emptied first.
        method(cls, m -> m.getName().equals("onHandleIntent")).invoke(service, request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent build(String verb, Object... args) throws Exception {
        // The application context is passed as the builder's first argument, ahead of the given
        // ones.
        return (Intent) method(m -> m.getName().endsWith(verb + "Intent")).invoke(null, prepend(app, args));
    }

    private Intent expand(String file, boolean save) throws Exception {
        // Every screen's manager is expanded with the audio154686 arrays, which is why the track
        // paths checked above name 154686.
        return build("Expand", file, R.array.audio154686_files, R.array.audio154686_titles,
                R.array.audio154686_descriptions, R.array.audio154686_track_types, save);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) method(m -> m.getReturnType() == PlaylistStatus.class).invoke(null, (ContextWrapper) app);
    }

    private Playlist current() throws Exception {
        return (Playlist) method(m -> m.getReturnType() == Playlist.class).invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        method(m -> m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class).invoke(null, playlist);
    }

    /** The manager's static method that matches. */
    private Method method(Predicate<Method> test) {
        return method(cls, m -> Modifier.isStatic(m.getModifiers()) && test.test(m));
    }

    /**
     * getDeclaredMethods has no set order, so each predicate must match exactly one method.
     * setAccessible allows calling non-public methods such as onHandleIntent.
     */
    private static Method method(Class<?> cls, Predicate<Method> test) {
        for (Method m : cls.getDeclaredMethods()) {
            if (test.test(m)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no such method in " + cls.getSimpleName());
    }

    private static Object[] prepend(Object first, Object[] rest) {
        Object[] all = new Object[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }
}
