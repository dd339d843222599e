/*
 * Runs playlist load, expand and save jobs as an IntentService, started by intents from the static
 * create*Intent helpers. Each job runs on the worker thread in onHandleIntent and records its
 * progress as a PlaylistStatus, both in a field and in private SharedPreferences, so static
 * helpers such as isLoading can read it from other components. Outcomes go out as
 * LocalBroadcastManager broadcasts. Loaded and expanded playlists pass through a static shared
 * holder that expand and save read, so they need a prior load or setSharedPlaylist. Cancel
 * requests are caught in onStartCommand on the main thread and reach the running job through
 * volatile fields.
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

public class Audio154709_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast helper below sends through it, so they only work after the
     * service is created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread and onDestroy reads it on the
     * main thread; setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand and read by the load and expand branches
     * between steps.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance: a later expand or save intent, or another
     * component, reads the playlist left by the last load or expand.
     */
    private static Playlist sharedPlaylist;
    /**
     * Holds whichever loader ran last (load or save), so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Sets the max age to 0, which makes loadPlaylist skip the staleness check; an intent without
     * that extra would fall back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154709_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The four ids name string-array resources that expand reads in parallel; save asks for a save
     * to filename once expansion succeeds.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154709_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
        return intent;
    }

    static Intent createSaveIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_SAVE, null, context, Audio154709_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    /**
     * The intent is acted on in onStartCommand before it is queued, so it can interrupt a job
     * already running.
     */
    static Intent createCancelIntent(Context context) {
        return new Intent(ACTION_CANCEL, null, context, Audio154709_PlaylistManager.class);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or is missing. On cancel the status
     * stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // Assigned to the field before loading so a cancel arriving mid-load can reach this
        // loader.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistStore.load(Audio154709_PlaylistManager.this, filename);
                // After a failure the next check is false, so the method returns null with
                // ERROR_LOADING.
                if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
                    // 90000000, above the limit, so the status becomes STALE and null is returned.
                    // A timestamp after now gives a negative age and is also treated as stale.
                    long age = now - playlistStore.timestamp;
                    if (maxAge > 0) {
                        if (age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = playlistStore.getPlaylist(Audio154709_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Audio154709_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio154709_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String status_str = preferences.getString("STATUS", status.name());
                status = PlaylistStatus.valueOf(status_str);
            }
        }
        return status;
    }

    /**
     * Commands and the broadcasts below share this prefix, which getActionPrefix exposes to
     * receivers.
     */
    private static final String ACTION_PREFIX = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154709.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154709.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Broadcast actions sent on the local broadcast manager; receivers read EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS from them.
     */
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static boolean isExpanding(ContextWrapper contextWrapper) {return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;}
    /**
     * EXPANDING counts as saving too, and also as loading below, so callers treat an expansion as
     * busy in both senses.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    public static String getActionPrefix() {return ACTION_PREFIX;}

    static void setSharedPlaylist(Playlist playlist) {sharedPlaylist = playlist;}
    static Playlist getSharedPlaylist() {return sharedPlaylist;}

    /**
     * Uses commit, which writes synchronously, so the new status is on disk before the next step
     * or broadcast runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancel occurred;
     * filename and id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled on destroy; any other loader still running or pending is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null ) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intent can be null here when IntentService is redelivered or restarted without one.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted first so isLoading reports true for the whole load, including the
            // empty-filename path below.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day (86400000 ms) when the extra is absent.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename == null) || "".equals(filename)) { //$NON-NLS-1$
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result has several causes; the status it left (STALE, NOT_FOUND,
            // ERROR_LOADING, or LOADING on cancel) tells them apart.
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Any of the three cancel signals sends the result down the cancelled path, even when
            // a playlist was loaded.
            if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (playlist == null) {
                    // notify player, that playlist was not loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // store loaded playlist
                    if (playlist != null) {
                        // notify player, that playlist was loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver can fetch it with
                        // getSharedPlaylist on arrival.
                        Audio154709_PlaylistManager.setSharedPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                return;
            }
            // Overrides whatever status loadPlaylist left, so receivers see CANCELLED_LOADING
            // rather than LOADING.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = getSharedPlaylist();
            // Expansion works on the playlist left by an earlier load or expand; with none, the
            // job ends at once with ERROR_EXPANDING.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename passes this test, and
            // savePlaylist then ends with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && //$NON-NLS-1$
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            Playlist expandedPlaylist = null;
            if (!cancelled && playlist != null) {
                Resources r = getResources();
                if (r != null) {
                    // Stored in the field before expanding so a cancel during expand can call
                    // expander.cancel.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descrResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        // Copies the source playlist's metadata onto the expander so the built
                        // playlist keeps it.
                        expander.baseName = playlist.baseName;
                        expander.description = playlist.description;
                        expander.userName = playlist.userName;
                        expander.dateCreated = playlist.dateCreated;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrived during expand wins over its result, even if a playlist was
            // built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets expandedPlaylist directly, and receivers get
                // expandedPlaylist through the shared holder.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                // notify player about expanded playlist
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the source playlist in the shared holder, so a later save intent
                    // writes the expanded one.
                    Audio154709_PlaylistManager.setSharedPlaylist(expandedPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving moves the status on through SAVING to SAVED or ERROR_SAVING, so EXPANDED
                // does not stay as the final status.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // savePlaylist validates the shared playlist and filename, so an empty holder ends as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getSharedPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        // A cancel intent reaches here after onStartCommand has already acted on it.
        if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // Checked before any file work; the error broadcast carries the filename only when it is
        // not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a loader and keeps it in the field, which onDestroy leaves alone
        // while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (final IOException e) {
                e.printStackTrace();
                // The broadcast carries ERROR_SAVING so receivers can tell a failed save from a
                // load or expand error.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread, so it takes effect while onHandleIntent is still busy with
            // an earlier intent on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                // Marks the loader cancelled by setting its state directly, and cancels any
                // expander, so the running job sees the request at its next check.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on to super, so it is queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }

}
