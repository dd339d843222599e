/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a saved playlist,
 * expanding the current one with tracks from string-array resources, and saving it. Each outcome
 * is reported to in-app receivers through local broadcasts. The static create*Intent factories
 * build the action intents, and onHandleIntent dispatches each action to loadPlaylist, the
 * expander or savePlaylist. Each step records its status in a volatile field and in shared
 * preferences, so readStatus and the is* helpers can query progress from any context. The loaded
 * or expanded playlist is held in a static field, and a CANCEL intent is caught in onStartCommand
 * on the main thread so it can stop work already running.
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
 * the worker class. accepts various actions through its onHandleIntent method.
 * reports various events through local broadcasts.
 * @see PlaylistStatus
 * @see Playlist
 */
public class Audio158744_PlaylistManager extends IntentService {

	/**
	 * Loader for the latest load or save; a new one is created per operation, and it is volatile
	 * because onStartCommand and onDestroy change its state from the main thread while the worker
	 * uses it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Expander of the latest EXPAND action; the main thread cancels it through this field.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by a CANCEL intent and not reset afterwards, so it stays true for the rest of this
	 * service instance; stopSelf ends that instance.
	 */
	private volatile boolean cancelled;
	// the current playlist:
	private static Playlist currentPlaylist;
	// playlist processing status:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio158744_PlaylistManager() {
		super( "Audio158744_PlaylistManager" );
	}


	/**
	 * creates an intent for loading a playlist:
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		// MAX_AGE is put as 0, and loadPlaylist checks age only when maxAge > 0, so loads started
		// from this intent never count as stale; the 24-hour default in onHandleIntent applies
		// only when the extra is absent.
		Intent loadIntent = new Intent( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager.action.LOAD", null, context, Audio158744_PlaylistManager.class );
		loadIntent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename );
		loadIntent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return loadIntent;
	}

	/**
	 * The four resource IDs name string arrays that are read side by side during expansion; save
	 * is ignored when filename is the empty string.
	 */
	static Intent createExpandIntent( Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save ) {
		Intent intent = new Intent( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager.action.EXPAND", null, context, Audio158744_PlaylistManager.class );
		intent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID", filesResId );
		intent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID", titlesResId );
		intent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId );
		intent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId );
		intent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", save );
		return intent;
	}

	/**
	 * Saves whatever playlist is current when the intent is handled, not the one current when it
	 * was created.
	 */
	static Intent createSaveIntent( Context context, String filename ) {
		Intent intent = new Intent( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager.action.SAVE", null, context, Audio158744_PlaylistManager.class );
		intent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename );
		return intent;
	}

	/**
	 * Handled in onStartCommand before queueing, so it can stop a job that is already running.
	 */
	static Intent createCancelIntent( Context context ) {
		return new Intent( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager.action.CANCEL", null, context, Audio158744_PlaylistManager.class );
	}
	
	
	/**
	 * loads a playlist from the given file
	 * @param filename filename of the saved playlist
	 * @param maxAge maximum allowed age (in milliseconds) of the file; if the file is older than this, discard it
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist( String filename, long maxAge ) {
		// A fresh loader per call lets a CANCEL from onStartCommand reach the loader doing this
		// load.
		storage = new Playlist.PlaylistLoader();
		if ( storage == null ) return null;
		Playlist playlist = null;
		try {
			// load the playlist from the file: 
			long currentTimeMillis = System.currentTimeMillis();
			storage.load( this, filename );
			if ( storage.hasFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
			// A cancelled load returns null without setting a status, so the status
			// stays as the caller set it.
			if ( storage.isCancelled() || storage.hasFailed() ) return null;
			// Example: now 10,000 and timestamp 4,000 give an age of 6,000 ms; with maxAge 5,000
			// the file is STALE, and a negative age from a future timestamp is STALE too.
			long fileAge = currentTimeMillis - storage.timestamp;
			if ( maxAge > 0 ) {
				// check for file expiration:
				if ( fileAge < 0 || fileAge > maxAge ) {
					setStatus( PlaylistStatus.STALE );
					return null;
				}
			}
			// reconstruct the playlist:
			playlist = storage.getPlaylist( this );
			// FRESH is stored before AudioService is told, so status readers see the load as
			// finished by then.
			setStatus( PlaylistStatus.FRESH );
			// the playlist was loaded, notify the audio service:
			AudioService.onPlaylistLoaded( playlist );
		} catch ( FileNotFoundException e ) {
			// A missing file is reported as NOT_FOUND rather than as a load error.
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch ( IOException e ) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return playlist;
	}
	
	
	/** reads the state from the shared prefs: */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same prefs file and key as setStatus; valueOf throws IllegalArgumentException
		// if the stored text is not a constant name.
		SharedPreferences sp = context.getSharedPreferences( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager", MODE_PRIVATE );
		if ( sp != null && sp.contains( "STATUS" ) ) {
			status = PlaylistStatus.valueOf( sp.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}
	

	/** prefix of the action and broadcast names */
	public static String getPrefix() { return "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager."; }
	
	
	/** updates the static reference to the current playlist */
	static void setCurrentPlaylist( Playlist playlist ) { currentPlaylist = playlist; }
	

	/** saves the playlist to the given file, broadcasts the result */
	private void savePlaylist( Playlist playlist, String filename ) {
		// A null playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast, and no PLAYLIST_SAVED is sent.
		if ( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		setStatus( PlaylistStatus.SAVING );
		// The loader is built around the playlist to write it, and onDestroy reads this field to
		// decide what to cancel.
		storage = new Playlist.PlaylistLoader( playlist );
		if ( storage == null ) return;		
		try {
			storage.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			Intent intent = new Intent();
			intent.setAction( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename );
			broadcaster.sendBroadcast( intent );
		} catch ( IOException e ) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
	

	/** stores the status in the shared prefs */
	private void setStatus( PlaylistStatus status ) {
		// The field feeds broadcasts, while commit writes the prefs synchronously, so readStatus
		// sees the new value once this returns.
		this.status = status;
		SharedPreferences sp = getSharedPreferences( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager", MODE_PRIVATE );
		if ( sp != null ){
			SharedPreferences.Editor editor = sp.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}
	

	/** optional params: broadcastedFilename, broadcastedPlaylistId */
	private void broadcastError( String broadcastedFilename, String broadcastedPlaylistId ) {
		// Carries the status field as it stands, so callers call setStatus before this.
		Intent intent = new Intent();
		intent.setAction( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS", status.name() );
		if ( broadcastedFilename != null ) {
			intent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", broadcastedFilename );
		}
		if ( broadcastedPlaylistId != null ) {
			intent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", broadcastedPlaylistId );
		}
		broadcaster.sendBroadcast( intent );
	}

	
	/** the static reference to the current playlist */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	/** status helpers */
	static boolean isExpanding( ContextWrapper context ) { return readStatus( context ) == PlaylistStatus.EXPANDING; }
	/**
	 * Both helpers read the persisted status, so they work from any component without a reference
	 * to the service.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context ) { PlaylistStatus status = readStatus( context ); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
	static boolean isSavingOrExpanding( ContextWrapper context ) { PlaylistStatus status = readStatus( context ); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }


	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast in onHandleIntent uses it.
		broadcaster = LocalBroadcastManager.getInstance( this );
	}


	/**
	 * The loader is marked cancelled only when the status is not SAVING, so a save in progress is
	 * not flagged as cancelled.
	 */
	@Override
	public void onDestroy() {
		// make sure we stop processing:
		if ( status != PlaylistStatus.SAVING ) if ( storage != null ) if ( storage.isPending() || storage.isRunning() ) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The expander is cancelled only while it is still pending or running.
		if ( expander != null ) if ( expander.isPending() || expander.isRunning() ) expander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent( Intent intent ) {
		// A null intent is ignored.
		if ( intent == null ) return;
		final String action = intent.getAction();
		// load playlist from file:
		if ( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager.action.LOAD".equals( action ) ) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// true at once.
			setStatus( PlaylistStatus.LOADING );
			final String filename = intent.getStringExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME" );
			// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
			long maxAge = intent.getLongExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000 );
			if ( filename == null || "".equals( filename ) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			// load the playlist:
			Playlist playlist = this.loadPlaylist( filename, maxAge );
			// Checked after loading: the service flag, a cancelled loader, or a cancelled expander
			// left from an earlier EXPAND in this instance each end the load as CANCELLED_LOADING.
			if ( this.cancelled || storage != null && storage.isCancelled() || this.expander != null && this.expander.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
			if ( playlist != null ) {
				if ( playlist != null ) {
					// The playlist is stored in the static field before the broadcast, so
					// receivers can read it through getCurrentPlaylist.
					Intent newIntent = new Intent();
					newIntent.setAction( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager.broadcast.PLAYLIST_LOADED" );
					newIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// remember the playlist:
					currentPlaylist = playlist;
					newIntent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename );
					newIntent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
					broadcaster.sendBroadcast( newIntent );
				}
			} else {
				// Sent for every non-cancelled load that yields no playlist.
				Intent newIntent = new Intent();
				newIntent.setAction( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
				newIntent.addCategory( Intent.CATEGORY_DEFAULT );
				// The status tells receivers why the load failed: STALE, NOT_FOUND, ERROR_LOADING,
				// the last also after a failed loader.
				newIntent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS", status.name() );
				newIntent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename );
				broadcaster.sendBroadcast( newIntent );
			}
		}
		// expand current playlist:
		else if ( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager.action.EXPAND".equals( action ) ) {
			// EXPANDING is stored first, so isExpanding is true even if the playlist turns out to
			// be missing.
			setStatus( PlaylistStatus.EXPANDING );
			Playlist playlist = currentPlaylist;
			if ( playlist == null ) {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			// Kept apart because playlist is reassigned or set to null below, and the cancel and
			// error broadcasts still need the original ID.
			final String currentPlaylistId = playlist.id;
			// get the resources (string array resIDs):
			final int filesResId = intent.getIntExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID", 0 );
			final int titlesResId = intent.getIntExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID", 0 );
			final int descsResId = intent.getIntExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
			final int typesResId = intent.getIntExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
			final String filename = intent.getStringExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME" );
			// An empty filename turns saving off; a null filename leaves save as the extra says,
			// and savePlaylist then fails with ERROR_SAVING.
			final boolean save = ( !"".equals( filename ) && intent.getBooleanExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );
			Resources res = null;
			// expand the playlist:
			if ( this.cancelled ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlist.id );
				playlist = null;
				return;
			}
			else if ( playlist != null ) {
				res = this.getResources();
				if ( res != null ) {
					// create an expander for the current playlist:
					this.expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
					if ( this.expander != null ) {
						// read the string arrays with the tracks to add to the playlist:
						String[] filenames = res.getStringArray( filesResId );
						String[] titles = res.getStringArray( titlesResId );
						String[] descriptions = res.getStringArray( descsResId );
						String[] types = res.getStringArray( typesResId );
						// copy the values of the current playlist to the expander:
						this.expander.config = playlist.config;
						this.expander.properties = playlist.properties;
						this.expander.metadata = playlist.metadata;
						this.expander.attributes = playlist.attributes;
						// add additional files to the playlist:
						playlist = this.expander.expand( filenames, titles, descriptions, types ).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			}
			// check for cancellation:
			if ( this.expander != null && this.expander.isCancelled() ) {
				// abort: 
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, currentPlaylistId );
				return;
			}
			// send result to clients:
			if ( playlist != null ) {
				// EXPANDED is stored before AudioService is told and before the broadcast.
				setStatus( PlaylistStatus.EXPANDED );
				// notify the audio service about the expanded playlist: 
				AudioService.onPlaylistExpanded( playlist );
				if ( playlist != null ) {
					Intent newIntent = new Intent();
					newIntent.setAction( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
					newIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The expanded playlist replaces the static current playlist before receivers
					// get the broadcast.
					currentPlaylist = playlist;
					newIntent.putExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
					broadcaster.sendBroadcast( newIntent );
				}
				// save the expanded playlist:
				if ( save ) {
					// Saving moves the stored status on to SAVING, then to SAVED or ERROR_SAVING,
					// so EXPANDED does not remain the final status.
					savePlaylist( playlist, filename );
				}
			} else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, currentPlaylistId );
			}
		}
		// save current playlist:
		else if ( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager.action.SAVE".equals( action ) ) {
			// SAVING is stored before the playlist and filename are checked; savePlaylist sets it
			// again or replaces it with ERROR_SAVING.
			setStatus( PlaylistStatus.SAVING );
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME" );
			savePlaylist( playlist, filename );
		}
		// stop playlist processing:
		else if ( "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager.action.CANCEL".equals( action ) ) {
			// UNUSED: cancellation is handled in onStartCommand()
		}
	}
	
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// cancel the worker operation:
		if ( intent != null && "com.exampleauthor.osomdospassaros.kusleri.aves.brasil.Audio158744.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
			// mark as cancelled:
			this.cancelled = true;
			// tell the sub-processors to stop processing:
			if ( storage != null ) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( expander != null ) expander.cancel();
			// stop processing (onHandleIntent):
			stopSelf();
		}
		// super queues the intent, so a CANCEL still reaches onHandleIntent later, where its
		// branch does nothing.
		return super.onStartCommand( intent, flags, startId );
	}


}
