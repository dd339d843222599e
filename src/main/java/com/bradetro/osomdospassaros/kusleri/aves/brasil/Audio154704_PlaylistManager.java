/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by
 * intents built with the static create* methods. Each step records a PlaylistStatus twice: in the
 * volatile status field, and in SharedPreferences, which other components poll through readStatus
 * and the is* helpers. Results go out as local broadcasts. The static lastPlaylist holds the most
 * recent playlist: EXPAND uses it as its base and SAVE writes it, so a load or setLastPlaylist
 * must come first. Cancel requests are caught in onStartCommand and set flags that the worker
 * checks after loading and expanding.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bradetro.osomdospassaros.kusleri.aves.brasil.Playlist.PlaylistExpander;
import com.bradetro.osomdospassaros.kusleri.aves.brasil.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154704_PlaylistManager extends IntentService {

    /**
     * Besides prefixing actions, this string without its trailing dot names the SharedPreferences
     * file that setStatus writes and readStatus reads.
     */
    private static final String ACTION_PREFIX = "com.sampledev.osomdospassaros.kusleri.aves.brasil.Audio154704.PlaylistManager.";
    /**
     * Actions that this service broadcasts to local receivers; each broadcast also carries
     * CATEGORY_DEFAULT.
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Preference key whose value is the name() of the last PlaylistStatus set.
     */
    private static final String STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.sampledev.osomdospassaros.kusleri.aves.brasil.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Request actions. onHandleIntent acts on the first three, and ACTION_CANCEL takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a LOAD intent lacks
     * EXTRA_MAX_AGE_MILLISECS; createLoadIntent always puts 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISEC = 1000L * 60 * 60 * 24; // 24 hours

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel intent and never reset here, so every later load or expand on this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; onDestroy reads it, and the error and not-loaded broadcasts
     * do too.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save; cancelling always acts on whichever loader is current.
     */
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistExpander expander;

    /**
     * Static, so it is shared across service instances in the process and survives this service
     * being destroyed.
     */
    private static Playlist lastPlaylist;

    public Audio154704_PlaylistManager() {
        super("Audio154704_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS))
                status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154704_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Each id must name a string-array resource. save only takes effect when filename is not the
     * empty string.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154704_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
        return intent;
    }

    /**
     * The playlist saved is lastPlaylist at the time the intent is handled, not when it is
     * created.
     */
    static Intent createSaveIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_SAVE, null, context, Audio154704_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    static Intent createCancelIntent(Context context) {
        return new Intent(ACTION_CANCEL, null, context, Audio154704_PlaylistManager.class);
    }

    /**
     * Null until a load or expand succeeds or setLastPlaylist is called.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Lets callers supply the base for a later EXPAND or SAVE without loading first.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this, and it is set before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel a save that is still in progress.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            // The loader is cancelled by writing its state field directly.
            if (playlistStore.isRunning() || playlistStore.isPending()) {
                playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the current status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so a missing filename goes
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent give 0 here, which turns off the age check.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISEC);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation takes priority over a loaded playlist. The expander checked may
                    // be left over from an earlier EXPAND on this instance.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Notify listeners that the playlist loaded
                        // successfully.
                        if (playlist != null) {
                            Intent intentLoaded = new Intent();
                            intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is updated before the broadcast, so receivers that call
                            // getLastPlaylist see the new playlist.
                            lastPlaylist = playlist;
                            intentLoaded.putExtra(EXTRA_FILENAME, filename);
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentLoaded);
                        }
                    } else {
                        // Notify listeners that the playlist did not load
                        // successfully.
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a concurrent setLastPlaylist cannot change the base
                // partway through.
                Playlist base = lastPlaylist;
                if (base != null) {
                    final String playlistId = base.id;
                    // getStringArray throws Resources.NotFoundException for an id that names no
                    // array, for example the default 0, and nothing here catches it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A filename of "" forces false. A null filename keeps the extra's value, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Returns before an expander is created, so the current status stays
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        // Build the expanded playlist from the base playlist
                        // and the resource arrays.
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while expand runs. The base's metadata is copied onto it below.
                            expander = new PlaylistExpander(base.id, base.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = base.author;
                                expander.version = base.version;
                                expander.summary = base.summary;

                                expander.language = base.language;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during expansion takes priority over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        // Notify listeners that the playlist was expanded
                        // successfully.
                        if (playlist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }
                        // The save runs in this same intent, so status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a base, the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If lastPlaylist is null or the filename is empty, savePlaylist sets ERROR_SAVING
                // and broadcasts the error.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach work already running on the worker. The cancel intent still goes to super and
        // later arrives at onHandleIntent, which ignores it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // When the service stops, onDestroy checks the loader and expander again.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and its age is within
     * the bound. For example, with a max of 86,400,000 ms, a timestamp 25 hours old gives an age
     * of 90,000,000 ms, which sets STALE and returns null. A timestamp in the future gives a
     * negative age, which is also STALE unless the max is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistStore = new PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before load, so the age is measured from when the request
                // started.
                long millisec = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageMilliseconds = millisec - playlistStore.timestamp;
                    if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // A failure overrides FRESH or STALE set above.
                if (playlistStore.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader that replaces playlistStore. While status is
     * SAVING, onDestroy leaves this loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistLoader(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intentSaved = new Intent();
                    intentSaved.setAction(ACTION_PLAYLIST_SAVED);
                    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSaved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentSaved);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is written first. commit() is synchronous, so readStatus sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current status field, so setStatus must be called before this. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
