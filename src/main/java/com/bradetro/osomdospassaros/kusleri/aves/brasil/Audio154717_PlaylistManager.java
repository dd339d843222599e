/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by intents from the static create*Intent helpers. Each job records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences that the static getStatus and
 * is* queries read. Outcomes go out as local broadcasts carrying filename, playlist id or status
 * extras. The loaded or expanded playlist lives in a static field, and expansion rebuilds it from
 * that playlist plus four string-array resources, optionally saving afterwards. Cancel requests
 * arrive on the main thread through onStartCommand and flag whatever loader or expander the worker
 * is running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154717_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent compares against these exact strings, so any other action is ignored; the
	 * cancel action is acted on in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154717.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154717.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154717.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154717.PlaylistManager.action.CANCEL";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered with it in this
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154717.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154717.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154717.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154717.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name() of the status at send time, not an enum value.
	 */
	public static final String EXTRA_STATUS = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS";
	
	/**
	 * Name of the private preferences file that setStatus writes and getStatus reads.
	 */
	private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154717.PlaylistManager";
	public static String getPrefix() {
		return PLAYLIST_MANAGER_SHARED_PREFS + ".";
	}
	private static final String PREF_STATUS = "STATUS";
	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio154717_PlaylistManager() {
		super(Audio154717_PlaylistManager.class.getSimpleName());
	}

	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance and is what getCurrentPlaylist returns to
	 * other components.
	 */
	private static Playlist currentPlaylist;

	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio154717_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so loads built here accept
		// a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Each resource ID must name a string array; the save flag is ignored by onHandleIntent when
	 * filename is empty.
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154717_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
		return intent;
	}

	static Intent createSaveIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_SAVE, null, context, Audio154717_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	static Intent createCancelIntent(Context context) {
		return new Intent(ACTION_CANCEL, null, context, Audio154717_PlaylistManager.class);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
	 * If readHeader reports cancelled, the status stays LOADING; failed gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Stored in the field rather than a local so a cancel request or onDestroy can mark this
		// loader CANCELLED while load runs.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from the start of this request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;
				// Example: maxAgeMillis 60000 and a timestamp 90000 ms before now gives age 90000,
				// which is over the limit, so STALE; a timestamp in the future gives a negative
				// age and is also STALE.
				long age = now - loader.timestamp;
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService gets the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Missing file is reported as NOT_FOUND, kept apart from other I/O errors and
				// without a stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			// valueOf expects a stored enum name; setStatus always writes name(), so values
			// written here round-trip.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand job may end
		// with a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();

		// Must be ready before any intent is handled, since every branch of onHandleIntent ends in
		// a broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader, so this check keeps an
		// in-progress save from being marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread before the intent is queued, so the flags reach a job the
			// worker is already running.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is absent; createLoadIntent always supplies
			// 0.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			
			// A cancel that arrived during the load wins over its result, even if a playlist was
			// returned.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				// Broadcast successful loading
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status here is STALE, NOT_FOUND or ERROR_LOADING, the last also when the header
				// reported a failure.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			
			// Read once so a concurrent setCurrentPlaylist cannot change the source midway.
			Playlist thisPlaylist = currentPlaylist;
			if (thisPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = thisPlaylist.id;
			
			// Missing extras default to 0, which names no resource, so callers must supply all
			// four IDs.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: filename "" gives false whatever the extra says; a null filename passes
			// here and is then rejected in savePlaylist as ERROR_SAVING.
			boolean saveAfterExpanding = ("".equals(filename) ? false : true) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
			// A cancelled expansion reports CANCELLED_EXPANDING and stops here
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, thisPlaylist.id);
				return;
			} else if (thisPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander copies id, name and the four text fields from the current
					// playlist; only the track lists come from resources.
					expander = new PlaylistExpander(thisPlaylist.id, thisPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = thisPlaylist.description;
						expander.notes = thisPlaylist.notes;
						expander.details = thisPlaylist.details;
						expander.extras = thisPlaylist.extras;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
				
			// Checked before the null test so a cancelled expansion is reported as cancelled, not
			// as an error.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}			
			
			// Successful expanding
			setStatus(PlaylistStatus.EXPANDED);

			// AudioService receives the expanded playlist. currentPlaylist is
			// replaced only below.
			AudioService.onPlaylistExpanded(playlist);
			
			// Broadcast successful expanding
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
				
			// Save playlist to file
			if (saveAfterExpanding) {
				// Runs after the expanded broadcast, so receivers learn of the expansion before
				// the save finishes or fails.
				savePlaylist(playlist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever currentPlaylist holds when this intent is handled, not when it was
			// sent.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input gives ERROR_SAVING with an error broadcast instead of an exception.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// The loader built from a playlist is the writer; assigning it to the field lets onDestroy
		// see the save in progress.
		loader = new PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a getStatus call right after sees the new value;
				// this runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first, because the broadcast carries the current status name; null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
