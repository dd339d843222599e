/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from four string-array resources, and SAVE writes a playlist
 * back to a file. CANCEL is handled on the main thread in onStartCommand, so it can flag and
 * interrupt the loader or expander while a job is running. All jobs share the static
 * loadedPlaylist: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it, so they need
 * a prior successful LOAD or setPlaylist. Each outcome is reported as a local broadcast, and every
 * status change is also written to SharedPreferences so other components can poll it through
 * getStatus and its helpers.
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
 * Callers build requests with the static create*Intent factories and listen for the broadcast
 * actions declared below.
 */
public class Audio154706_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance; getPlaylist and setPlaylist expose
     * it to the rest of the package.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Set by CANCEL and never reset in this class, so any job this instance handles afterwards is
     * treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy cancel
     * them on the main thread; loader is used for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio154706_PlaylistManager() {
        super("Audio154706_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so it is ready before the first onHandleIntent call sends a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish; otherwise a pending
        // or running load is cancelled by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the current job.
            if ((action != null) && action.equals(CANCEL)) {
                cancelled = true;

                // interrupt current operation
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service even if other start requests are
                // still queued.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued for the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);

                // Do not load stale playlists
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename produces an error broadcast without a FILENAME extra.
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, but leaves
                // the status unchanged on a cancel.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                //noinspection AndroidLintDoubleThread
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    // Checked after loading returns, so a cancel that arrives during the load
                    // discards even a playlist that loaded successfully.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {

                    // broadcast

                    if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, because receivers get only the id and read
                        // the playlist itself through getPlaylist().
                        loadedPlaylist = playlist;
                        loaded.putExtra(FILENAME, filename);
                        loaded.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    }

                } else {

                    // broadcast

                    Intent notLoaded = new Intent();
                    notLoaded.setAction(PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is NOT_FOUND, STALE or ERROR_LOADING, the last also when
                    // the loader failed without throwing.
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoaded);
                }

            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a setPlaylist call from another thread cannot swap the playlist
                // partway through the expansion.
                final Playlist playlist = loadedPlaylist;

                if (playlist != null) {

                    Playlist expandedPlaylist = null;
                    Resources resources = null;

                    // Expand playlist

                    boolean saveAfterExpanding = false;
                    // A missing extra defaults to 0, which is not a valid resource id, so callers
                    // must supply all four ids for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                    }

                    if ((playlist != null) && (resources != null)) {
                        // Assigned to the field before expanding, so CANCEL can reach it; the
                        // metadata copied below carries the source playlist's fields into the
                        // result.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.createdOn = playlist.createdOn;
                            expander.author = playlist.author;
                            expander.version = playlist.version;
                            expandedPlaylist =
                                    expander.expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                            .build();
                        }
                    }
                    //noinspection AndroidLintDoubleThread
                    if ((expander != null) && expander.isCancelled()) {
                        // A cancel that arrives during expand() throws away whatever expand()
                        // produced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // broadcast

                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist means a later SAVE writes the expanded
                            // version.
                            loadedPlaylist = expandedPlaylist;
                            expanded.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so receivers may still see SAVING
                            // or ERROR_SAVING in the stored status afterwards.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist was loaded, so the broadcast carries neither a filename nor a
                    // playlist id.
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(FILENAME);

                // Uses whatever the static field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist on success, or null after setting a status that explains why; a cancel
     * returns null and leaves the status as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before load() runs, so onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // The clock is read before loading, so the time spent loading does not count
                // towards the playlist's age.
                final long timeInMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // A cancel leaves the status as is; the caller checks loader.isCancelled()
                // itself.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or error
                    return null;
                }

                // Example: with a maximum age of 86400000 and a timestamp 90000000 ms ago,
                // ageMillis is 90000000 and the playlist is STALE; a timestamp in the future gives
                // a negative age and is also STALE.
                final long ageMillis = timeInMilliSecs - loader.timestamp;
                if (maxAgeMillis > 0) {
                    if ((ageMillis < 0) || (ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told only about fresh loads, never about stale ones.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // Caught before IOException, since FileNotFoundException is a subclass of it, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Requires a playlist and a non-empty filename; otherwise an error is broadcast and
        // nothing is written.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because the EXPAND path arrives here with status EXPANDED; SAVING also keeps
        // onDestroy from cancelling the new loader.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a later CANCEL marks this saving loader as cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent saved = new Intent();
            saved.setAction(PLAYLIST_SAVED);
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra(FILENAME, filename);
            broadcastManager.sendBroadcast(saved);

            return;
        } catch (IOException e) {
            e.printStackTrace();
            // fall through
        }
        // Reached only when save() threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit() writes synchronously, so a getStatus call made right after this returns sees
        // the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {

        // broadcast

        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field at this point tells receivers which step failed or was cancelled.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private final static String ACTION_PREFIX = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154706.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.";

    public final static String LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String CANCEL = ACTION_PREFIX + "action.CANCEL";

    public final static String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public final static String STATUS = "STATUS";
    /**
     * The preferences file name is ACTION_PREFIX without its trailing dot.
     */
    public static final String PREFS_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public final static String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no job has stored a status yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        // Expanding counts as loading, so callers wait for either step to finish.
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        // Expanding counts as busy saving too, since an EXPAND request may save its result.
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD request for startService; the playlist is not checked for age.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        Intent playlistIntent = new Intent(Audio154706_PlaylistManager.LOAD, null,
                context, Audio154706_PlaylistManager.class);
        playlistIntent.putExtra(Audio154706_PlaylistManager.FILENAME, playlistFilename);
        playlistIntent.putExtra(Audio154706_PlaylistManager.MAX_AGE_MILLISECS, 0L); // 0 = never stale;

        return playlistIntent;
    }

    /**
     * playlistFilename is the file the expanded playlist is saved to when save is true.
     */
    static Intent createExpandIntent(Context context, String playlistFilename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
        Intent playlistIntent = new Intent(Audio154706_PlaylistManager.EXPAND, null, context, Audio154706_PlaylistManager.class);
        playlistIntent.putExtra(Audio154706_PlaylistManager.FILENAME, playlistFilename);
        playlistIntent.putExtra(Audio154706_PlaylistManager.FILES_RES_ID, filesResId);
        playlistIntent.putExtra(Audio154706_PlaylistManager.TITLES_RES_ID, titlesResId);
        playlistIntent.putExtra(Audio154706_PlaylistManager.DESCRIPTIONS_RES_ID, descriptionsResId);
        playlistIntent.putExtra(Audio154706_PlaylistManager.TRACK_TYPES_RES_ID, trackTypesResId);
        playlistIntent.putExtra(Audio154706_PlaylistManager.SAVE_AFTER_EXPANDING, save);
        return playlistIntent;
    }

    static Intent createSaveIntent(Context context, String playlistFilename) {
        Intent playlistIntent = new Intent(Audio154706_PlaylistManager.SAVE, null, context, Audio154706_PlaylistManager.class);
        playlistIntent.putExtra(Audio154706_PlaylistManager.FILENAME, playlistFilename);
        return playlistIntent;
    }

    /**
     * Delivered through onStartCommand, which cancels the running job and stops the service.
     */
    static Intent createCancelIntent(Context context) {
        return new Intent(Audio154706_PlaylistManager.CANCEL, null, context, Audio154706_PlaylistManager.class);
    }
}
