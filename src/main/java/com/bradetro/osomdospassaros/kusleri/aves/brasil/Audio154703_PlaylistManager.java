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
 *
 * The PlaylistManager service is responsible for loading, expanding and saving playlists.
 *
 */
public class Audio154703_PlaylistManager extends IntentService
{
    // Prefix of the extras sent and read by this service
    private static final String EXTRA_PREFIX = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.";

    // Name of the preferences that hold the last status
    private static final String PREFS_NAME = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154703.PlaylistManager";

    // The current playlist, kept statically so other components can read it without loading it again
    private static Playlist currentPlaylist = null;

    /**
     * Read and written from both the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent), hence volatile. Holds the value setStatus last wrote to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader  = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set in onStartCommand and never reset here, so after a CANCEL every later load or expand on
     * this service instance reports cancellation.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;


    // Loads the playlist stored in filename. Returns null if the loader was cancelled or failed,
    // if the file could not be read, or if it is older than maxAgeMillis (when that is positive).
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist newPlaylist = null;

        // Stored in the field so onStartCommand and onDestroy can mark this load as cancelled
        // while it runs.
        if ( (loader = new Playlist.PlaylistLoader()) == null )
            return null;

        try
        {
            // Taken before open, so the age is measured from just before the file is read.
            long now = System.currentTimeMillis();

            loader.load(this, filename);
            if ( loader.hasFailed() )
                setStatus( PlaylistStatus.ERROR_LOADING );

            // stop if the loader was cancelled or failed
            if ( loader.isCancelled() || loader.hasFailed() )
                return null;

            // With maxAgeMillis 86400000 (24 h) and loadedAt 25 h ago, diff is 90000000 and the
            // playlist is STALE. A negative diff means loadedAt is in the future, which is also
            // treated as stale.
            long diff = ( now - loader.timestamp );
            // a maxAgeMillis <= 0 disables the staleness check
            if ( maxAgeMillis > 0 && ( diff < 0 || diff > maxAgeMillis ) )
            {
                setStatus( PlaylistStatus.STALE );
                return null;
            }

            // Reached only after the cancel and staleness checks. On those paths null is returned
            // and AudioService is not told.
            newPlaylist = loader.getPlaylist(this);

            setStatus( PlaylistStatus.FRESH );

            // hand the loaded playlist to AudioService
            AudioService.onPlaylistLoaded(newPlaylist);
        }
        catch (FileNotFoundException e)
        {
            // This must come before the IOException catch because FileNotFoundException is a
            // subclass of it.
            setStatus( PlaylistStatus.NOT_FOUND );
            newPlaylist = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
            newPlaylist = null;
        }

        return newPlaylist;
    }


    // Retrieves status (if available)
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // fetch any data stored on key
        SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        // setStatus always stores status.name(), so values written there round-trip through
        // valueOf.
        if ( prefs != null && prefs.contains("STATUS") )
            status = PlaylistStatus.valueOf(
                    prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() )
            );

        return status;
    }


    /**
     * Every action and broadcast name is this prefix plus "action.*" or "broadcast.*". Receivers
     * must match the full string.
     */
    public static String getActionPrefix() {
        return "com.example.osomdospassaros.kusleri.aves.brasil.Audio154703.PlaylistManager.";
    }


    // Sets the playlist shared statically with other components
    static void setCurrentPlaylist(Playlist current) {
        Audio154703_PlaylistManager.currentPlaylist = current;
    }


    // Saves the current playlist to filename
    private void savePlaylist(Playlist current, String filename)
    {
        // When there is no playlist or no filename, nothing is written. Only ERROR_SAVING and an
        // error broadcast result.
        if ( current ==  null || filename == null || "".equals(filename) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError(filename, null);
        }
        else
        {
            setStatus( PlaylistStatus.SAVING );

            // wrap the playlist in a loader that writes it out
            loader = new Playlist.PlaylistLoader(current);
            if ( loader == null )
                return;

            try
            {
                // The loader field now holds the saving loader. onDestroy leaves it running while
                // status is SAVING.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError(filename, null);
            }
        }
    }


