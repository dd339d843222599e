/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes a status value to
 * SharedPreferences, and the static helpers read it back so other components can check progress
 * without binding. A successful load or expand stores the result in a static field, which later
 * expand and save requests work from. That makes the order load, then expand, then save. Cancel
 * intents are acted on in onStartCommand on the main thread, so they reach work the worker thread
 * is already doing.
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

public class Audio154713_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.Audio154713.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.Audio154713.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.Audio154713.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.Audio154713.PlaylistManager.action.CANCEL";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process get them. Every
	 * broadcast carries CATEGORY_DEFAULT.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.Audio154713.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_SAVED = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.Audio154713.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.Audio154713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.Audio154713.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.Audio154713.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS";

	static final String EXTRA_FILES_RES_ID = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * setStatus writes the status enum's name under this file and key, and readStatus parses it
	 * back.
	 */
	static private final String STATUS_PREFERENCE_NAME = "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.Audio154713.PlaylistManager";
	static private final String STATUS_PREFERENCE_KEY = "STATUS";

	/**
	 * The max age of 0 makes loadPlaylist skip its staleness check, because that check only runs
	 * when maxAge > 0. The one-day default in onHandleIntent applies only when the extra is
	 * absent, which never happens for intents built here.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context,
				Audio154713_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The four ids must name string-array resources, because expandPlaylist reads each one with
	 * getStringArray. The save flag is ignored for an empty filename. A null filename still passes
	 * that test, and savePlaylist then reports ERROR_SAVING.
	 */
	static Intent newExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154713_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
		return intent;
	}

	/**
	 * No playlist travels in the intent. The save writes whatever the static loadedPlaylist holds
	 * when the request is handled.
	 */
	static Intent newSaveIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_SAVE, null, context, Audio154713_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	/**
	 * The worker thread never acts on this intent. onStartCommand intercepts it.
	 */
	static Intent newCancelIntent(Context context) {
		return new Intent(ACTION_CANCEL, null, context, Audio154713_PlaylistManager.class);
	}

	public Audio154713_PlaylistManager() {
		super("Audio154713_PlaylistManager");
	}

	/**
	 * Static, so it outlives each service instance for as long as the process runs. It is set by a
	 * successful load, by an expand, or by setLoadedPlaylist.
	 */
	static private Playlist loadedPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Set only by a cancel intent and never reset within this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns null when the file is missing, the load fails, the load is cancelled or the data is
	 * stale, and it leaves a status saying which. Only a fresh load returns a playlist and sets
	 * FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is read before loading, so the load's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();
				this.storage.load(this, filename);
				if (storage.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
				// which is more than maxAge, so the result is STALE and null. A timestamp in the
				// future gives a negative age and is also treated as stale.
				long age = now - this.storage.timestamp;
				// If the loader was cancelled or failed without throwing, the result stays null
				// and a cancel leaves the status unchanged.
				if (!storage.isCancelled() && !storage.hasFailed()) {
	    			if (maxAge > 0 && (age < 0 || age > maxAge)) {
	    				// storage is too stale, return immediately
	    				this.setStatus(PlaylistStatus.STALE);
	    				return result;
	    			}
	    			// AudioService is told about the playlist here, before onHandleIntent stores
	    			// it in the static field and broadcasts.
	    			result = storage.getPlaylist(this);
	    			this.setStatus(PlaylistStatus.FRESH);
					// let AudioService know about the loaded playlist
	    			AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Builds a new playlist with the source's id and name. It carries over repeat mode, shuffle,
	 * current index and position so playback can continue, then hands the four resource arrays to
	 * the expander. getStringArray throws Resources.NotFoundException for an id that is not a
	 * string array, including the default 0.
	 */
	private Playlist expandPlaylist(Resources resources, Playlist sourcePlaylist, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		Playlist result = null;
		this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
		if (this.expander != null) {
			// get resources for building playlist
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] trackTypes = resources.getStringArray(trackTypesResId);

			// copy existing playlist properties
			this.expander.repeatMode = sourcePlaylist.repeatMode;
			this.expander.currentIndex = sourcePlaylist.currentIndex;
			this.expander.shuffle = sourcePlaylist.shuffle;
			this.expander.currentPosition = sourcePlaylist.currentPosition;

			// add tracks from the resource arrays
			result = this.expander.expand(files, titles, descriptions, trackTypes).build();
		}
		return result;
	}

	/**
	 * Matches the start of every ACTION_ constant and broadcast action. It does not match the
	 * EXTRA_ keys, which lack the Audio154713 segment.
	 */
	public static String getActionPrefix() {
		return "com.songbirdapps.osomdospassaros.kusleri.aves.brasil.Audio154713.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status has ever been written. Otherwise it returns the last value
	 * setStatus stored, even one written by an earlier instance of the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_PREFERENCE_KEY)) {
				String statusString = settings.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio154713_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return Audio154713_PlaylistManager.loadedPlaylist;
	}

	/**
	 * onDestroy writes no status. So after a cancelled or interrupted expand, this keeps reporting
	 * EXPANDING until some later request writes a new status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (Audio154713_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio154713_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio154713_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A null playlist or a null or empty filename counts as an error without touching storage.
	 * Success ends in SAVED plus a PLAYLIST_SAVED broadcast. Any failure ends in ERROR_SAVING plus
	 * an ACTION_ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					error = false;
				} catch (IOException ex) {
					error = true;
					ex.printStackTrace();
				}
			}
		} else {
			error = true;
		}

		if (!error) {
			this.setStatus(PlaylistStatus.SAVED);

			// broadcast saved playlist message
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			this.broadcaster.sendBroadcast(broadcast);
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, blocking the worker thread until the preference is stored. A
	 * readStatus call made right after therefore sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers can tell cancellation from failure. The
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast error message and status
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so the broadcaster exists for every request.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish. A loader that is loading is marked cancelled,
		// and an expander is cancelled either way.
		if (this.status != PlaylistStatus.SAVING) {
			// stop any loading or saving still in progress
			if (this.storage != null) {
				if (this.storage.isRunning() || this.storage.isPending()) {
					this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// handle intent's action
		if (workIntent != null) {
			String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours. It applies only if the intent lacks the extra.
				long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// check that loading wasn't cancelled
					if (!this.cancelled && (this.storage == null || !this.storage.isCancelled())
							&& (this.expander == null || !this.expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// broadcast loaded playlist
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast, so receivers
								// calling getLoadedPlaylist get this playlist.
								Audio154713_PlaylistManager.loadedPlaylist = loadedPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								this.broadcaster.sendBroadcast(broadcast);
							}
						} else {
							// broadcast error message and status
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, the last also
							// if the loader failed without throwing.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(broadcast);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename fails at once, without creating a loader.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is written first, so isExpanding and isLoadingOrExpanding report true
				// for the whole expansion.
				this.setStatus(PlaylistStatus.EXPANDING);

				// get sourcePlaylist from which to expand
				Playlist sourcePlaylist = getLoadedPlaylist();
				// The id is kept separately so error broadcasts can name the playlist even when no
				// expanded result exists.
				String expandedPlaylistId = null;
				if (sourcePlaylist != null) {
					expandedPlaylistId = sourcePlaylist.id;

		    		// get expansion parameters
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
		    		boolean saveAfterExpanding = (!"".equals(filename)
		    				&& workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

		    		// expand playlist
					Playlist expandedPlaylist = null;
					// The flag is checked before the resources are read, so a cancel that arrived
					// earlier skips the work entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
			        		expandedPlaylist = this.expandPlaylist(resources, sourcePlaylist, filesResId, titlesResId,
			        				descriptionsResId, trackTypesResId);
						}
					}

					// An expander cancelled mid-run wins over any result it produced, so that
					// result is neither stored nor broadcast.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, expandedPlaylistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						// broadcast expanded playlist message
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			    		// AudioService gets the expanded playlist. The static is switched to the
			    		// expanded one just below.
			    		AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// The static field switches to the expanded playlist only after
							// AudioService has been notified and before the broadcast goes out.
							Audio154713_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}

						// Saving rewrites the status to SAVING and then to SAVED or ERROR_SAVING.
						// So after a save-after-expand, the persisted status is no longer
						// EXPANDED.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, expandedPlaylistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded or expanded, savePlaylist receives null and
				// reports ERROR_SAVING.
				this.savePlaylist(Audio154713_PlaylistManager.loadedPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// this is only honored in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService delivers each start to onStartCommand on the main thread before queuing
		// it. Checking for cancel here lets it stop a load or expand that is running now instead
		// of waiting behind it in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;

			// stop loading or saving
			if (this.storage != null) {
				// Marks the loader cancelled whatever it is doing, saving included, unlike
				// onDestroy.
				this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// stop expanding
			if (this.expander != null) {
				this.expander.cancel();
			}

			// stop the service
			this.stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it if it ever reaches it.
		return super.onStartCommand(intent, flags, startId);
	}

}
