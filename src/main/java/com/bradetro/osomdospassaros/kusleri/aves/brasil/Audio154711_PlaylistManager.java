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
 * Runs each request on one worker thread, one intent at a time. The status is mirrored into shared
 * preferences so other components can query it through readStatus. The current playlist is a
 * static field shared by the whole process.
 */
public class Audio154711_PlaylistManager extends IntentService
{

	/**
	 * Also used as the shared preferences file name and by getActionPrefix. Changing it means a
	 * previously stored status is no longer found.
	 */
	private static final String ACTION_PREFIX = "com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154711.PlaylistManager";

	/** Prefix of the intent extras, which differs from the action prefix */
	private static final String EXTRA_PREFIX = "com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager";

	/**
	 * Loads a saved playlist and makes it the current one.
	 * <p>
	 * Uses the following intent extras:
	 * <ul>
	 * <li>{@link #PM_PARAM_FILENAME}</li>
	 * <li>{@link #PM_PARAM_MAX_AGE_MILLISECS}</li>
	 * </ul>
	 * 
	 */

	public static final String PM_ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	/**
	 * Starts the expansion of the currently loaded playlist from resource
	 * arrays, and optionally saves the result.
	 * <p>
	 * Uses the following intent extras:
	 * <ul>
	 * <li>{@link #PM_PARAM_FILES_RES_ID}</li>
	 * <li>{@link #PM_PARAM_TITLES_RES_ID}</li>
	 * <li>{@link #PM_PARAM_DESCRIPTIONS_RES_ID}</li>
	 * <li>{@link #PM_PARAM_TRACK_TYPES_RES_ID}</li>
	 * <li>{@link #PM_PARAM_FILENAME}</li>
	 * <li>{@link #PM_PARAM_SAVE_AFTER_EXPANDING}</li>
	 * </ul>
	 * 
	 */
	public static final String PM_ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String PM_ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String PM_ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	/**
	 * Creates an Intent to load the playlist saved under the provided
	 * filename, accepting a saved playlist of any age
	 * 
	 * @param context
	 *            context used to address the service
	 * @param filename
	 *            filename of the saved playlist
	 * @return {@code Intent} with {code PM_PARAM_FILENAME} and {code
	 *         PM_PARAM_MAX_AGE_MILLISECS} set accordingly
	 */

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PM_ACTION_LOAD, null, context, Audio154711_PlaylistManager.class);
		intent.putExtra(PM_PARAM_FILENAME, filename);
		// 0 means any age. It overrides PM_DEFAULT_MAX_AGE_MILLISECS, which applies only when the
		// extra is absent.
		intent.putExtra(PM_PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
		Intent intent = new Intent(PM_ACTION_EXPAND, null, context, Audio154711_PlaylistManager.class);
		intent.putExtra(PM_PARAM_FILENAME, filename);
		intent.putExtra(PM_PARAM_FILES_RES_ID, filesResId);
		intent.putExtra(PM_PARAM_TITLES_RES_ID, titlesResId);
		intent.putExtra(PM_PARAM_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(PM_PARAM_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(PM_PARAM_SAVE_AFTER_EXPANDING, save);
		return intent;
	}

	static Intent createSaveIntent(Context context, String filename) {
		Intent intent = new Intent(PM_ACTION_SAVE, null, context, Audio154711_PlaylistManager.class);
		intent.putExtra(PM_PARAM_FILENAME, filename);
		return intent;
	}

	static Intent createCancelIntent(Context context) {
		return new Intent(PM_ACTION_CANCEL, null, context, Audio154711_PlaylistManager.class);
	}

	/**
	 * Intent parameter to specify the filename of the saved playlist
	 */
	public static final String PM_PARAM_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

	/**
	 * Intent parameter to specify the maximum age in milliseconds of a saved
	 * playlist file; values of 0 or less accept any age
	 */
	public static final String PM_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	/**
	 * Maximum age, in milliseconds, used when the load intent does not
	 * specify one
	 */
	public static final long PM_DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Intent parameter for resource id of the string array with the file
	 * entries of the expanded playlist
	 */

	public static final String PM_PARAM_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

	/**
	 * Intent parameter for resource id of the string array with playlist and
	 * track titles
	 */
	public static final String PM_PARAM_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

	/**
	 * Intent parameter for resource id of the string array with playlist and
	 * track descriptions
	 */
	public static final String PM_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent parameter for resource id of the string array with track types
	 */
	public static final String PM_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent parameter for the flag indicating whether to save the expanded
	 * playlist. Use a boolean value with default {@code false}.
	 */
	public static final String PM_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast intent to indicate a playlist has been loaded successfully
	 */
	public static final String PM_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast intent to indicate a playlist could not be loaded
	 */
	public static final String PM_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast intent to indicate a playlist has been expanded successfully
	 */
	public static final String PM_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast intent to indicate a playlist has been saved successfully
	 */
	public static final String PM_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast intent sent if error in load, expand or save. Carries
	 * {@link #PM_PARAM_STATUS} and, where known, {@link #PM_PARAM_FILENAME} or
	 * {@link #PM_PARAM_PLAYLIST_ID}
	 */

	public static final String PM_BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

	/**
	 * Intent parameter with the playlist ID which is passed as part of the
	 * successful broadcast messages, or in case of error.
	 */
	public static final String PM_PARAM_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	/** Intent parameter with the name of the current playlist status */
	public static final String PM_PARAM_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	/** Name used for creating the manager shared preferences file */
	public static final String PLAYLIST_PREFERENCES = ACTION_PREFIX;
	/**
	 * Key used for saving the manager status in the shared preferences file
	 */
	private static final String PM_PLAYLIST_STATUS = "STATUS";

	/** Playlist manager status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reference to the loader and expander so we can forward possible
	 * cancellation requests
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;
	/** Reference to the current playlist */
	private static Playlist currentPlaylist;

	/**
	 * Get the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Read status from shared preferences
	 * 
	 * @return current PlaylistStatus, as stored in shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
		// An absent key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(PM_PLAYLIST_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PM_PLAYLIST_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Determine whether the expand process is running
	 * 
	 * @return {@code true} if the expand process is running
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine whether the load or expand processes are running.
	 * <p>
	 * <i>Load or expand</i> means it is determined by having started these
	 * processes through {@link #PM_ACTION_LOAD} or
	 * {@link #PM_ACTION_EXPAND}.
	 * 
	 * @return {@code true} if either process is running
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine whether the saving or expanding processes are running
	 * <p>
	 * <i>Saving or expanding</i> means it is determined by having started these
	 * processes through {@link #PM_ACTION_SAVE} or
	 * {@link #PM_ACTION_EXPAND}.
	 * 
	 * @return {@code true} if either process is running
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	public Audio154711_PlaylistManager() {
		super("Audio154711_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so destroying the service does not
		// cancel a save in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PM_ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so readers see LOADING even for a request
				// that then fails.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PM_PARAM_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is missing. Zero or less
				// accepts any age.
				long maxAge = intent.getLongExtra(PM_PARAM_MAX_AGE_MILLISECS, PM_DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);
					// A cancel from the flag, the loader or the expander all end in
					// CANCELLED_LOADING. The flag is set only in onStartCommand and never reset in
					// this class.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (result != null) {
							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PM_BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist already see the new playlist.
								currentPlaylist = result;
								broadcast.putExtra(PM_PARAM_FILENAME, filename);
								broadcast.putExtra(PM_PARAM_PLAYLIST_ID, result.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(PM_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The reason is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING (also when the loader failed without throwing), not
							// LOADING.
							broadcast.putExtra(PM_PARAM_STATUS, status.name());
							broadcast.putExtra(PM_PARAM_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
						return;
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (PM_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so the source cannot change during the expand.
				Playlist source = currentPlaylist;
				String playlistID = null;
				Playlist result = null;
				if (source != null) {
					playlistID = source.id;
					// All four ids are required. A missing extra gives 0, and getStringArray
					// throws Resources.NotFoundException for it.
					int filesId = intent.getIntExtra(PM_PARAM_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(PM_PARAM_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(PM_PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(PM_PARAM_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PM_PARAM_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(PM_PARAM_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.url);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								expander.artist = source.artist;
								expander.album = source.album;
								expander.genre = source.genre;
								expander.name = source.name;
								result = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancelled expand is reported as cancelled
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded result, before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PM_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcast.putExtra(PM_PARAM_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so listeners see EXPANDED first and
						// then SAVED or ERROR.
						if (save)
							savePlaylist(result, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (PM_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist source = currentPlaylist;
				// A null current playlist or filename ends in ERROR_SAVING.
				savePlaylist(source, intent.getStringExtra(PM_PARAM_FILENAME));
			}
			else if (PM_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests at once instead of queueing them behind the
	 * running work
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy, so the flags take effect at
		// once instead of waiting in the queue.
		if (intent != null && PM_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued. The empty CANCEL branch in onHandleIntent consumes
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load the playlist saved under {@code filename}.
	 * <p>
	 * Sets the status according to the result: {@code STALE} if the file is
	 * older than a positive {@code maxAgeMilliSecs}, {@code FRESH} on success,
	 * {@code NOT_FOUND} or {@code ERROR_LOADING} on failure.
	 * 
	 * @param filename
	 *            the filename of the saved Playlist
	 * @param maxAgeMilliSecs
	 *            the maximum age in milliseconds for the playlist, or 0 or
	 *            less for any age
	 * @return the loaded {@code Playlist}, or {@code null} if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading does not add to the age. Example:
				// maxAge 86,400,000 and a file written 25 hours ago gives age 90,000,000, which is
				// STALE. A negative age, from a timestamp in the future, is also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// Returns null, with the status left at LOADING after a cancel.
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				long age = now - loader.timestamp;
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					// Too old
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Called before the caller stores currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist data, String filename) {
		if (data != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel arriving now reaches the saving loader.
			// onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(data);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast sender
				Intent broadcast = new Intent();
				broadcast.setAction(PM_BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PM_PARAM_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Update the playlist status in shared preferences
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PM_PLAYLIST_STATUS, value.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(PM_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status at call time, so setStatus must come before every broadcastError.
		broadcast.putExtra(PM_PARAM_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(PM_PARAM_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(PM_PARAM_PLAYLIST_ID, playlistId);
		// LocalBroadcastManager delivers only to receivers in this process.
		broadcaster.sendBroadcast(broadcast);
	}

}
