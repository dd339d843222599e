/*
 * An IntentService that loads, expands, saves and cancels playlists on its worker thread, driven
 * by intents from the static create*Intent factories, and reports each outcome as a local
 * broadcast. Every stage writes its PlaylistStatus to a volatile field and to private
 * SharedPreferences, so other components can poll it through readStatus and the isLoading,
 * isExpanding and isSaving helpers. The loaded or expanded playlist sits in a static field shared
 * across the process, and expand and save both read it, so a load (or setCurrentPlaylist) must
 * come first. Cancel runs in onStartCommand on the main thread and flags the service and its
 * loader or expander, so the worker-thread handler stops at its next check.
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

public class Audio154700_PlaylistManager extends IntentService {

	/**
	 * Prefix of every action and broadcast name; receivers must match the full composed strings,
	 * such as ACTION_PREFIX + "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return "com.demomaker.osomdospassaros.kusleri.aves.brasil.Audio154700.PlaylistManager.";
	}

	/**
	 * Preferences file holding the persisted status under the key "STATUS", shared by setStatus
	 * and readStatus.
	 */
	private static final String PREFS_NAME = "com.demomaker.osomdospassaros.kusleri.aves.brasil.Audio154700.PlaylistManager";

	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String EXTRA_PREFIX = "com.demomaker.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds the latest status passed to setStatus; broadcastError and the NOT_LOADED broadcast
	 * read it to report the cause set just before them, and onDestroy reads it from the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader for the current load or save; the main-thread cancel paths set its state to CANCELLED
	 * while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander builder;
	
	/**
	 * Static, so it outlives each service instance, which IntentService destroys once its queue
	 * drains; expand and save depend on it being set by an earlier load or expand.
	 */
	private static Playlist currentPlaylist;	

	/**
	 * Set only by the cancel action and never cleared, so for the rest of this instance's life
	 * each load reports CANCELLED_LOADING and each expand stops before expanding.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audio154700_PlaylistManager() {
        super("Audio154700_PlaylistManager");
    }
       
	/**
	 * Max age 0 turns off the staleness check, since loadPlaylist applies it only when
	 * maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent i = new Intent(ACTION_LOAD, null, context, Audio154700_PlaylistManager.class); 
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
		
	}

	/**
	 * The four ids name string arrays handed to the expander as parallel arrays; save is dropped
	 * for an empty filename, while a null filename still reaches savePlaylist, which reports
	 * ERROR_SAVING.
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154700_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
		return intent;
	}

	static Intent createSaveIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_SAVE, null, context, Audio154700_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	static Intent createCancelIntent(Context context) {
		// Handled in onStartCommand, so it takes effect while earlier intents are still running
		// rather than after them.
		return new Intent(ACTION_CANCEL, null, context, Audio154700_PlaylistManager.class);
	}
	
	/**
	 * Returns null when cancelled, on a loader error, when stale or when the file is missing. Only
	 * the cancelled path leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		this.store = new Playlist.PlaylistLoader();
		if (store == null) {
			return null;
		}
		
		Playlist result = null;
		
		try {
			// Taken before load, so time spent reading the file doesn't count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			
			store.load(this, filename);
			if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (store.isCancelled() || store.hasFailed()) return null;
			long age = now - store.timestamp;
			
			// With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is 90000000,
			// which exceeds the limit, so the result is STALE; a negative age, from a timestamp
			// later than now, is also treated as stale.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			result = store.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService hears of the playlist before the LOADED broadcast and before
			// onHandleIntent makes it the current playlist.
			AudioService.onPlaylistLoaded(result);
		}
		catch (FileNotFoundException exc) {
			// This handler sits ahead of the IOException one, its superclass, so a missing file
			// yields NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException exc) {
			exc.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
				
		return result;
		
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name is turned back into the enum
	 * with valueOf, which throws IllegalArgumentException for a name the enum lacks.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
        	if (settings.contains("STATUS")) {
        		String val = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        		status = PlaylistStatus.valueOf(val);
        	}
        }

		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Rejects the request before any status change to SAVING, so the error broadcast carries
		// ERROR_SAVING and whatever filename was given.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;			
		}
		// While the status is SAVING, onDestroy leaves the loader alone, so a save under way is
		// not flagged as cancelled.
		setStatus(PlaylistStatus.SAVING);

		// The loader is rebuilt around the playlist to be written, replacing any loader left from
		// a load.
		this.store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}
		
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			savedIntent.putExtra(Audio154700_PlaylistManager.EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(savedIntent);
		} 
		catch (IOException exc) {
			exc.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Uses commit rather than apply, so the new value is written before this returns and
	 * readStatus sees it at once; every status change costs a synchronous disk write.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
        	
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) { 
        
		        ed.putString("STATUS", status.name());
		        ed.commit();
            }
        }
	}
	
	/**
	 * Sends the current status as the reason; a null filename or playlistId leaves that extra out,
	 * so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
        intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
	        intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Counts EXPANDING as loading, and isSaving counts it as saving too, since an expand can
		// end with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override 
	public void onCreate() {
	
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	  
		// onHandleIntent handles intents one at a time, so a cancel queued there would run only
		// after the work it should stop; flagging here reaches the running loader and expander
		// directly.
		if (intent != null) {
			String action = intent.getAction(); 
			if (ACTION_CANCEL.equals(action)) {
		    
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (builder != null) {
					builder.cancel();
				}
				
				stopSelf();
 		   }
	   }
	   // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
	   return super.onStartCommand(intent,flags,startId);
	}
	
	@Override
	public void onDestroy() {
		
		// A save is left to finish; only a pending or running load is flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())) {
				// work in progress
				// asynchronous request to cancel the loading
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				// work in progress
				// asynchronous request to cancel the expanding
				builder.cancel();
			}
		}

		super.onDestroy();
	}
	
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
        // Each branch sets its working status first, so pollers see LOADING, EXPANDING or SAVING
        // for the whole run.
        if (intent != null) {
             
            final String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
        		
				setStatus(PlaylistStatus.LOADING);
        		
				final String filename = intent.getStringExtra(Audio154700_PlaylistManager.EXTRA_FILENAME);
        		// The default of 86400000 ms, one day, applies only when the extra is absent;
        		// createLoadIntent always puts 0.
        		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        		
				if (filename == null || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;			
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        		
				// Checked after loading, so a cancel that arrives mid-load overrides whatever
				// status loadPlaylist set.
				if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					
					// NOT_LOADED carries the status that explains why: STALE, NOT_FOUND or
					// ERROR_LOADING, the last also when the loader reported an error without an
					// exception.
					if (playlist == null) {
						
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						notLoadedIntent.putExtra(Audio154700_PlaylistManager.EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(Audio154700_PlaylistManager.EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(notLoadedIntent);
					}
					else {
						
						if (playlist != null) {
							
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast, so a receiver calling getCurrentPlaylist
							// gets the new playlist.
							Audio154700_PlaylistManager.setCurrentPlaylist(playlist);
							loadedIntent.putExtra(Audio154700_PlaylistManager.EXTRA_FILENAME, filename);
							loadedIntent.putExtra(Audio154700_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcaster.sendBroadcast(loadedIntent);
						}
					}        	
				}
        	} 
        	else if (ACTION_EXPAND.equals(action)) {
        		
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist sourcePlaylist = Audio154700_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;			
				}
				// Kept apart from sourcePlaylist, so error broadcasts after expansion still name the original
				// playlist.
				String playlistId = sourcePlaylist.id;
				
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(Audio154700_PlaylistManager.EXTRA_FILENAME);
				// Saving needs both the flag and a filename other than the empty string.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist result = null;
				
				// This check runs only before expansion starts; a cancel during expansion is
				// caught by the builder check below.
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					
					result = null;
					return;

				}
				else {
				
					if (sourcePlaylist != null) {
						
						Resources res = getResources();
						if (res != null) {
							
							this.builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (builder != null) {
								
								String[] fileNames = null;
								String[] names = null;
								String[] descriptions = null;
								String[] trackTypeNames = null;
								
								// Each id must name a string-array resource; a missing extra
								// defaults to 0, which getStringArray rejects with
								// Resources.NotFoundException.
								fileNames = res.getStringArray(filesResId);
								names = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypeNames = res.getStringArray(trackTypesResId);
								
								// copy the playlist's properties to the expander
								builder.mode = sourcePlaylist.mode;
								// Flags, options and attributes are assigned, not copied, so the
								// expander and the source playlist share whatever objects they
								// hold.
								builder.flags = sourcePlaylist.flags;
								builder.options = sourcePlaylist.options;
								builder.attributes = sourcePlaylist.attributes;
								
								// Both the expansion and the build run here on the worker thread,
								// in one chain.
								result = builder
										.expand(fileNames, names, descriptions, trackTypeNames)
										.build();					
							}
						}
					}
				}
				
				// Catches a cancel sent while expand or build was running, reporting it against
				// the original playlist id.
				if (builder != null && builder.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
				
					if (result != null) {
					
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; the current playlist
						// is replaced with result just below.
						AudioService.onPlaylistExpanded(result);
						
						if (result != null) {
							
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the loaded one before the broadcast,
							// so a later save writes the expanded version.
							Audio154700_PlaylistManager.setCurrentPlaylist(result);
							expandedIntent.putExtra(Audio154700_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
							
							broadcaster.sendBroadcast(expandedIntent);
						}
		
						// The status then moves on from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING, and a SAVED broadcast follows the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}        		
        	} else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist so pollers see SAVING while it runs; savePlaylist sets
				// it again after validation.
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist the last load or expand left; a null playlist gives
				// ERROR_SAVING.
				Playlist playlist = Audio154700_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(Audio154700_PlaylistManager.EXTRA_FILENAME);

				savePlaylist(playlist, filename);
        	} else if (ACTION_CANCEL.equals(action)) {
        		// done in onStartCommand(...)
        	}
        }
    }

}
