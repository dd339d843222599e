/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time, and reports each
 * outcome as a local broadcast. Callers build LOAD, EXPAND, SAVE and CANCEL intents with the
 * static create methods. Each job persists its progress through setStatus, so readStatus and the
 * is* helpers can check it from outside the service. The static currentPlaylist links the jobs:
 * LOAD fills it, and EXPAND and SAVE work on it, so a playlist must be loaded or set before those
 * run. CANCEL is handled on the main thread in onStartCommand, so it can stop a job that is
 * already running.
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

/**
 * Intent service that loads, expands and saves playlists in the background.
 */
public class Audio154712_PlaylistManager extends IntentService {

    /**
     * The common prefix of the playlist manager's action and broadcast names.
     *
     * @return The prefix, ending with a dot.
     */
    public static String getActionPrefix() {
        // Returns the same text as BASE, so every action and broadcast name below begins with it;
        // the extra names use EXTRA_BASE instead.
        return "com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154712.PlaylistManager.";
    }

    private static final String BASE = "com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154712.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154712.PlaylistManager";
    private static final String EXTRA_BASE = "com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.";
    /**
     * 24 * 60 * 60 * 1000; used as the load age limit only when a LOAD intent lacks the max-age
     * extra.
     */
    private static final long ONE_DAY_MILLISECS = 86400000;

    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Key under which setStatus stores the status name in the PREFERENCES_NAME preferences.
     */
    private static final String STATUS = "STATUS";

    private static final String LOAD = BASE + "action.LOAD";
    private static final String EXPAND = BASE + "action.EXPAND";
    private static final String SAVE = BASE + "action.SAVE";
    private static final String CANCEL = BASE + "action.CANCEL";

    private static final String PLAYLIST_LOADED = BASE + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED = BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = BASE + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = BASE + "broadcast.ERROR";

    static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Shared by the service and outside callers through the static getter and setter; it outlives
     * any one service instance.
     */
    private static Playlist currentPlaylist;

    public Audio154712_PlaylistManager() {
        super("Audio154712_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(
                LOAD,
                null,
                context,
                Audio154712_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load built here never
        // ends STALE.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Each id names a string array resource; the four arrays go to the expander in this order:
     * files, titles, descriptions, track types.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
        Intent intent = new Intent(EXPAND, null, context, Audio154712_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
        return intent;
    }

    static Intent createSaveIntent(Context context, String filename) {
        Intent intent = new Intent(SAVE, null, context, Audio154712_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    static Intent createCancelIntent(Context context) {
        return new Intent(CANCEL, null, context, Audio154712_PlaylistManager.class);
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service; an absent key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus saved = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                saved = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return saved;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * True while a LOAD or EXPAND job has set its status and not yet finished.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so CANCEL acts here to reach a running job. The volatile fields make these writes
        // visible to the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                // Once set, this flag is not cleared in this class. Every later LOAD or EXPAND
                // handled by the same instance therefore reports a cancel.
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
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding is true for the whole load; loadPlaylist then
                // moves it to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // An empty or missing filename ends the job at once with ERROR_LOADING and no file
                // access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // loadPlaylist returns null when cancelled and leaves the status at LOADING.
                    // This check turns that into CANCELLED_LOADING before the null case below can
                    // report it as not loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND, so
                        // receivers can tell why no playlist arrived.
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoaded);
                    } else if (loadedPlaylist != null) {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = loadedPlaylist;
                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist expandedPlaylist = null;
                // Read once so every later step uses the same playlist even if the static field
                // changes meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    playlistId = current.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        // A cancel seen before expanding skips both the expand and the save.
                        return;
                    } else if (current != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a CANCEL or onDestroy can call cancel on it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the playback place and modes from the current playlist,
                                // so the expanded playlist can keep them.
                                expander.currentTrack = current.currentTrack;
                                expander.repeatMode = current.repeatMode;
                                expander.shuffle = current.shuffle;
                                expander.trackPosition = current.trackPosition;
                                expandedPlaylist = expander.expand(files, titles, (descriptions), trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result: a cancel during expand wins even if a playlist
                    // was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, and is told
                        // before currentPlaylist changes.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after AudioService has the expanded playlist, and
                            // before receivers hear of it.
                            currentPlaylist = expandedPlaylist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        // Saving happens after the expanded broadcast, so status then moves from
                        // EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist: nothing to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist is; null or an empty filename ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is left alone here and the
        // save is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from when the job started, not from
                // when reading ended.
                long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Returns null without changing the status, so a cancel leaves it LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Example: with maxAge 86400000 and a file stamped two days before loadStart,
                // fileAge is 172800000, which exceeds maxAge, so the result is STALE and null. A
                // timestamp later than loadStart gives a negative age, which is also STALE.
                long fileAge = loadStart - loader.timestamp;
                if (maxAge > 0
                        && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent stores the playlist as
                    // current and broadcasts.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                // A missing file gives null with NOT_FOUND. onHandleIntent then sends
                // PLAYLIST_NOT_LOADED with that status, not an error broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so CANCEL and onDestroy now act on this saving loader
            // instead of any earlier loading one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Reached only if save returns without throwing; the saved broadcast follows
                    // the status change.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus value) {
        // Also kept in the field because broadcastError and the not-loaded broadcast read it to
        // fill EXTRA_STATUS.
        status = value;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, value.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers set the failure status before calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
