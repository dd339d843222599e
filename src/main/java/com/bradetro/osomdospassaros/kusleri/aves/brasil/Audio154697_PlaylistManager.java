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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is persisted to SharedPreferences so the static helpers below can read it without
 * a service instance. Results go out as local broadcasts.
 */
public class Audio154697_PlaylistManager extends IntentService {

   /**
    * Every action and broadcast name starts with this prefix, which getActionPrefix exposes to
    * receivers. Changing it changes every name a receiver filters on.
    */
   private static final String ACTION_PREFIX = "com.samplestudio.osomdospassaros.kusleri.aves.brasil.Audio154697.PlaylistManager.";

	private static final String PREFS_NAME = "com.samplestudio.osomdospassaros.kusleri.aves.brasil.Audio154697.PlaylistManager";
   
	private static final String ACTION_LOAD         = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND       = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE         = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL       = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR     = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME             = "com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS    = "com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID         = "com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID        = "com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID   = "com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID          = "com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS               = "com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // persisted status of playlist management operations
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread in onStartCommand and read by the worker thread between steps, so a
	 * cancel can reach a request already running.
	 */
	private volatile boolean cancelled; // set when a cancel request arrives

	private LocalBroadcastManager localBroadcastManager;
	
	// In memory copy of current playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio154697_PlaylistManager() {
		super("Audio154697_PlaylistManager");
	}

	public static String getActionPrefix() {
	   return ACTION_PREFIX;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 = 24 * 60 * 60 * 1000 ms. A value of zero or less disables expiry.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
			    if (filename != null && !"".equals(filename)) {
		    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			    	// Cancellation is checked after the load returns, so a cancelled load reports
			    	// CANCELLED_LOADING even if a playlist was read.
			    	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
			    	}
			    	else {
			    		if (playlist != null) {
			    			loadedPlaylist(playlist, filename);
			    		}
			    		else {
			    			// loading from file was unsuccessful (maybe file does not exist yet)
			    			// so notify listeners that we could not load
			    			playlistNotLoaded(filename);
			    		}
			    	}
			    }
			    else {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
			    }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy of the static field, so a concurrent setCurrentPlaylist cannot change
				// the source during expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id; // save this before expansion in case we hit an error and need to broadcast it
					// All four resource ids are needed. The default of 0 is not a valid resource,
					// and getStringArray throws for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is only requested when the filename is not the empty string.
					// savePlaylist still rejects a null name.
					final boolean saveAfter = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						// Get descriptions of the items in this playlist
						if (sourcePlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (expander != null) {
								   String[] arrayFiles = res.getStringArray(filesResId); 
								   String[] arrayTitles = res.getStringArray(titlesResId); 
								   String[] arrayDescriptions = res.getStringArray(descriptionsResId); 
								   String[] arrayTrackTypes = res.getStringArray(trackTypesResId); 
								   expander.basePath = sourcePlaylist.basePath;
								   expander.extension = sourcePlaylist.extension;
								   expander.folder = sourcePlaylist.folder;
								   expander.defaultTrackType = sourcePlaylist.defaultTrackType;
								   // Expand items and derive Playlist by chaining 
									playlist = expander.expand(arrayFiles, arrayTitles, arrayDescriptions, arrayTrackTypes).build();
								}
							}
						}
					}
					
					// When the expander is null, expansion never started. That case is decided
					// only by whether a playlist was produced.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
					        setStatus(PlaylistStatus.EXPANDED);
				    		// Hand the expanded playlist to AudioService
				    		AudioService.onPlaylistExpanded(playlist);
				    		// Replaces currentPlaylist with the expanded playlist before the
				    		// optional save, so the save writes the expanded version.
				    		expandedPlaylist(playlist);
					    	if (saveAfter) {
					    		savePlaylist(playlist, filename);
					    	}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// There is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or an empty filename ends in ERROR_SAVING plus an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand, so there is nothing to do here.
			}
		}
	}
	
	/*
	 * loadPlaylist
	 * Load a Playlist from file.
	 * @param filename - name of file to read Playlist from
	 * @param maxAgeMillis - only succeed if Playlist age is less than or equal to maxAgeMillis
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// Expire Playlist file after specified maxAgeMillis value
					// A non-positive value for maxAgeMillis will never expire
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
		    		// Notify AudioService of the loaded Playlist
					AudioService.onPlaylistLoaded(playlist);
				}
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// If the loader was cancelled, this returns null without setting a new
				// status.
				return playlist;
			} catch (FileNotFoundException e) {
				// The playlist file does not exist
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}	

	/*
	 * savePlaylist
	 * Save a Playlist to file.
	 * @param playlist - Playlist object to be saved
	 * @param filename - name of file to write Playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		// A null playlist or a null or empty filename skips the write, leaving newStatus UNKNOWN.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist); 
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					newStatus = PlaylistStatus.SAVED;
					setStatus(newStatus);
	        		savedPlaylist(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Still UNKNOWN after a skipped write or an IOException, so both cases share this single
		// error path.
		if (newStatus == PlaylistStatus.UNKNOWN) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	

	/*
	 * static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	 * Read the persisted status field from SharedPreferences.
	 * @param contextWrapper - used to access SharedPreferences
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name, or valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}	

	/*
	 * private void setStatus(PlaylistStatus status)
	 * Set the internal status field and persist it to SharedPreferences.
	 * @param status - new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}	

	/*
	 * private void loadedPlaylist(Playlist playlist, String filename)
	 * Broadcast sent upon completion of playlist load.
	 */
	private void loadedPlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			// Broadcast playlist load has completed successfully
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Assigned before sending, so receivers calling getCurrentPlaylist see the loaded
			// playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}	

	/*
	 * private void expandedPlaylist(Playlist playlist)
	 * Broadcast sent upon completion of playlist expansion.
	 */
	private void expandedPlaylist(Playlist playlist) {
		if (playlist != null) {
			// Broadcast playlist expansion has completed successfully
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}	

	/*
	 * private void savedPlaylist(String filename)
	 * Broadcast sent upon completion of playlist save.
	 */
	private void savedPlaylist(String filename) {
		if (filename != null && !"".equals(filename)) {
			// Broadcast playlist save has completed successfully
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}	

	/*
	 * private void playlistNotLoaded(String filename) {
	 * Broadcast sent when playlist load has occurred but
	 * with no data (e.g. reason may be because the file does not yet exist).
	 */
	private void playlistNotLoaded(String filename) {
		// Broadcast playlist could not be loaded
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that caused the miss, for example NOT_FOUND or STALE, so receivers
		// can tell them apart.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}	

	/*
	 * private void broadcastError(String filename, String playlistId)
	 * Broadcast error message.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell a cancellation from a failure only by this status value.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
		  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
		  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}	

	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast helper uses this field. onCreate runs before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Marks the running loader as cancelled from the main thread. loadPlaylist and
				// onHandleIntent check this state after the load returns.
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}			
		}	
		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel a load or expansion still in progress, but let a save in progress continue.
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is still loading or saving is marked cancelled. A finished one
			// keeps its state.
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @return whether the persisted status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value rather than the field, so the result reflects the last status
		// written by any instance.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return whether the persisted status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return whether the persisted status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio154697_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Makes an intent for triggering the loading of a playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component makes the intent start this service. Its action selects the LOAD
		// branch.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio154697_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so this load accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never expires
		return intent;
	}

	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154697_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
		return intent;
	}

	static Intent createSaveIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_SAVE, null, context, Audio154697_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	static Intent createCancelIntent(Context context) {
		return new Intent(ACTION_CANCEL, null, context, Audio154697_PlaylistManager.class);
	}
}
