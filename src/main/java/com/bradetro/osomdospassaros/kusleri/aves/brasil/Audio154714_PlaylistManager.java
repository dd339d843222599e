/*
 * Runs playlist load, expand and save requests one after another on a background worker, each
 * started by an intent from the static factory methods and answered with local broadcasts. Each
 * step records a status both in a field and in private shared preferences, so other components can
 * read it through the static status queries. A successful load or expand replaces the process-wide
 * current playlist, which later expand and save requests take as their input, so a playlist must
 * be loaded or set before either. A cancel intent is acted on as it arrives, before queuing: it
 * flags the running loader or expander and stops the service.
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

public class Audio154714_PlaylistManager extends IntentService  
{
	/**
	 * Shared by all instances and threads in the process. It is set after a successful load or
	 * expand and read by expand and save, which fail with an error status when it is null.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the value last written to preferences. broadcastError, the not-loaded broadcast and
	 * onDestroy read it, so it must be set before those run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 * Nothing here resets it, so every later load or expand in this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save so that a cancel or onDestroy can reach the one in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	public Audio154714_PlaylistManager() {
		super("Audio154714_PlaylistManager");
	}
	
	/**
	 * A max age of zero turns off the staleness check in loadPlaylist, so any file read without
	 * error counts as fresh.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.action.LOAD", null, context, Audio154714_PlaylistManager.class);
		result.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return result;
	}

	/**
	 * The four ids name string-array resources that the expander reads side by side. With save
	 * true and a non-empty filename, the expanded playlist is also written to that file.
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
		Intent result = new Intent("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.action.EXPAND", null, context, Audio154714_PlaylistManager.class);
		result.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID", filesResId);
		result.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		result.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		result.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
		result.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", save);
		return result;
	}

	static Intent createSaveIntent(Context context, String filename) {
		Intent result = new Intent("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.action.SAVE", null, context, Audio154714_PlaylistManager.class);
		result.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
		return result;
	}

	/**
	 * Handled in onStartCommand as soon as it arrives, not in the worker queue.
	 */
	static Intent createCancelIntent(Context context) {
		return new Intent("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.action.CANCEL", null, context, Audio154714_PlaylistManager.class);
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the data is
	 * within maxAge. Otherwise it returns null and leaves the reason in the status: NOT_FOUND,
	 * ERROR_LOADING or STALE. A cancelled load leaves the status at LOADING for the caller to
	 * overwrite.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}
		
		try {
			// Taken before reading, so the age is measured from the start of this load.
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: with maxAge 86400000 and a stored timestamp 3600000 ms before now,
				// loadAge is 3600000, which is within range, so the playlist is fresh. A timestamp
				// later than now gives a negative age, which also counts as stale. A maxAge of 0
				// or less skips the check.
				long loadAge = now - loader.timestamp;
				
				if ((maxAge > 0) && 
						((loadAge < 0) || (loadAge > maxAge))) {
					
					setStatus(PlaylistStatus.STALE);
					
				} else {
					
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService gets the playlist before onHandleIntent sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);

				}
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;		
	}

	/**
	 * Reads the status persisted by setStatus, so it shows the last step reached, even from
	 * another component or after the service has stopped. Returns UNKNOWN when nothing has been
	 * stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences managerPreferences = 
				context.getSharedPreferences("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((managerPreferences != null) &&
				(managerPreferences.contains("STATUS"))) {

			// valueOf throws IllegalArgumentException if the stored string matches no constant.
			status = PlaylistStatus.valueOf(managerPreferences.
					getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Shared start of every action and broadcast action string in this class. Extra keys use a
	 * different prefix without the Audio154714 segment.
	 */
	public static String getActionPrefix() {
		return "com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.";
	}

	/**
	 * Sets the playlist that later EXPAND and SAVE requests will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio154714_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast before anything is written. Otherwise the playlist is wrapped in a new loader and
	 * written, then reported as SAVED with a PLAYLIST_SAVED broadcast, or as ERROR_SAVING on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist == null) ||
				(filename == null) || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the shared field so a cancel can reach it. onDestroy leaves it alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			/*
			 Deliver PLAYLIST_SAVED broadcast
			 */
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
			
			broadcastManager.sendBroadcast(broadcastIntent);

		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences managerPreferences = 
				getSharedPreferences("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager", Context.MODE_PRIVATE);
		if (managerPreferences != null) {
			SharedPreferences.Editor preferencesEditor = managerPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", 
						status.name());
				preferencesEditor.commit();
			}
		}		
	}
	
	/**
	 * Sends the current status field as the error reason, so callers must set the status first.
	 * Filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		/*
		 Deliver ERROR broadcast
		 */
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", 
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * isLoading and isSavingOrExpanding both count EXPANDING, so during an expand all three
	 * queries return true.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));		
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the LocalBroadcastManager instance for broadcasting intents:
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks an unfinished loader cancelled unless a save is under way, and cancels an unfinished
	 * expander, before the base class shuts down.
	 */
	@Override
	public void onDestroy() {
		
		// Stop any saves and loads in progress
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.isRunning() || loader.isPending())) {
			
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Stop any expands in progress
		if ((expander != null) && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// IntentService calls this on its single worker thread, one intent at a time, so only one
		// load, expand or save runs at once here.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.action.LOAD".equals(action)) {
				
				// Set first so isLoading is true for the whole request, including the filename
				// check.
				setStatus(PlaylistStatus.LOADING);

				String filename = 
						intent.getStringExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME");
				// Defaults to one day in milliseconds when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAge = 
						intent.getLongExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS", 
								86400000L);
				
				if ((filename == null) || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation takes priority over any result: a playlist loaded just before a
				// cancel is dropped, and CANCELLED_LOADING is reported instead.
				if (cancelled || 
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				} else if (playlist == null) {
					/*
					 Deliver PLAYLIST_NOT_LOADED broadcast
					 */
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point the status holds the reason set by loadPlaylist, such as
					// NOT_FOUND or STALE.
					notLoadedIntent.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
					
					broadcastManager.sendBroadcast(notLoadedIntent);

				} else {
					/*
					 Deliver PLAYLIST_LOADED broadcast
					 */
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getCurrentPlaylist
						// get the new playlist.
						Audio154714_PlaylistManager.currentPlaylist = playlist;
						loadedIntent.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", 
								playlist.id);
						
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				
			} else if ("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so a concurrent setCurrentPlaylist cannot change the
				// source partway through.
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = source.id;
				
				int filesResId = intent.getIntExtra(
						"com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID",
						0);
				int titlesResId = intent.getIntExtra(
						"com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID",
						0);
				int descriptionsResId = intent.getIntExtra(
						"com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				int trackTypesResId = intent.getIntExtra(
						"com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				String filename = 
						intent.getStringExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpand = "".equals(filename) ? false :
						intent.getBooleanExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

				Playlist playlist = null;
				// A cancel that arrived before this intent stops the expand before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
					
				} else if (source != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(source.id, source.name);
						if (expander != null) {
							String[] mediaFilenames = resources.getStringArray(filesResId);
							String[] mediaTitles = resources.getStringArray(titlesResId);
							String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
							String[] mediaTypes = resources.getStringArray(trackTypesResId);
							
							// Copies the source's sort order, repeat and shuffle modes and current
							// index into the expander before building.
							expander.sortOrder = source.sortOrder;
							expander.repeatMode = source.repeatMode;
							expander.currentIndex = source.currentIndex;
							expander.shuffleMode = source.shuffleMode;
							
							playlist = expander.expand(mediaFilenames, mediaTitles, 
									mediaDescriptions, mediaTypes).build();
						}
					}
				}
				
				// Checked after expand returns, because a cancel from onStartCommand can arrive
				// while it runs.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);
					
					/*
					 Deliver PLAYLIST_EXPANDED broadcast
					 */
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio154714_PlaylistManager.currentPlaylist = playlist;
						expandedIntent.putExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", 
								playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Runs only after EXPANDED has been broadcast, so the save's status replaces
					// EXPANDED.
					if (saveAfterExpand) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if ("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.action.SAVE".equals(action)) {
				// Marks the save as in progress before the filename is read; savePlaylist sets
				// SAVING again for valid input.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = 
						intent.getStringExtra("com.acmeapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME");
				
				// Saves whatever the last load, expand or setCurrentPlaylist left, which may be
				// null.
				savePlaylist(currentPlaylist, filename);
				
			} else if ("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while another request is still running.
	 */
	@Override  
	public int onStartCommand(Intent intent, int flags, int startId) {
		  
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.acmeapps.osomdospassaros.kusleri.aves.brasil.Audio154714.PlaylistManager.action.CANCEL".equals(action)) {

				// Signal possible save/load in progress to stop.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}

				// Shut down service as fast as possible, dropping
				// any pending handleIntent() calls!
				stopSelf();
			} 
		}

		// The base call still queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);  
	}

}