    // Stores status in the shared preferences, so other components can read it
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first so broadcastError, which reads this.status, carries the new value
        // even if preferences are unavailable.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if ( prefsEd != null )
            {
                prefsEd.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus in another component sees this status
                // once setStatus returns.
                prefsEd.commit();
            }
        }
    }

    // utility to broadcast an error, together with the last status for the playlist
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // add the last status, which is useful to the receiving entity
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if ( filename != null ) // send only if provided
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        if ( playlistId != null )
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    // Returns the playlist shared statically with other components
    static Playlist getCurrentPlaylist() {
        return Audio154703_PlaylistManager.currentPlaylist;
    }


    //-- CONVENIENCE TESTERS --//
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    //-- SERVICE-SPECIFIC METHODS --//
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(
                getActionPrefix() + "action.LOAD",
                                   null, context, Audio154703_PlaylistManager.class
        );

        result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // a max age of 0 disables the staleness check, so the file is always loaded
        result.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

        return result;
    }

    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
        Intent result = new Intent(getActionPrefix() + "action.EXPAND", null, context, Audio154703_PlaylistManager.class);
        result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        result.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesResId);
        result.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesResId);
        result.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsResId);
        result.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesResId);
        result.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", save);
        return result;
    }

    static Intent createSaveIntent(Context context, String filename) {
        Intent result = new Intent(getActionPrefix() + "action.SAVE", null, context, Audio154703_PlaylistManager.class);
        result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        return result;
    }

    static Intent createCancelIntent(Context context) {
        return new Intent(getActionPrefix() + "action.CANCEL", null, context, Audio154703_PlaylistManager.class);
    }



    /**
     * Creates the IntentService.
     */
    public Audio154703_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio154703_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // lets managers communicate with the outside world
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // cancel a loader that is still busy, unless a save is in progress
        if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Unlike the loader, the expander is cancelled even while a save is in progress.
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
            expander.cancel();

        super.onDestroy();
    }


    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     *
     * @param intent the intent that started the service
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Without the extra the max age is 86400000 ms (24 h). createLoadIntent always sends
            // 0, which disables the check.
            if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) )
                handleActionLoad( intent.getStringExtra(EXTRA_PREFIX + "FILENAME"),
                                  intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                                                      86400000L )
                );
            else if ( ( getActionPrefix() + "action.EXPAND" ).equals(action) )
                handleActionExpand( intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0),
                                    intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0),
                                    intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0),
                                    intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0),
                                    intent.getStringExtra(EXTRA_PREFIX + "FILENAME"),
                                    intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false)
                );
            else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) )
                handleActionSave( intent.getStringExtra(EXTRA_PREFIX + "FILENAME") );
            else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
                ; // cancellation is handled in onStartCommand
        }
    }


    /**
     * Handles a load action in the provided background thread with the provided parameters.
     */
    private void handleActionLoad(String filename, long maxAgeMillis)
    {
        // LOADING is written first so readStatus reports it during the load. An empty filename
        // overwrites it at once.
        setStatus( PlaylistStatus.LOADING );

        if ( filename == null || "".equals(filename) )
        {
            setStatus( PlaylistStatus.ERROR_LOADING );
            broadcastError(filename, null);
        }
        else
        {
            Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

            // IMPORTANT: since loading could take time, we should check for a cancellation
            // before broadcasting a PLAYLIST_LOADED event
            if ( cancelled ||
                    ( loader != null && loader.isCancelled() ) ||
                    ( expander != null && expander.isCancelled() ) )
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if ( newPlaylist != null )
            {
                // final broadcast: LOADED_PLAYLIST and inform subscribers that it is safe to start
                // using it
                if ( newPlaylist != null )
                {
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // keep track of what was loaded so other components can access it
                    Audio154703_PlaylistManager.currentPlaylist = newPlaylist;

                    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(intent);
                }
            }
            else
            {
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // This is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist. It is
                // ERROR_LOADING too when the loader failed without throwing.
                intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }


    /**
     * Expands the current playlist with track data from resource arrays: file names, titles,
     * descriptions and track types. The other metadata is copied from the current playlist.
     * When saveToDisk is set and filename is not empty, the expanded playlist is saved afterwards.
     */
    private void handleActionExpand(int filesResId, int titlesResId, int descriptionsResId,
                                    int trackTypesResId, String filename, boolean saveToDisk)
    {
        setStatus( PlaylistStatus.EXPANDING );

        // The static field is read once, so the whole expansion works on a single playlist even if
        // setCurrentPlaylist runs meanwhile.
        final Playlist current = Audio154703_PlaylistManager.currentPlaylist;
        if ( current == null )
        {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError(null, null);
            return;
        }
        // The id is taken up front so cancel and error broadcasts name the playlist being
        // expanded.
        String id = current.id;

        Playlist newPlaylist = null;

        if ( cancelled )
        {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError(null, current.id);
            return;
        }
        else if ( current != null )
        {
            Resources resources = getResources();
            if ( resources != null )
            {
                if ( ( expander = new Playlist.PlaylistExpander(id, current.source) ) != null )
                {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // copy other data from the current playlist to the expander
                    expander.prefix = current.prefix;
                    expander.name = current.name;
                    expander.kind = current.kind;
                    expander.extra = current.extra;

                    // A null result from build leads to ERROR_EXPANDING below.
                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        // stop if the expander was cancelled in the meantime
        if ( ( expander != null && expander.isCancelled() ) )
        {
            // This is checked after build, so a cancel that arrives during expansion discards
            // newPlaylist.
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError(null, id);
        }
        else if ( newPlaylist != null )
        {
            setStatus(PlaylistStatus.EXPANDED);

            // hand the expanded playlist to AudioService
            AudioService.onPlaylistExpanded(newPlaylist);

            if ( newPlaylist != null )
            {
                // we have successfully expanded the playlist old >> current;
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                // keep track of the expanded playlist so other components can access it
                currentPlaylist = newPlaylist;

                // currentPlaylist already points to the expanded playlist when this broadcast goes
                // out.
                intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
                broadcastManager.sendBroadcast(intent);
            }

            // The save runs after the EXPANDED broadcast and moves status on to SAVED or
            // ERROR_SAVING. A null filename passes this test and savePlaylist then reports
            // ERROR_SAVING.
            if ( saveToDisk && !"".equals(filename) )
                savePlaylist(newPlaylist, filename);
        }
        else
        {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError(null, id);
        }
    }


    /**
     * Handles a save action in the provided background thread with the provided parameters.
     *
     * @param filename the file to save the current playlist to
     */
    private void handleActionSave(String filename)
    {
        // savePlaylist sets SAVING again or replaces it with ERROR_SAVING.
        setStatus( PlaylistStatus.SAVING );
        savePlaylist(Audio154703_PlaylistManager.currentPlaylist, filename);
    }


    // Sets a flag indicating that we should cancel any pending background actions
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here on the main thread because onHandleIntent takes intents one at a
        // time. Queued there, it would only run after the current work finished.
        if ( intent != null && ( getActionPrefix() + "action.CANCEL" ).equals( intent.getAction() ) )
        {
            cancelled = true;

            if ( loader != null )
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if ( expander != null )
                expander.cancel();

            // stop the service right away
            stopSelf();
        }

        // super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand( intent, flags, startId );
    }
}
