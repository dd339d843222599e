/*
 * Runs playlist loading, expanding and saving as queued work, one intent at a time on the
 * IntentService worker thread. Callers build intents with the static create methods, and
 * onHandleIntent dispatches on the action. Each outcome is reported twice: as a local broadcast,
 * and as a status written to private SharedPreferences, which getStatus and the is... helpers read
 * back from any context. The loaded or expanded playlist sits in a static field shared with the
 * rest of the app, so expand and save have nothing to work on until a load, an expand or
 * setCurrentPlaylist has put one there. A cancel intent is acted on in onStartCommand on the main
 * thread, which flags the loader and expander the worker is using.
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

public class Audio154689_PlaylistManager extends IntentService {

	/* Class-specific intent actions */
	private static final String ACTION_BASE = getPrefix();
	/**
	 * Actions and broadcast names are built from getPrefix(), while extra keys use the separate
	 * DATA_BASE prefix, so receivers must read extras through these constants rather than the
	 * action prefix.
	 */
	private static final String ACTION_LOAD   = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE   = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	/* Extra data keys (intent extras) */
	private static final String DATA_BASE = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.";
	/**
	 * This is the only extra key visible outside the class, so code in the package can read the
	 * file name back from any broadcast that carries it.
	 */
	static final String DATA_FILE_NAME              = DATA_BASE + "extra.FILENAME";
	private static final String DATA_STATUS           = DATA_BASE + "extra.STATUS";
	private static final String DATA_PLAYLIST_ID      = DATA_BASE + "extra.PLAYLIST_ID";
	/**
	 * Read as a long by onHandleIntent; zero or a negative value turns off the age check in
	 * loadPlaylist.
	 */
	private static final String DATA_MAX_AGE_MILLISECS   = DATA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String DATA_FILES_RES_ID        = DATA_BASE + "extra.FILES_RES_ID";
	private static final String DATA_TITLES_RES_ID       = DATA_BASE + "extra.TITLES_RES_ID";
	private static final String DATA_DESCRIPTIONS_RES_ID = DATA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String DATA_TRACK_TYPES_RES_ID  = DATA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String DATA_SAVE_AFTER_EXPANDING   = DATA_BASE + "extra.SAVE_AFTER_EXPANDING";

	/* Broadcast locators */
	static final String BROADCAST_PLAYLIST_LOADED     = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED      = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR               = ACTION_BASE + "broadcast.ERROR";
	
	/* State */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned on the worker thread but flagged from onStartCommand and onDestroy on the main
	 * thread, hence volatile so each thread sees the latest object.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, never cleared, so once a cancel arrives it stays in force for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every service instance and by callers of setCurrentPlaylist and
	 * getCurrentPlaylist; load and expand replace it only on success.
	 */
	private static Playlist currentPlaylist;
	
	/* Helper objects */
	private LocalBroadcastManager broadcaster;

	public Audio154689_PlaylistManager() {
		super("Audio154689_PlaylistManager");
	}
	
	/**
	 * Creates an intent for this service, which can be used to start it
	 * for loading a locally-cached playlist.
	 * @param filename The local filename used to cache the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check, so the 24-hour default in onHandleIntent
        // applies only to load intents that lack this extra.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154689_PlaylistManager.class);
        intent.putExtra(DATA_FILE_NAME, filename);
        intent.putExtra(DATA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Each id must name a string-array resource; the four arrays are passed to the expander
	 * together, so they are expected to line up entry by entry.
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154689_PlaylistManager.class);
		intent.putExtra(DATA_FILE_NAME, filename);
		intent.putExtra(DATA_FILES_RES_ID, filesResId);
		intent.putExtra(DATA_TITLES_RES_ID, titlesResId);
		intent.putExtra(DATA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(DATA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(DATA_SAVE_AFTER_EXPANDING, save);
		return intent;
	}

	static Intent createSaveIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_SAVE, null, context, Audio154689_PlaylistManager.class);
		intent.putExtra(DATA_FILE_NAME, filename);
		return intent;
	}

	static Intent createCancelIntent(Context context) {
		return new Intent(ACTION_CANCEL, null, context, Audio154689_PlaylistManager.class);
	}
	
	/**
	 * Loads a (previously cached) Playlist from local storage.
	 * @param fileName The filename used when the playlist was cached
	 * @param playlistMaxAgeMillisecs The max age (in milliseconds) of
	 * an acceptable playlist.  If a loaded Playlist's age is > this
	 * number of milliseconds old, then loading will fail, and a null
	 * Playlist will be returned.  Set to zero (or negative) to ensure
	 * that any playlist age is acceptable.
	 * @return The loaded playlist, or null if loading failed.
	 */
	private Playlist loadPlaylist(String fileName, long playlistMaxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// The time is taken before load runs, so a slow load does not add to the measured
				// age.
				long currentTimeMs = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// With the 24-hour default of 86,400,000 ms, a timestamp 90,000,000 ms old
					// gives STALE and a null result; a timestamp in the future gives a negative
					// age, which also counts as stale when a max age is set.
					long playlistAgeMillisecs = currentTimeMs - playlistStore.timestamp;

					// Playlist is too old to be acceptable...
					if ( (playlistMaxAgeMillisecs > 0) &&
					     ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > playlistMaxAgeMillisecs) ) ) {
						setStatus(PlaylistStatus.STALE);
					} else { // The playlist loaded fine...
						// If the loader reports cancelled or failed, this branch is skipped, null
						// is returned; a failure then sets ERROR_LOADING below.
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// Checked outside the success branch so that a loader that failed without throwing
				// still ends in ERROR_LOADING rather than leaving LOADING persisted.
				if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns the prefix used to scope this class's resources.
	 */
	public static String getPrefix() {
		return "com.example.osomdospassaros.kusleri.aves.brasil.Audio154689.PlaylistManager.";
	}

    /**
     * Sets the current Playlist.
     */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio154689_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a completed save reaches SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ( (playlist != null) && (fileName != null) && !"".equals(fileName) ) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(DATA_FILE_NAME, fileName);							
				broadcaster.sendBroadcast(intent);					
				// This return is what keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The preferences file is the prefix without its trailing dot; getStatus uses the same
		// derivation, so both must stay in step. commit writes synchronously, so the value is on
		// disk before the next step.
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status was last set, so callers call setStatus before
		// broadcastError.
		intent.putExtra(DATA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(DATA_FILE_NAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(DATA_PLAYLIST_ID, playlistId);
		}		
		broadcaster.sendBroadcast(intent);
	}
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
	
	// Reads the last status persisted by setStatus().
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        // The stored enum name is turned back into a PlaylistStatus with valueOf; if nothing has
        // been stored yet, UNKNOWN is returned.
        status = ( (prefs != null) && (prefs.contains("STATUS")) ) ? 
			PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : 
			status;
		
		return status;		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (Audio154689_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio154689_PlaylistManager.getStatus(context);
		return ( (status == PlaylistStatus.LOADING) || 
			     (status == PlaylistStatus.EXPANDING) );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio154689_PlaylistManager.getStatus(context);
		return ( (status == PlaylistStatus.SAVING) || 
			     (status == PlaylistStatus.EXPANDING) );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader in the middle of saving is not marked cancelled, so a save under way is left
		// alone while loads and expansions are stopped.
		if ( (status != PlaylistStatus.SAVING) &&
			 (playlistStore != null) &&
			 (playlistStore.isRunning() || playlistStore.isPending()) ) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( (expander != null) && ( (expander.isPending() || (expander.isRunning())) ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
    	
		if (ACTION_LOAD.equals(action)) {
			Playlist playlist = null;
			setStatus(PlaylistStatus.LOADING);			
			String fileName = intent.getStringExtra(DATA_FILE_NAME);
			// The fallback is 1000*60*60*24 = 86,400,000 ms (one day), small enough to fit in an
			// int before it is widened to long.
			long playlistMaxAgeMillisecs = intent.getLongExtra(DATA_MAX_AGE_MILLISECS, 1000*60*60*24);			
			
			if ( (fileName != null) && !"".equals(fileName) ) {
				playlist = loadPlaylist(fileName, playlistMaxAgeMillisecs);
				
				// Cancellation wins over a result: even if a playlist came back, it is dropped and
				// CANCELLED_LOADING is reported.
				if (cancelled || (playlistStore != null && (playlistStore.isCancelled())) ||
					              (expander != null && (expander.isCancelled())) ) {				
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					// Broadcasts that the Playlist was loaded
					if (playlist != null) {
						Intent bcIntent = new Intent();
						bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only here, after a non-cancelled load
						// that returned a playlist.
						currentPlaylist = playlist;
						bcIntent.putExtra(DATA_FILE_NAME, fileName);
						bcIntent.putExtra(DATA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bcIntent);
					}
				} else {
					// Broadcasts that the playlist was *not* loaded
					Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra(DATA_STATUS, status.name());
					bcIntent.putExtra(DATA_FILE_NAME, fileName);
					broadcaster.sendBroadcast(bcIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// The expansion starts from the shared playlist, so an earlier load, expand or
			// setCurrentPlaylist must have filled it.
			Playlist playlistTmp = currentPlaylist;
			if (playlistTmp == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String errorPlaylistId = playlistTmp.id;
			int filesResId = intent.getIntExtra(DATA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(DATA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(DATA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(DATA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(DATA_FILE_NAME);
			// A null file name passes this test, because "".equals(null) is false; savePlaylist
			// then rejects it and reports ERROR_SAVING.
			boolean saveAfterExpanding = ((!"".equals(fileName)) && intent.getBooleanExtra(DATA_SAVE_AFTER_EXPANDING, false));
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistTmp.id);
				return;
			} else if (playlistTmp != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlistTmp.id, playlistTmp.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = playlistTmp.description;
						expander.annotation = playlistTmp.annotation;
						expander.creator = playlistTmp.creator;
						expander.image = playlistTmp.image;

						// Metadata is copied from the source playlist before expand runs, so build
						// returns a new playlist that keeps the source's id, name, description,
						// annotation, creator and image.
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			if ( (expander != null) && (expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, errorPlaylistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist. currentPlaylist is
				// replaced with the expanded one below.
				AudioService.onPlaylistExpanded(playlist);
				// Broadcasts that the Playlist was expanded
				if (playlist != null) {
					Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one before the broadcast goes out,
					// so receivers that call getCurrentPlaylist see the new tracks.
					currentPlaylist = playlist;
					bcIntent.putExtra(DATA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(bcIntent);
				}
				// Saving moves the status on from EXPANDED to SAVING and then SAVED or
				// ERROR_SAVING, so pollers may never see EXPANDED after a save.
				if (saveAfterExpanding) {
					savePlaylist(playlist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, errorPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String fileName = intent.getStringExtra(DATA_FILE_NAME);
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		} 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( (intent != null) && (ACTION_CANCEL.equals(intent.getAction())) ) {
			// Handled here because onStartCommand runs on the main thread right away, while a
			// queued intent would reach onHandleIntent only after the current work had finished.
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and it does nothing when it reaches
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
