/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome as a local broadcast. Callers build intents with the static build helpers,
 * and onHandleIntent dispatches on the action. Each step records progress through setStatus, which
 * updates the volatile field and persists the value in SharedPreferences, so readStatus and the
 * is-helpers can query it from any context. The static currentPlaylist is replaced by a successful
 * load or expand and is the input to expand and save, so a load must succeed first. Cancel is
 * intercepted in onStartCommand on the main thread, where it flags the running loader or expander
 * instead of waiting in the queue.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154701_PlaylistManager extends IntentService {
    /**
     * Prefix for the preferences file name and the extra keys; actions and broadcasts use
     * getPrefix instead.
     */
    private static final String PACKAGE_NAME = "com.example.osomdospassaros.kusleri.aves.brasil.";

    /**
     * Name of the preferences file holding the persisted status; setStatus writes it and
     * readStatus reads it, so both must use this name.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + "Audio154701.PlaylistManager";

    /**
     * Calling a static method during static initialization is fine here because getPrefix reads no
     * static fields, so LOAD resolves to getPrefix() followed by "action.LOAD".
     */
    private static final String ACTION_PREFIX = getPrefix();
    private static final String EXTRA_PREFIX = PACKAGE_NAME + "PlaylistManager.";

    private static final String LOAD = ACTION_PREFIX  + "action.LOAD";
    private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE = ACTION_PREFIX  + "action.SAVE";
    private static final String CANCEL = ACTION_PREFIX  + "action.CANCEL";

    /**
     * Read only by EXPAND, and ignored there when the filename extra is the empty string.
     */
    static final String SAVE_AFTER_EXPANDING_EXTRA =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered with the same manager in this process get them.
     */
    static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    /**
     * Sent when loadPlaylist returns null without cancellation; its status extra is then
     * NOT_FOUND, STALE or ERROR_LOADING.
     */
    static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Stores PlaylistStatus.name(), which readStatus turns back into the enum with valueOf.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * Static, so it outlives a single service instance while the process lives; set by successful
     * LOAD and EXPAND and through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by CANCEL; once set, later LOAD and EXPAND handled by this instance report
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, used for the status extra in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio154701_PlaylistManager() {
        super("Audio154701_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
     * onHandleIntent applies only to LOAD intents built without this extra.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audio154701_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * The four ids name parallel string-array resources that EXPAND hands to the expander in this
     * order: files, titles, descriptions, track types.
     */
    static Intent buildExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
        Intent intent = new Intent(EXPAND, null, context, Audio154701_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(FILES_RES_ID_EXTRA, filesResId);
        intent.putExtra(TITLES_RES_ID_EXTRA, titlesResId);
        intent.putExtra(DESCRIPTIONS_RES_ID_EXTRA, descriptionsResId);
        intent.putExtra(TRACK_TYPES_RES_ID_EXTRA, trackTypesResId);
        intent.putExtra(SAVE_AFTER_EXPANDING_EXTRA, save);
        return intent;
    }

    static Intent buildSaveIntent(Context context, String filename) {
        Intent intent = new Intent(SAVE, null, context, Audio154701_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        return intent;
    }

    /**
     * Carries no extras; it takes effect in onStartCommand, not in onHandleIntent.
     */
    static Intent buildCancelIntent(Context context) {
        return new Intent(CANCEL, null, context, Audio154701_PlaylistManager.class);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
     * In the cancelled case the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is captured before the load, so the age is measured from when loading
                // began. Example: timestamp 1000, now 5000 and max 3000 give an age of 4000, which
                // is over 3000, so the status becomes STALE. A negative age, from a timestamp
                // later than now, is also treated as stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                long ageMillisecs = now - loader.timestamp;
                if (maxAgeMillisecs > 0 &&
                        (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Only this fresh path notifies AudioService; onHandleIntent then publishes the
                // result as currentPlaylist.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                Audio154701_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Used during static initialization to build ACTION_PREFIX, so every action and broadcast
     * string depends on its result.
     */
    public static String getPrefix() {
        return "com.example.osomdospassaros.kusleri.aves.brasil.Audio154701." +
                "PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. The error
     * broadcast then leaves out the filename when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The playlist is wrapped in a loader stored in the shared field, so a CANCEL arriving
        // during the save can still mark that loader cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            // SAVED is persisted before the broadcast, so receivers that call readStatus see the
            // final state.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(FILENAME_EXTRA, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException x) {
            x.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first and then commit() writes synchronously, so readStatus called right
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status name so receivers can tell which phase failed; the filename and
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These read the persisted status rather than a field, so they work from any ContextWrapper
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, which lets
        // that save finish; a live expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the status unchanged.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        // LOADING is persisted first, so isLoadingOrExpanding reports true while the file is read.
        if (LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(FILENAME_EXTRA);
            long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation is checked before the null result, so a cancelled load reports
            // CANCELLED_LOADING through the error broadcast instead of NOT_LOADED. The check also
            // looks at an expander left by an earlier EXPAND in this instance.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                Intent notLoadIntent = new Intent();
                notLoadIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                notLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadIntent.putExtra(STATUS_EXTRA, status.name());
                notLoadIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(notLoadIntent);
            } else {
                Intent loadBroadcastIntent = new Intent();
                loadBroadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist is assigned before the broadcast, so receivers calling
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;

                loadBroadcastIntent.putExtra(FILENAME_EXTRA, filename);
                loadBroadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                broadcastManager.sendBroadcast(loadBroadcastIntent);
            }
        } else if (EXPAND.equals(action)) {
            // Expansion works on the playlist from an earlier successful load or expand; with
            // none, it fails with ERROR_EXPANDING and no filename or id.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist loadedPlaylist = currentPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            String playlistId = loadedPlaylist.id;

            // Missing ids default to 0. getStringArray throws Resources.NotFoundException for 0,
            // so callers must supply all four ids.
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descrsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // An empty filename turns saving off. A null filename does not, and savePlaylist then
            // rejects it with ERROR_SAVING after the expansion succeeds.
            boolean saveAfterExpanding = "".equals(filename) ? false :
                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(
                            loadedPlaylist.id,
                            loadedPlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descrs = res.getStringArray(descrsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Id and name go through the constructor; the remaining metadata is copied
                        // here so the expanded playlist keeps the loaded playlist's description,
                        // subtitle, category and language.
                        expander.description = loadedPlaylist.description;
                        expander.subtitle = loadedPlaylist.subtitle;
                        expander.category = loadedPlaylist.category;
                        expander.language = loadedPlaylist.language;

                        playlist = expander.expand(files, titles, descrs, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives during expansion wins even when a playlist was built, so the
            // result is dropped with CANCELLED_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                // The order is: status EXPANDED, AudioService notified, currentPlaylist replaced
                // and broadcast, then the optional save, which moves the status on to SAVING and
                // then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; when no playlist has been loaded, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(FILENAME_EXTRA);

            savePlaylist(playlist, filename);
        } else if (CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a job
        // already running on the worker thread. stopSelf leads to onDestroy, and super still
        // enqueues the CANCEL intent, which onHandleIntent ignores.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
