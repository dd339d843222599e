/*
 * Runs playlist work one request at a time on the background thread of an IntentService. The work
 * is loading a saved playlist from a file, expanding the current playlist from string-array
 * resources, and saving it to a file. Callers build requests with the static create methods and
 * onHandleIntent dispatches them by action, while onStartCommand handles cancel at once so it can
 * flag work already in progress. Progress is persisted as a status name in private shared
 * preferences for getStatus and the is helpers, and each outcome is announced by a local
 * broadcast. The loaded or expanded playlist lives in a static field that callers also read and
 * write.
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
 * PlaylistManager
 * IntentService implementation of a extensible playlist loader/manager/expander.
 */
public class Audio154692_PlaylistManager extends IntentService {

	/**
	 * Name of the shared preferences file that holds the status, read and written by both
	 * setStatus and getStatus.
	 */
	private static final String PREFERENCES_NAME = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154692.PlaylistManager";
	private static final String ACTION_PREFIX = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154692.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.";

	// Actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Action parameters
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Broadcast extras
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Key under which setStatus stores the enum constant name; getStatus turns it back into a
	 * value with valueOf, so only constant names may be stored here.
	 */
	private static String statusPrefKey = "STATUS";
	/**
	 * Static, so it outlives service instances: a successful load sets it, a successful expand
	 * replaces it, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
	 * name, so setStatus must run before them to report the right reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Shown code only ever sets this to true, so after a cancel every later load or expand on the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio154692_PlaylistManager() {
		super("Audio154692_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
	 * maxAge is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio154692_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Each id must name a string-array resource; onHandleIntent reads them as files, types, titles
	 * and descriptions and passes them to the expander.
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154692_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
		return intent;
	}

	static Intent createSaveIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_SAVE, null, context, Audio154692_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	static Intent createCancelIntent(Context context) {
		return new Intent(ACTION_CANCEL, null, context, Audio154692_PlaylistManager.class);
	}

	/**
	 * Validates its input, wraps the playlist in a loader that writes it, and sends
	 * BROADCAST_PLAYLIST_SAVED with the filename on success. A null playlist, null or empty
	 * filename, or IOException instead sets ERROR_SAVING and sends BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVED);

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Updates the field and the preference together; commit writes synchronously, so getStatus in
	 * another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings == null) {
			return;
		}

		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}

		editor.putString(statusPrefKey, status.name());
		editor.commit();
	}

	/**
	 * The status extra carries the current status name, letting a receiver tell apart
	 * ERROR_LOADING, CANCELLED_EXPANDING, ERROR_SAVING and the like.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
	 * name would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(
		ContextWrapper context) {
			
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(statusPrefKey)) {
			status = PlaylistStatus.valueOf(settings.getString(statusPrefKey, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return Audio154692_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio154692_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy saving because an expand request can end by saving the result.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this, so it must be set before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still running while status is SAVING is left alone, so a save in progress is
		// not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86,400,000 ms (24 × 60 × 60 × 1000) applies only when the extra is
			// absent; createLoadIntent always sends 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after loading returns so that a cancel arriving during the load wins;
			// CANCELLED_LOADING replaces any status loadPlaylist set.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					Audio154692_PlaylistManager.currentPlaylist = playlist;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				// The status extra gives the reason loadPlaylist stored, such as STALE, NOT_FOUND
				// or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = Audio154692_PlaylistManager.currentPlaylist;
			Playlist newPlaylist = null;
			String playlistId = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			playlistId = playlist.id;
			// A missing extra leaves 0, which is not a valid resource id, so the matching
			// getStringArray call below would throw.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still yields true here, because "".equals(null) is false;
			// savePlaylist then rejects it and reports ERROR_SAVING.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.sourceDir);

					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesId);
						String[] types = resources.getStringArray(typesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descsId);

						// Carries over directories, source URL and mode so the expanded playlist
						// keeps the settings of the one it was built from.
						playlistExpander.baseDir = playlist.baseDir;
						playlistExpander.outputDir = playlist.outputDir;
						playlistExpander.sourceUrl = playlist.sourceUrl;
						playlistExpander.mode = playlist.mode;
						newPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
					}
				}
			}

			// The expander can be cancelled from onStartCommand while expand runs, in which case
			// any built result is dropped.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, then the static playlist is replaced and receivers
				// are notified.
				AudioService.onPlaylistExpanded(newPlaylist);
															
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										
					Audio154692_PlaylistManager.currentPlaylist = newPlaylist;
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(newPlaylist, filename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Audio154692_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			/*
			 * Handled in onStartCommand.
			 */
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		final String action = intent.getAction();
		// Handled here, not in onHandleIntent, so it takes effect while an earlier request is
		// still running on the worker thread; the queued cancel intent later reaches
		// onHandleIntent and does nothing there.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or an
	 * IOException occurs. Each case except cancel also sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}

		Playlist playlist = null;
		try {
			// Time is taken before the load, so a slow read does not add to the measured age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Example: timestamp 1,000 and now 5,000 give age 4,000, which is stale for maxAge
			// 3,000; a timestamp later than now gives a negative age and is also stale.
			long age = now - playlistLoader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Only a fresh load notifies AudioService; onHandleIntent stores the playlist in the
			// static field afterwards unless a cancel is detected.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
}
