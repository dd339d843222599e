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
 * Handles loading, expanding and saving playlists in the background.
 * Running work can be cancelled with an ACTION_CANCEL intent.
 */
public class Audio154690_PlaylistManager extends IntentService {

    /**
     * Every action, broadcast and extra name and the preferences file name start with this prefix.
     * Changing it renames all of them, and a status stored under the old preferences name can no
     * longer be read.
     */
    private static final String PACKAGE_NAME = "com.example.osomdospassaros.kusleri.aves.brasil";

    // =================================================================
    //		Instance Variables
    // =================================================================

    /**
     * The class that loads and saves playlists.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The class that expands playlists.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The current status of the PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The broadcast manager that sends results to registered receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so other components can read and set it without a service instance, and it outlives
     * onDestroy. ACTION_EXPAND and ACTION_SAVE work on whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Nothing here clears
     * it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    // =================================================================
    //		Life Cycle
    // =================================================================

    /**
     * Instantiate, passing a name to the parent class constructor.
     */
    public Audio154690_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio154690_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path sends through this manager, so it must exist before the first intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a write in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while
     * other work is still running. The cancel intent is still passed to super and later reaches
     * onHandleIntent, where it matches no action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio154690_PlaylistManager.ACTION_CANCEL.equals(action)) {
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

    // =================================================================
    //		Constants
    // =================================================================

    // Intent actions
    /**
     * Loads the playlist file given in EXTRA_FILENAME and broadcasts
     * BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_ERROR.
     */
    private static final String ACTION_LOAD = PACKAGE_NAME
            + ".Audio154690.PlaylistManager.action.LOAD";

    /**
     * Expands the current playlist with the string array resources given in the intent extras,
     * broadcasts BROADCAST_PLAYLIST_EXPANDED and saves the result if
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    private static final String ACTION_EXPAND = PACKAGE_NAME
            + ".Audio154690.PlaylistManager.action.EXPAND";

    /**
     * Saves the current playlist to EXTRA_FILENAME and broadcasts BROADCAST_PLAYLIST_SAVED,
     * or BROADCAST_ERROR if saving fails.
     */
    private static final String ACTION_SAVE = PACKAGE_NAME
            + ".Audio154690.PlaylistManager.action.SAVE";

    /**
     * Cancels loading or expanding.
     */
    private static final String ACTION_CANCEL = PACKAGE_NAME
            + ".Audio154690.PlaylistManager.action.CANCEL";


    // Intent extras
    /**
     * The filename of a playlist to load or save.
     */
    private static final String EXTRA_FILENAME = PACKAGE_NAME
            + ".PlaylistManager.extra.FILENAME";

    /**
     * The resource ID of a list of files to expand a playlist into.
     */
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME
            + ".PlaylistManager.extra.FILES_RES_ID";

    /**
     * The resource ID of a list of titles to expand a playlist into.
     */
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME
            + ".PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The resource ID of a list of descriptions to expand a playlist into.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource ID of a list of track types to expand a playlist into.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A stored playlist older than this many milliseconds is treated as stale; 0 means no limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Whether to save the playlist to EXTRA_FILENAME after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // Broadcasts
    /**
     * Sent after loading a playlist, which becomes the current playlist.
     * <br>Includes EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME
            + ".Audio154690.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent when no playlist could be loaded.
     * <br>Includes EXTRA_STATUS and EXTRA_FILENAME
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME
            + ".Audio154690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent after expanding a playlist, which becomes the current playlist.
     * <br>Includes EXTRA_PLAYLIST_ID
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME
            + ".Audio154690.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent after saving the playlist file successfully.
     * <br>Includes EXTRA_FILENAME
     */
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME
            + ".Audio154690.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent if any fault occurs. EXTRA_STATUS is always set, EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID when known.
     */
    private static final String BROADCAST_ERROR = PACKAGE_NAME
            + ".Audio154690.PlaylistManager.broadcast.ERROR";


    // Broadcast extras
    private static final String EXTRA_STATUS = PACKAGE_NAME
            + ".PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME
            + ".PlaylistManager.extra.PLAYLIST_ID";


    // Misc constants
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * getStatus reads the status from this preferences file, so it must match the name setStatus
     * writes to.
     */
    private static final String SHARED_PREFERENCES = PACKAGE_NAME + ".Audio154690.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";


    // =================================================================
    //		Intent Builders
    // =================================================================

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154690_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in load. Without this extra, the 86400000 ms (24 hour) default
        // applies.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Never stale.
        return intent;
    }

    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154690_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
        return intent;
    }

    static Intent createSaveIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_SAVE, null, context, Audio154690_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    static Intent createCancelIntent(Context context) {
        return new Intent(ACTION_CANCEL, null, context, Audio154690_PlaylistManager.class);
    }

    /**
     * Supplies the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This prefix is shared by the action and broadcast names, for example ACTION_LOAD is the
     * prefix plus "action.LOAD". The extras use ".PlaylistManager.extra." instead, so this prefix
     * does not match them.
     */
    public static String getPrefix() {
        return PACKAGE_NAME + ".Audio154690.PlaylistManager.";
    }


    // =================================================================
    //		Intent callbacks
    // =================================================================

    /**
     * Handles each queued intent on the service's worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before any work starts, so isLoadingOrExpanding is true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);

                // Extract intent parameters.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // Rejected before a loader is created. The error broadcast carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load playlist.
                Playlist playlist = load(filename, maxAgeMillisecs);
                // Checked after load returns, so a cancel wins even if a playlist was read; that
                // playlist is then dropped.
                if (cancelled 
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // Send "Not Loaded" broadcast.
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the failure: NOT_FOUND, STALE or ERROR_LOADING. It is
                    // still LOADING if the loader reported cancellation.
                    doneIntent.putExtra(EXTRA_STATUS, status.name());
                    doneIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(doneIntent);
                } else {
                    // Send "Loaded" broadcast.
                    if (playlist != null) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a successful load.
                        currentPlaylist = playlist;
                        doneIntent.putExtra(EXTRA_FILENAME, filename);
                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(doneIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Set state.
                setStatus(PlaylistStatus.EXPANDING);

                // Operate on the current playlist.
                Playlist oldPlaylist = currentPlaylist;
                // Expanding needs a playlist from an earlier load or setCurrentPlaylist.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured now so every error broadcast below can name the playlist.
                final String playlistId = oldPlaylist.id;
                Playlist newPlaylist = null;    // Returned.

                // Extract intent params.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty filename.
                boolean saveAfterExpanding;
                // A null filename is not caught here, so saving may still be requested;
                // savePlaylist then rejects it with ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding =
                            intent.getBooleanExtra(
                                    Audio154690_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Expand the current playlist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    // Get localised resources.
                    Resources resources = getResources();
                    if (resources != null) {

                        // Expand the playlist.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {

                            // Extract values from resources.
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descResId);
                            final String[] types = resources.getStringArray(typesResId);
                            // Carry the playback settings over, so the expanded playlist keeps the
                            // old mode, position, order and options.
                            expander.mode = oldPlaylist.mode;
                            expander.position = oldPlaylist.position;
                            expander.order = oldPlaylist.order;
                            expander.options = oldPlaylist.options;

                            newPlaylist = expander.expand(filenames, titles, descriptions, types).build();
                        }
                    }
                }

                // Respond to result of expanding the playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,  playlistId);
                } else if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called with the expanded playlist, while currentPlaylist
                    // still refers to the old one.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // Notify the application.
                    if (newPlaylist != null) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(doneIntent);
                    }

                    // Save the Playlist after construction, if this option was requested.
                    if (saveAfterExpanding) {
                        // Saving runs after the expanded broadcast and sends its own result. On
                        // failure the status moves from EXPANDED to ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Operate on the current playlist.
                Playlist playlist = currentPlaylist;
                // A null current playlist or a missing filename ends in ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    // =================================================================
    //		Async worker methods
    // =================================================================

    /**
     * Loads a stored playlist.
     * 
     * @param filename The playlist file to read.
     * @param maxAgeMilliseconds The maximum age of the stored playlist, or 0 for no limit.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist load(String filename, long maxAgeMilliseconds) {
        Playlist newPlaylist = null;
        final long now;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The age is measured from before the read. For example, with a limit of 86400000
                // ms, a file stamped 90000000 ms before this moment is STALE.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()
                        || loader.hasFailed()) {
                    // Nothing loaded.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long howOld = now - loader.timestamp;
                    // A timestamp later than now also counts as stale. A limit of 0 accepts any
                    // age.
                    if (maxAgeMilliseconds > 0 && (howOld < 0 || howOld > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must stay before the
                // general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on cancel, loader failure, stale, missing or unreadable file; the status tells
        // these apart.
        return newPlaylist;
    }

    /**
     * Save the playlist as an internal file.
     * 
     * @param playlist The {@link Playlist} to save.
     * @param filename The playlist filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            error = true;
        } else {
            // Set the progress information.
            setStatus(PlaylistStatus.SAVING);
        }

        // Send results.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // This replaces the loader from any earlier load. onDestroy leaves it running because
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            // Write the playlist.
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Send results.
                Intent doneIntent = new Intent();
                doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                doneIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(doneIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The in-memory status feeds EXTRA_STATUS in broadcasts, so callers set it before
     * broadcasting. commit writes synchronously, so getStatus sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persist status so it can be queried from other components.
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(STATUS_PREF, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if nothing was stored. The stored value is an enum constant name, so
     * renaming a PlaylistStatus constant makes valueOf throw on an old value.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF, PlaylistStatus.UNKNOWN
                        .name()));
            }
        }
        return status;
    }

    /**
     * These checks reflect the last persisted status, not whether the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * EXTRA_STATUS is taken from the current status, so set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent doneIntent = new Intent();
        doneIntent.setAction(BROADCAST_ERROR);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            doneIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(doneIntent);
    }
}
