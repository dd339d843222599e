/*
 * Runs playlist loading, expansion from string-array resources and saving one request at a time on
 * the IntentService worker thread, and reports each outcome through local broadcasts. Callers
 * build requests with the static create*Intent factories, and onHandleIntent dispatches on the
 * action. Progress is written by setStatus to private SharedPreferences, which readStatus and the
 * is* helpers read back from any context. The static currentPlaylist carries a playlist from a
 * load into later expand and save requests. Cancel requests are acted on in onStartCommand on the
 * main thread, which sets flags that the worker checks after each step.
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

public class Audio154702_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by action and broadcast names; getPrefix exposes it so receivers can build the
	 * same broadcast action strings.
	 */
	private static final String PREFIX = "com.appmaker.osomdospassaros.kusleri.aves.brasil.Audio154702.PlaylistManager.";
	// Extras use a prefix without the "Audio154702" part
	private static final String EXTRA_PREFIX = "com.appmaker.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.";
	/**
	 * Preferences file that stores the last status under STATUS_PREF.
	 */
	private static final String PREFS_NAME = "com.appmaker.osomdospassaros.kusleri.aves.brasil.Audio154702.PlaylistManager";
	/**
	 * Assigned in onCreate; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR = PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String STATUS = EXTRA_PREFIX + "STATUS";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy mark it cancelled from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a cancel request and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance; set by successful loads and expansions, read by
	 * expand and save requests.
	 */
	private static Playlist currentPlaylist;

	public Audio154702_PlaylistManager() {
		super("Audio154702_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or is unreadable. On
	 * cancel the status is left as it was.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Time is taken before reading, so the age is measured against the moment the load
				// started.
				long curTimeMillis = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return null;
				}
				long age = curTimeMillis - this.loader.timestamp;
				// maxAgeMillis of 0 or less skips the age check. With a limit of 86400000 and a
				// timestamp 90000000 ms old, age exceeds the limit and the result is STALE; a
				// negative age, from a timestamp in the future, is also stale.
				if (maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis)) {
					Playlist playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before the caller sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				setStatus(PlaylistStatus.STALE);
				return null;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status first; file name and id are added
	 * only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, this.status.name());
		if (fileName != null) {
			intent.putExtra(FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, such as a save before any load, or a null or empty name fails without
		// touching storage.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Saving goes through a loader wrapping the playlist; storing it in the field lets a
		// cancel reach it.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(FILENAME, fileName);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio154702_PlaylistManager.class);
		intent.putExtra(FILENAME, fileName);
		// A max age of 0 disables the staleness check; only an intent missing this extra gets the
		// 24-hour default below.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The four ids name string-array resources; save is ignored when fileName is empty.
	 */
	static Intent createExpandIntent(Context context, String fileName, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154702_PlaylistManager.class);
		intent.putExtra(FILENAME, fileName);
		intent.putExtra(FILES_RES_ID, filesResId);
		intent.putExtra(TITLES_RES_ID, titlesResId);
		intent.putExtra(DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(SAVE_AFTER_EXPANDING, save);
		return intent;
	}

	static Intent createSaveIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_SAVE, null, context, Audio154702_PlaylistManager.class);
		intent.putExtra(FILENAME, fileName);
		return intent;
	}

	static Intent createCancelIntent(Context context) {
		return new Intent(ACTION_CANCEL, null, context, Audio154702_PlaylistManager.class);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String fileName;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(FILENAME);
				// 86400000 ms is 24 hours.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Checked after the load because a cancel from the main thread can land while it
				// runs; in that case CANCELLED_LOADING is reported instead of a load result.
				if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers can call getCurrentPlaylist
						// straight away.
						currentPlaylist = playlist;
						loadedIntent.putExtra(FILENAME, fileName);
						loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
						return;
					}
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here tells why nothing was returned, for example STALE or
					// NOT_FOUND.
					notLoadedIntent.putExtra(STATUS, this.status.name());
					notLoadedIntent.putExtra(FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist; expanding needs one loaded or set beforehand.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(FILENAME);
					// A null file name passes this check; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								// Playback state is copied so the expanded playlist keeps shuffle,
								// repeat, track and position.
								playlistExpander.shuffle = sourcePlaylist.shuffle;
								playlistExpander.repeat = sourcePlaylist.repeat;
								playlistExpander.currentTrack = sourcePlaylist.currentTrack;
								playlistExpander.currentPosition = sourcePlaylist.currentPosition;
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expansion because a cancel can arrive while expand runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers read the expanded playlist.
						currentPlaylist = expanded;
						expandedIntent.putExtra(PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
						// Saving comes after the broadcast, so PLAYLIST_EXPANDED always precedes
						// PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(expanded, fileName);
						}
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// No current playlist: the error carries neither file name nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel reaches a request still
		// running on the worker; the queued cancel intent itself does nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled unless the status is SAVING, so a save in
		// progress is left to finish.
		if (!(status == PlaylistStatus.SAVING || loader == null || !(loader.isRunning() || loader.isPending()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// A running or pending expander is cancelled whatever the status.
		if (!(expander == null || !(expander.isRunning() || expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Gives UNKNOWN when no status was ever stored, otherwise the last value written by setStatus,
	 * even after the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return (sharedPreferences == null || !sharedPreferences.contains(STATUS_PREF)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audio154702_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status, so the answer reflects the last setStatus call rather than whether
	 * the service is alive.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio154702_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio154702_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
