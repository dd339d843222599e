/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported through local broadcasts, and a status enum is persisted in shared
 * preferences so other components can poll it through the static helpers. Callers build requests
 * with the static create methods, and onHandleIntent dispatches on the action. Load and expand
 * store their result in the static currentPlaylist, and expand and save read from it, so a
 * successful load or a setCurrentPlaylist call must come before them. Cancel requests are
 * intercepted in onStartCommand on the main thread and set flags that the worker checks after each
 * long step.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bradetro.osomdospassaros.kusleri.aves.brasil.Playlist.PlaylistExpander;
import com.bradetro.osomdospassaros.kusleri.aves.brasil.Playlist.PlaylistLoader;
import com.bradetro.osomdospassaros.kusleri.aves.brasil.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154698_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, which getActionPrefix exposes so
	 * receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154698.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PREFS_FILE = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154698.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Both are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read and cancel them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
	 * read it to report which failure occurred.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	// last loaded or expanded playlist
	private static Playlist currentPlaylist;

	public Audio154698_PlaylistManager() {
		super("Audio154698_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in load. The one-day default in onHandleIntent
	 * applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio154698_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The expand branch passes each ID to getStringArray, so each must name a string-array
	 * resource; the arrays are handed together to the expander.
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154698_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
		return intent;
	}

	static Intent createSaveIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_SAVE, null, context, Audio154698_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	static Intent createCancelIntent(Context context) {
		return new Intent(ACTION_CANCEL, null, context, Audio154698_PlaylistManager.class);
	}

	/**
	 * Returns null whenever the playlist is stale, missing, failed or cancelled; the reason is
	 * recorded only through setStatus. The time is taken before loading, so load time counts
	 * toward the age.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// the age exceeds the limit and the result is STALE. A negative age, from a
					// timestamp later than now, is also treated as stale.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the load before the caller's broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// Checked separately because the first branch is skipped on failure and would
				// leave the status as LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				String statusStr = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not an enum
				// constant name.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void save(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips straight to the error path
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					// Returning here is what keeps a successful save from falling through to
					// ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so once setStatus returns, readStatus in any component sees
		// the new value.
		SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status already set by the caller goes into the broadcast, so callers must call setStatus
	 * before this.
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
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work without
	 * a running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sent by this class goes through this instance, so it must be set before
		// any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader busy saving is not marked cancelled, so a save in progress is left to run to
		// the end.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day. It is used only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist;
				if (filename != null && !"".equals(filename)) {
					playlist = load(filename,maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation can come from the service flag, the loader or the expander. Any one
				// of them turns the result into CANCELLED_LOADING, even if a playlist was loaded.
				if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							// inform that we have loaded the playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// inform that the playlist has not been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status holds whatever load left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources resources;
				// Expansion works on the in-memory current playlist, not on a file, so nothing is
				// reloaded here.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String[] originalFiles;
				String[] originalTitles;
				String[] originalDescriptions;
				String[] originalTrackTypes;
				String playlistId;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfterExpanding;

				if (playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A null filename still counts as a save request, because !"".equals(null) is
				// true. save then rejects it and reports ERROR_SAVING.
				saveAfterExpanding = saveAfterExpanding && !"".equals(filename);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null){
					resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							originalFiles = resources.getStringArray(filesResId);
							originalTitles = resources.getStringArray(titlesResId);
							originalDescriptions = resources.getStringArray(descriptionsResId);
							originalTrackTypes = resources.getStringArray(trackTypesResId);
							// Carries the playback index, position, shuffle and repeat settings
							// over, so the expanded playlist resumes where the original stood.
							expander.currentIndex = playlist.currentIndex;
							expander.position = playlist.position;
							expander.shuffle = playlist.shuffle;
							expander.repeat = playlist.repeat;
							expandedPlaylist = expander.expand(originalFiles, originalTitles, originalDescriptions, originalTrackTypes).build();
						}
					}
				}

				// Checked after expand returns, because a cancel from onStartCommand can arrive
				// while the expansion runs.
				if (expander != null && expander.isCancelled()) {
					// expanding was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist is replaced and the broadcast is
					// sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// inform that we have expanded the playlist
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// The expanded broadcast has already gone out, so a save failure sends a
						// separate error broadcast after it.
						save(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was last loaded, expanded or set through
				// setCurrentPlaylist.
				save(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// NOP, handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
		// effect while an earlier request is still running.
		if (intent != null) {
			// handle a cancel action here so that we can cancel without processing other queued actions
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super below, so it is also queued and
				// reaches the empty branch in onHandleIntent.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
