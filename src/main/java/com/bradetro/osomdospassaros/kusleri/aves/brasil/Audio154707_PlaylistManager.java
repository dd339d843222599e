/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. Callers build intents with the static create methods, and
 * onHandleIntent runs them one at a time. A load reads a playlist file and stores the result in
 * the static currentPlaylist. Expand and save then act on that playlist, so a load or
 * setCurrentPlaylist must come first. Every status change is also written to shared preferences,
 * so other components can poll it through getStatus, isLoading and isBusy. Cancel requests are
 * handled on the main thread by setting volatile flags that the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio154707_PlaylistManager extends IntentService {

	// Actions
	static private final String ACTION_LOAD =
			"com.example.osomdospassaros.kusleri.aves.brasil.Audio154707.PlaylistManager.action.LOAD";		// Load playlist
	/**
	 * Expands whatever playlist currentPlaylist holds when the intent runs, not one named in the
	 * intent.
	 */
	static private final String ACTION_EXPAND =
			"com.example.osomdospassaros.kusleri.aves.brasil.Audio154707.PlaylistManager.action.EXPAND";		// Expand the loaded playlist
	static private final String ACTION_SAVE =
			"com.example.osomdospassaros.kusleri.aves.brasil.Audio154707.PlaylistManager.action.SAVE";		// Save the expanded playlist
	/**
	 * Handled in onStartCommand as soon as it arrives, instead of waiting its turn in the worker
	 * queue behind a running task.
	 */
	static private final String ACTION_CANCEL =
			"com.example.osomdospassaros.kusleri.aves.brasil.Audio154707.PlaylistManager.action.CANCEL";		// Cancel loading or expanding

	// Broadcasts
	static public final String BROADCAST_PLAYLIST_LOADED =
			"com.example.osomdospassaros.kusleri.aves.brasil.Audio154707.PlaylistManager.broadcast.PLAYLIST_LOADED";		// Playlist successfully loaded
	/**
	 * Carries EXTRA_STATUS, so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	static public final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.example.osomdospassaros.kusleri.aves.brasil.Audio154707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	// Playlist could not be loaded (stale, not found or failed)
	static public final String BROADCAST_PLAYLIST_EXPANDED =
			"com.example.osomdospassaros.kusleri.aves.brasil.Audio154707.PlaylistManager.broadcast.PLAYLIST_EXPANDED";		// Playlist successfully expanded
	static public final String BROADCAST_PLAYLIST_SAVED =
			"com.example.osomdospassaros.kusleri.aves.brasil.Audio154707.PlaylistManager.broadcast.PLAYLIST_SAVED";			// Playlist successfully saved
	/**
	 * Always carries EXTRA_STATUS, and adds the filename or playlist ID only when the failing step
	 * had one.
	 */
	static public final String BROADCAST_ERROR =
			"com.example.osomdospassaros.kusleri.aves.brasil.Audio154707.PlaylistManager.broadcast.ERROR";					// An error has occurred or the loading/expanding was cancelled

	// Extras
	static public final String EXTRA_FILES_RES_ID =
			"com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID";				// Intent extra: the resource ID for an array of resource strings containing the audio files
	static public final String EXTRA_TITLES_RES_ID =
			"com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID";				// Intent extra: the resource ID for an array of resource strings containing the audio titles
	static public final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";		// Intent extra: the resource ID for an array of resource strings containing the audio descriptions
	static public final String EXTRA_TRACK_TYPES_RES_ID =
			"com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID";		// Intent extra: the resource ID for an array of resource strings containing the audio track types
	static public final String EXTRA_FILENAME =
			"com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME";					// Intent extra: playlist filename to be loaded or saved
	static public final String EXTRA_MAX_AGE_MILLISECS =
			"com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS";		// Intent extra: maximum age of cached file to load
	static public final String EXTRA_PLAYLIST_ID =
			"com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID";				// Intent extra: playlist ID
	static public final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	// Intent extra: save the playlist after expanding
	/**
	 * The value is a PlaylistStatus constant name, so receivers can turn it back into the enum
	 * with PlaylistStatus.valueOf.
	 */
	static public final String EXTRA_STATUS =
			"com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS";					// Intent extra: playlist manager status

	// Shared preferences
	static private final String PLAYLIST_MANAGER_PREFERENCES =
			"com.example.osomdospassaros.kusleri.aves.brasil.Audio154707.PlaylistManager";		// Shared preferences file name for settings
	/**
	 * Preference key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String STATUS = "STATUS";

	// Volatile members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread; volatile makes
	 * the write visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for a load and also the loader wrapping a playlist being saved, which is
	 * why onDestroy checks the SAVING status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Members
	static private Playlist currentPlaylist;					// The currently loaded/expanded playlist
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call that broadcasts through it.
	 */
	private LocalBroadcastManager broadcastManager;			// Local broadcast manager used to send status messages

	// Methods

	public Audio154707_PlaylistManager() {
		super("Audio154707_PlaylistManager");
	}

	/**
	 * The max age is set to 0, which turns off the age check in loadPlaylist; an intent without
	 * this extra would fall back to a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio154707_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * The four IDs must name string-array resources. The save flag makes the expand step write the
	 * result to filename afterwards.
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154707_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
		return intent;
	}

	/**
	 * Saves currentPlaylist at the time the intent runs; the intent itself carries only the target
	 * filename.
	 */
	static Intent createSaveIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_SAVE, null, context, Audio154707_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	static Intent createCancelIntent(Context context) {
		return new Intent(ACTION_CANCEL, null, context, Audio154707_PlaylistManager.class);
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough. In every other case it
	 * returns null and leaves the reason in status, except on cancellation, where status is left
	 * as it was and the caller checks the loader instead.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// Load playlist
				long currentTimeMillis = System.currentTimeMillis();
				// Checked right after load, so a cancel or failure stops before the age check or
				// playlist creation.
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return playlist;

				// A max age of 0 or less skips this check. For example, with timestamp 1000,
				// current time 5000 and max age 3000, the age is 4000, so the file is STALE. A
				// negative age means the timestamp lies in the future and is also treated as
				// stale.
				if (maxAgeMillis > 0) {
					// Check the age of the cached file
					long age = currentTimeMillis - playlistLoader.timestamp;	// Find age of cached file
					if (age < 0 || age > maxAgeMillis) {
						// Cached file is too old
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				// Create and return the new playlist
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService gets the playlist before onHandleIntent stores it in
				// currentPlaylist and sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// File was not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException extends IOException, so it is caught by the earlier
				// clause; only other I/O errors reach this one.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus call even from outside the
	 * service. It returns UNKNOWN when nothing has been stored, and valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null)
			if (settings.contains(STATUS))
				status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Matches the start of every action and broadcast string above, but not the extras, whose
	 * names lack the Audio154707 segment.
	 */
	static public String getActionPrefix() {
		return "com.example.osomdospassaros.kusleri.aves.brasil.Audio154707.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast, and nothing is written.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, so onDestroy can see it. The SAVING status set just
			// before stops onDestroy from cancelling this save.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the in-memory field first, then persists it with commit, which writes synchronously.
	 * A getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers must call setStatus before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading too, so a running expansion reports true here as well as in
	 * isBusy.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A plain load does not count as busy; only saving and expanding do.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get the local broadcast manager used to report results
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader seen while SAVING holds a save in progress, so it is left to finish rather than
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This one-day default applies only when the extra is missing; createLoadIntent
				// always sends 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					// No filename was given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Since && binds tighter than ||, this is true if the cancel flag is set or if
					// either worker reports itself cancelled.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// status here is the reason loadPlaylist recorded, such as STALE or
							// NOT_FOUND.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once so the whole expansion works on a single playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String expandedPlaylistId = playlistToExpand.id;
					// Missing resource IDs default to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string blocks saving. A null filename still gives true when
					// the flag is set, and the save then fails in savePlaylist with ERROR_SAVING.
					boolean saveToo = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this task started ends it without creating an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.category = playlistToExpand.category;
								// The expander copies the description, image URL, author and
								// category from the source playlist, so the built playlist keeps
								// them.
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion is reported even
					// if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						// currentPlaylist is switched to the expanded one only afterwards.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
						// before PLAYLIST_SAVED or a save error.
						if (saveToo) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or switches to ERROR_SAVING. Setting it here
				// marks the service busy from the moment this task starts.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread while the worker may still be busy with a load or expansion.
			// It raises the flags that the worker polls, then stops the service.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// Requests playlist loader to stop
				if (playlistExpander != null)
					playlistExpander.cancel();							// Requests the playlist expander to stop
				stopSelf();
			}
		}
		// The cancel intent is still queued for onHandleIntent, which ignores that action.
		return super.onStartCommand(intent, flags, startId);
	}

}
