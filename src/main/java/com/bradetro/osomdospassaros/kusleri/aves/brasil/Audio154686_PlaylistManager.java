/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result as a local broadcast. Static builders create the intent for each action, and
 * onHandleIntent dispatches on the action string. Progress is kept as a PlaylistStatus, both in a
 * volatile field and in private SharedPreferences under "STATUS", which the static readStatus and
 * is… helpers read from other components. The working playlist is the static currentPlaylist:
 * loading and expanding replace it, and expanding and saving read it. Cancel is handled in
 * onStartCommand on the main thread, where it sets flags that the worker checks between steps.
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

public class Audio154686_PlaylistManager
extends IntentService 
{    
    // Constants
    private static final String 	  	ACTION_LOAD     = getActionPrefix () + "action.LOAD";
    private static final String 	  IE_FILENAME     = 
                        								  "com.sampleapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int. It is only the fallback when a load
     * intent has no IE_MAXAGE extra; buildLoadIntent always supplies one.
     */
    private static final int   	     MAX_PLAYLIST_AGE = 24 * 3600 * 1000;  // 1 day
    private static final String 	  IE_MAXAGE       = 
    												  "com.sampleapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String    ACTION_EXPAND    = getActionPrefix () + "action.EXPAND";
    private static final String    IE_RES_FILES      = 
																	  "com.sampleapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID";
    private static final String    IE_RES_TITLES     = 
    	  	                                          "com.sampleapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID";
    private static final String    IE_RES_DESCRIPTIONS = 
    	  	                                            "com.sampleapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String    IE_RES_TRACKTYPES = 
    	  	                                            "com.sampleapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String    IE_SAVE_PLAYLIST = 
    	  	                                            "com.sampleapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String    ACTION_SAVE      = getActionPrefix () + "action.SAVE";
    
    private static final String    ACTION_CANCEL    = getActionPrefix () + "action.CANCEL";
    
    private static final String    B_PLAYLIST_LOADED = getActionPrefix () + "broadcast.PLAYLIST_LOADED";
    private static final String    B_PLAYLIST_SAVED   = getActionPrefix () + "broadcast.PLAYLIST_SAVED";
    private static final String    B_PLAYLIST_EXPANDED = getActionPrefix () + "broadcast.PLAYLIST_EXPANDED";
    private static final String    B_PLAYLIST_NOTLOADED = getActionPrefix () + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String    B_ERROR     = getActionPrefix () + "broadcast.ERROR";
    
    private static final String    IE_STATUS   = 
    	  	                                               "com.sampleapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS";
    
    private static final String    IE_PLAYLIST_ID     = 
                                                  "com.sampleapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID";
    
    // Fields
    private static Playlist                           currentPlaylist = null;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistExpander        expander;
    private volatile PlaylistStatus                   status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader          loader;
    private        LocalBroadcastManager              broadcastManager;
    /**
     * Set only by a cancel intent, and nothing shown clears it, so every later load or expand
     * handled by this same instance takes the cancelled path.
     */
    private volatile boolean                          cancelled;
    
    // Constructor
    public Audio154686_PlaylistManager() 
    {
        // The name passed here names the worker thread.
        super ("Audio154686_PlaylistManager");
    }
    
    // ---------------------------------------------
    //
    // Builders
    //
    // ---------------------------------------------
    
    static Intent 
    buildLoadIntent  (final Context       context, 
                      final String fileName) {
        Intent loadIntent = new Intent (
        		ACTION_LOAD, null, context, 
        		Audio154686_PlaylistManager.class
        		);
        loadIntent.putExtra (IE_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist accept a playlist of any age.
        loadIntent.putExtra (IE_MAXAGE, 0L );
        return loadIntent;
    }

    /**
     * The four ids name parallel string arrays in resources. save asks for the expanded playlist
     * to be written to fileName afterwards.
     */
    static Intent buildExpandIntent(Context context, String fileName, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154686_PlaylistManager.class);
        intent.putExtra(IE_FILENAME, fileName);
        intent.putExtra(IE_RES_FILES, filesResId);
        intent.putExtra(IE_RES_TITLES, titlesResId);
        intent.putExtra(IE_RES_DESCRIPTIONS, descriptionsResId);
        intent.putExtra(IE_RES_TRACKTYPES, trackTypesResId);
        intent.putExtra(IE_SAVE_PLAYLIST, save);
        return intent;
    }

    static Intent buildSaveIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_SAVE, null, context, Audio154686_PlaylistManager.class);
        intent.putExtra(IE_FILENAME, fileName);
        return intent;
    }

    static Intent buildCancelIntent(Context context) {
        // This intent does its work in onStartCommand before it reaches the queue.
        return new Intent(ACTION_CANCEL, null, context, Audio154686_PlaylistManager.class);
    }
    
    @Override
    public void onCreate () {
        super.onCreate ();
        // Every broadcast helper uses this manager, so it has to exist before the first
        // onHandleIntent, which the service lifecycle guarantees.
        this.broadcastManager = LocalBroadcastManager.getInstance (this);
    }
    
    @Override
    public void onDestroy() {
        // The loader field also holds the save loader created in savePlaylist, so a loader is not
        // marked cancelled while the status is SAVING.
        if (this.status != PlaylistStatus.SAVING &&  
        	this.loader != null &&
            (this.loader.isRunning() || this.loader.isPending())) 
        {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } 
        if (this.expander != null && 
           (this.expander.isRunning() || this.expander.isPending()) 
        ) { this.expander.cancel(); }
        super.onDestroy ();
    }
    
    @Override
    protected void onHandleIntent (Intent intent) 
    {
        if (intent != null) 
        {
            final String intentAction = intent.getAction();
            
            if (ACTION_LOAD.equals (intentAction)) 
            {
                this.setStatus (PlaylistStatus.LOADING);
                
                final String fileName =
                    intent.getStringExtra (IE_FILENAME);
                
                // Missing extra means a one-day limit; see loadPlaylist for how the age is
                // checked.
                final long maxAge = intent.getLongExtra (
                    IE_MAXAGE,
                    MAX_PLAYLIST_AGE
                );
                
                // A null or empty file name never reaches the loader and ends as ERROR_LOADING.
                if ( fileName != null && 
                  !("".equals (fileName))) 
                {
                    final Playlist loadedPlaylist = this.loadPlaylist (fileName, maxAge);
                    
                    // A result is broadcast only if nothing was cancelled. When the load returned
                    // null, broadcastNotLoaded sends whatever status loadPlaylist left, such as
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    if ((!this.cancelled) && (this.loader == null ||  (!this.loader.isCancelled())) && 
                        (this.expander == null || (!this.expander.isCancelled()))) 
                    {
                        if (loadedPlaylist != null) 
                        {
                            this.broadcastloadedPlaylist (loadedPlaylist, fileName);
                        } 
                        else 
                        {
                            this.broadcastNotLoaded (fileName);
                        }
                    } 
                    else 
                    {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError (fileName, null);
                    }
                } 
                else 
                {
                    this.setStatus (PlaylistStatus.ERROR_LOADING);
                    this.broadcastError (fileName, null);
                }
            } 
            else if (ACTION_EXPAND.equals (intentAction)) 
            {
                this.setStatus (PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist, because broadcasts and
                // setCurrentPlaylist can replace the static field.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) 
                {
                    this.setStatus (PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError (null, null);
                    return;
                }
                final String playlistId = oldPlaylist.id;
                
                // Each id falls back to 0, which is not a valid resource, so callers must supply
                // real array ids for getStringArray to succeed.
                final int resIdFiles = intent.getIntExtra (
                    IE_RES_FILES,        0);
                
                final int resIdTitles = intent.getIntExtra (
                    IE_RES_TITLES,       0);
                
                final int resIdDescriptions = intent.getIntExtra (
                    IE_RES_DESCRIPTIONS, 0);
                
                final int resIdTrackTypes = intent.getIntExtra (
                    IE_RES_TRACKTYPES,   0
                );
                
                final String fileName = intent.getStringExtra (IE_FILENAME);
                
                boolean playlistSaved = false;
                
                // Only an empty name switches saving off. A null name passes this check and is
                // then rejected by savePlaylist as ERROR_SAVING.
                if (!"".equals (fileName)) 
                { 
                	playlistSaved = intent.getBooleanExtra (IE_SAVE_PLAYLIST, false); 
                }
                Playlist expandedPlaylist = null;
                
                if (this.cancelled) 
                {
                    this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError (null, oldPlaylist.id);
                    return;
                } 
                else if (oldPlaylist != null) 
                {
                    final Resources resources = this.getResources();
                    
                    if (resources != null) 
                    {
                        this.expander = new Playlist.PlaylistExpander (
                        	oldPlaylist.id, 
                        	oldPlaylist.name
                        );
                        
                        if (this.expander != null) 
                        {
                            final String[] files =
                                resources.getStringArray   ( resIdFiles        );
                            
                            final String[] titles =
                                resources.getStringArray  ( resIdTitles       );
                            
                            final String[] descriptions =
                                resources.getStringArray ( resIdDescriptions );
                            
                            final String[] trackTypes = 
                            	resources.getStringArray   ( resIdTrackTypes  );
                            
                            // The current index, repeat mode, shuffle mode and position are copied
                            // so the expanded playlist keeps the old one's playback state.
                            this.expander.currentIndex = oldPlaylist.currentIndex;
                            this.expander.repeatMode   = oldPlaylist.repeatMode;
                            this.expander.shuffleMode  = oldPlaylist.shuffleMode;
                            this.expander.position     = oldPlaylist.position;
                            expandedPlaylist = this.expander.expand (  files,
                            										titles, descriptions, trackTypes
                            							).build();
                        }
                    }
                }
                
                // Cancellation is checked again after expansion, because onStartCommand can cancel
                // the expander while expand runs.
                if (this.expander != null && this.expander.isCancelled()) 
                {
                    this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError (null, playlistId);
                } 
                else if (expandedPlaylist != null) 
                {   
                	setStatus (PlaylistStatus.EXPANDED);
                	
                	// Receives the expanded playlist, the same one broadcast below.
                	AudioService.onPlaylistExpanded (expandedPlaylist);
                	
                    // This also replaces currentPlaylist before broadcasting, and the save
                    // afterwards writes that same expanded playlist.
                    this.broadcastExpandedPlayList (expandedPlaylist);                    
                    if (playlistSaved) 
                    { 
                    	this.savePlaylist (expandedPlaylist, fileName); 
                    }
                } 
                else 
                {                    
                	setStatus (PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError (null, playlistId);
                }
            } 
            else if (ACTION_SAVE.equals (intentAction)) 
            {
                // Saves the shared playlist. savePlaylist turns a null playlist or a missing file
                // name into ERROR_SAVING.
                this.setStatus (PlaylistStatus.SAVING);
                this.savePlaylist (
                    currentPlaylist, 
                    intent.getStringExtra (IE_FILENAME)
                );
                
            } 
            else if (ACTION_CANCEL.equals (intentAction)) 
            {} // handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId) {
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals (action)) 
            {
                // Runs on the main thread, so it takes effect even while the worker is busy with
                // another intent. The cancel intent is still queued by super and then does nothing
                // in onHandleIntent.
                this.cancelled            = true;
                if (this.loader != null)this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
                if (this.expander != null) this.expander.cancel();
                
                this.stopSelf();
            }
        }
        return super.onStartCommand (intent, flags, startId);
    }
    
    // ---------------------------------------------
    //
    // Utils
    //
    // ---------------------------------------------
    
    private Playlist
    loadPlaylist (final String name, final long maxAge) {
       
        Playlist playlist = null;        
        PlaylistStatus 	status   = null;
        // A new loader is made for each load and stored in the field so that cancel and onDestroy
        // can reach it.
        this.loader = new Playlist.PlaylistLoader();
        
        boolean loadingError = false;
        
        if (this.loader != null) {
        	
            try {    
                // The clock is read before loading, and age is measured as now minus the loader's
                // timestamp. Example: a timestamp 1000 ms earlier gives an age of 1000, which
                // passes a limit of 86,400,000. A negative age, meaning a timestamp in the future,
                // counts as stale unless maxAge is 0 or less.
                final long currentTimeMillis = 
                		System.currentTimeMillis(); 
                this.loader.load (this, name);
                
                // A cancelled load is not an error, so the status stays LOADING and null is
                // returned.
                if ((this.loader.isCancelled()) ||  (this.loader.hasFailed())) { 
                	// cancelled or failed: nothing loaded
                	loadingError = this.loader.hasFailed();
                } else {       
                    final long playlistAge = 
                    		currentTimeMillis - this.loader.timestamp; 
                    if (maxAge <= 0 || ( 
                    		playlistAge >= 0 && 
                    		playlistAge <= maxAge)) 
                        {
                        
                        playlist = loader.getPlaylist (this);
                        
                        setStatus (PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded (playlist);
                    } 
                    else 
                    {                       
                    	setStatus (PlaylistStatus.STALE);
                    }                    
                }
            } 
            catch (final FileNotFoundException e) 
            {
            	// FileNotFoundException must be caught before its superclass IOException. It ends
            	// as NOT_FOUND, not ERROR_LOADING.
            	setStatus (PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                loadingError = true;
            }
        } 
        if (loadingError) 
        {
            status = PlaylistStatus.ERROR_LOADING;
            setStatus (status);
        }
        return playlist;
    }
    
	static
	PlaylistStatus
	readStatus (final ContextWrapper context) {
        
        // Returns UNKNOWN until a status has been stored. A stored name that doesn't match an enum
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;        
        final SharedPreferences preferences;
        // The preferences file name must match the one setStatus writes to.
        preferences = context.getSharedPreferences (
            "com.sampleapps.osomdospassaros.kusleri.aves.brasil.Audio154686.PlaylistManager", 
            Context.MODE_PRIVATE 
        );     
        
        if (preferences != null && preferences.contains ("STATUS") )
        {
            status = PlaylistStatus.valueOf (
                preferences.getString (
                    "STATUS", 
                    PlaylistStatus.UNKNOWN.name()
                )
            );
        } return status;
    }
	
	public    static
	String
	getActionPrefix()
	{
		return 
		"com.sampleapps" +
		".osomdospassaros" +
		".kusleri.aves.brasil" +
		".Audio" +
		"154686" +
		".PlaylistManager" +
		".";
	}
	
	static 
	Playlist 
	getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static
	boolean
	isExpanding
	(final ContextWrapper context)
	{
		// Like the helpers below, this reads the persisted status rather than the instance field,
		// so it works from any component without a service reference.
		return 
		readStatus (context)==PlaylistStatus.EXPANDING;
	}
	
	static
	boolean
	isLoadingOrExpanding
	(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus (context);
		return status == PlaylistStatus.LOADING  ||
		status == PlaylistStatus.EXPANDING;
	}
	
	static
	void
	setCurrentPlaylist (final Playlist playlist) 
	{
		// Lets other components replace the shared playlist that expand and save work on.
		currentPlaylist = playlist;
	}
	
	static
	boolean
	isSavingOrExpanding
	(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus (context);
		return status == PlaylistStatus.SAVING  ||
		status == PlaylistStatus.EXPANDING;
	}
	
    private void
    savePlaylist (final Playlist    plistToSave, final String filename) 
    {
        boolean playlistSaved = false;
        
        if ((plistToSave != null) && (filename != null && !("".equals (filename)))) 
        {                
            setStatus (PlaylistStatus.SAVING);
            
            // Replaces the load loader with one that wraps the playlist to save. onDestroy relies
            // on the SAVING status to leave this loader alone.
            this.loader = new Playlist.PlaylistLoader (plistToSave);
            
            if (this.loader != null) 
            {    
                try {
                    this.loader.save (this, filename);
                    playlistSaved = true;
                    
                } 
                catch (final IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
        if (playlistSaved) 
        {            
        	setStatus (PlaylistStatus.SAVED);
            // The success broadcast carries the file name that was written.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction (B_PLAYLIST_SAVED);
            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra (IE_FILENAME, filename);
            this.broadcastManager.sendBroadcast (broadcastIntent);        
        } 
        else 
        {	        
	        setStatus (PlaylistStatus.ERROR_SAVING);
            this.broadcastError  (filename, null);
        }
    }
    
    private void
    setStatus  (final PlaylistStatus newStatus) 
    {        
        // The field is set first because the broadcast helpers read status.name() from it.
        // commit() writes synchronously, so readStatus in other components sees the new value at
        // once.
        this.status = newStatus;   
        final SharedPreferences preferences;
        preferences = this.getSharedPreferences (
            "com.sampleapps.osomdospassaros.kusleri.aves.brasil.Audio154686.PlaylistManager", 
            Context.MODE_PRIVATE 
        );
        
        if (preferences != null) 
        {
            final SharedPreferences.Editor prefsEditor = preferences.edit();
            
            if (prefsEditor != null) 
            {
                prefsEditor.putString ("STATUS", this.status.name());
                prefsEditor.commit();
            }
        }        
    }
        
    private void
    broadcastError (final String filename, final String playlistId) 
    {
    	final Intent broadcastIntent = 
    			            	new Intent();
    	
    	broadcastIntent.setAction
    					( B_ERROR   );
    	
    	broadcastIntent
    				.addCategory
    					(Intent.CATEGORY_DEFAULT);
    	
    	// Receivers learn the cause from the status at the moment of sending, such as
    	// CANCELLED_LOADING, ERROR_EXPANDING or ERROR_SAVING.
    	broadcastIntent
    				.putExtra
    					(IE_STATUS, this.status.name());
    	
    	if (filename != null) 
        { 
    		broadcastIntent
    						.putExtra			(
    				IE_FILENAME, 	     			
    				filename        				
    					); 
    	}
    	
        if (playlistId != null) 
        {
        	broadcastIntent
        						.putExtra
        				(
        					IE_PLAYLIST_ID, playlistId
        				);
        }
        
        this.broadcastManager
	    	.sendBroadcast (broadcastIntent);
    }
    
	private void
    broadcastExpandedPlayList 
    (final Playlist expandedPlaylist) 
    {
    	Intent broadcastIntent = null;
        
		if (expandedPlaylist != null) 
        {
            broadcastIntent = new Intent();            
            broadcastIntent.setAction (B_PLAYLIST_EXPANDED);
			broadcastIntent
            					.addCategory     (Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist
            // get the expanded playlist.
            currentPlaylist = expandedPlaylist;

        	broadcastIntent.putExtra (
    			IE_PLAYLIST_ID, 
    			  expandedPlaylist.id
    		);
        	
        	this.broadcastManager
	    		.sendBroadcast (broadcastIntent);
        }
    }

	private void
    broadcastNotLoaded 
    (final String filename) {
    	
    	final Intent broadcastIntent = new Intent();        
    	broadcastIntent
	    	.setAction (B_PLAYLIST_NOTLOADED);
    	broadcastIntent
	    	.addCategory (Intent.CATEGORY_DEFAULT);
    	// status here is whatever loadPlaylist left, which tells receivers why nothing was loaded.
    	broadcastIntent
	    	.putExtra  (IE_STATUS, status.name());
    	broadcastIntent
	    	.putExtra (IE_FILENAME, filename);
    	this.broadcastManager
	    	.sendBroadcast (broadcastIntent);
    }
    
	
	private void
    broadcastloadedPlaylist 
    (final Playlist loadedPlaylist, 
    final String 	filename) 
    {
            final Intent broadcastIntent = new Intent();        
	        broadcastIntent
            				.setAction (B_PLAYLIST_LOADED );
	        broadcastIntent
            				.addCategory     (Intent.CATEGORY_DEFAULT);
	        // currentPlaylist is replaced before sending, so getCurrentPlaylist already returns
	        // the loaded playlist when receivers run.
	        currentPlaylist = loadedPlaylist;
	        broadcastIntent
            						.putExtra
            							(
                                               IE_FILENAME, 			
                                               filename       		  );
	        broadcastIntent
	    					.putExtra
	    						(
	                                         IE_PLAYLIST_ID,
	                                         loadedPlaylist.id 
	                                           													);
	        this.broadcastManager
	    			.sendBroadcast (broadcastIntent);   
    }
} // class
