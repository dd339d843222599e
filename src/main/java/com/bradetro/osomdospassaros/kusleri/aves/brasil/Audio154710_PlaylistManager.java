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
 * An IntentService subclass for handling asynchronous task requests in a service on a separate
 * handler thread.
 */
public class Audio154710_PlaylistManager extends IntentService
{
	/**
	 * Request actions; each begins with the text returned by getActionPrefix.
	 */
	private static final String ACTION_LOAD = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154710.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154710.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154710.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154710.PlaylistManager.action.SAVE";

	private static final String PREFS_NAME = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154710.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Shared start of every outgoing broadcast action; receivers read EXTRA_STATUS, EXTRA_FILENAME
	 * and EXTRA_PLAYLIST_ID from these broadcasts.
	 */
	private static final String ACTION_BROADCAST = "com.example.osomdospassaros.kusleri.aves.brasil.Audio154710.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_BROADCAST + "ERROR";

	private static final String EXTRA_FILENAME = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESOURCE_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Defaults:
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Set in onCreate; every broadcast below goes through it, so it is only delivered inside this
	 * app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives each service instance and stays readable through
	 * getCurrentPlaylist; replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Hold the worker in progress so onStartCommand and onDestroy can cancel it from another
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	public Audio154710_PlaylistManager()
	{
		super("Audio154710_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file without an age limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio154710_PlaylistManager.ACTION_LOAD, null, context, Audio154710_PlaylistManager.class);
		intent.putExtra(Audio154710_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra falls back to the 24-hour default.
		intent.putExtra(Audio154710_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Resource ids must name string arrays; the expand step reads all four. Saving is only done
	 * when save is true and filename is not empty.
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
		Intent intent = new Intent(Audio154710_PlaylistManager.ACTION_EXPAND, null, context, Audio154710_PlaylistManager.class);
		intent.putExtra(Audio154710_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio154710_PlaylistManager.EXTRA_FILES_RESOURCE_ID, filesResId);
		intent.putExtra(Audio154710_PlaylistManager.EXTRA_TITLES_RESOURCE_ID, titlesResId);
		intent.putExtra(Audio154710_PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID, descriptionsResId);
		intent.putExtra(Audio154710_PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID, trackTypesResId);
		intent.putExtra(Audio154710_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, save);
		return intent;
	}

	static Intent createSaveIntent(Context context, String filename) {
		Intent intent = new Intent(Audio154710_PlaylistManager.ACTION_SAVE, null, context, Audio154710_PlaylistManager.class);
		intent.putExtra(Audio154710_PlaylistManager.EXTRA_FILENAME, filename);
		return intent;
	}

	static Intent createCancelIntent(Context context) {
		return new Intent(Audio154710_PlaylistManager.ACTION_CANCEL, null, context, Audio154710_PlaylistManager.class);
	}

	/**
	 * Returns null when loading fails, is cancelled or the file is stale; the reason is left in
	 * status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
			return playlist;

		try
		{
			final long start = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.hasFailed())
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			if(!loader.isCancelled() && !loader.hasFailed())
			{
				// Age of the stored file, measured from when this load began.
				final long age = start - loader.timestamp;
				// Example: a file stamped 10 hours before start with the 86,400,000 ms default
				// gives age 36,000,000, which is recent; a timestamp later than start gives a
				// negative age, which counts as stale unless the limit is 0 or below.
				boolean recent = (maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs));
				if(!recent)
				{
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent stores the playlist and sends the
				// loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch(FileNotFoundException e)
		{
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the state persisted by setStatus; returns UNKNOWN when nothing is stored yet. A stored
	 * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(Audio154710_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if((settings != null) && settings.contains(Audio154710_PlaylistManager.STATUS))
		{
			String statusName = settings.getString(Audio154710_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix()
	{
		// Common prefix of the request and broadcast action strings, usable for filtering by
		// prefix.
		return "com.example.osomdospassaros.kusleri.aves.brasil.Audio154710.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Rejects a null playlist, for example when ACTION_SAVE arrives before anything was
		// loaded, and a null or empty filename.
		if((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader is built around the playlist to be written rather than read.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent;
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory status and persists it with a synchronous commit, so a readStatus call
	 * made right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences settings = getSharedPreferences(Audio154710_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(Audio154710_PlaylistManager.STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status, so callers must call setStatus before this. The filename and id
	 * extras are only added when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks use the persisted status, so they work from any context and reflect the last
	 * state written, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.EXPANDING));
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running or queued load is marked cancelled, but not while saving, so a file being
		// written is left to finish. A running or queued expansion is cancelled.
		if((status != PlaylistStatus.SAVING) && (loader != null) && ( (loader.isRunning()) || (loader.isPending())))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((expander != null) && ((expander.isRunning() || expander.isPending())))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 * @param intent The value passed to
	 * {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// LOAD: validate the filename, load, then send one of three outcomes: cancelled as an
			// error, not loaded with the status, or loaded with the playlist id.
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				Intent broadcast;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any cancel flag set while loading overrides the load result, including a
				// playlist that loaded successfully.
				if(cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(playlist == null)
				{
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}

				if(playlist != null)
				{
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// EXPAND: replace the current playlist with one built from four resource string
				// arrays, optionally saving it afterwards.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				playlist = Audio154710_PlaylistManager.getCurrentPlaylist();
				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// A missing id extra becomes 0, which is not a valid resource id, so
				// getStringArray would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test; savePlaylist then rejects it and
				// reports ERROR_SAVING.
				final boolean save = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				if(cancelled)
				{
					// Return here, so the cancel is not also reported as an expanding error below
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null)
				{
					Resources res = getResources();
					if(res != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// Copy the source playlist's metadata so the expanded playlist keeps
							// it.
							expander.description = playlist.description;
							expander.version = playlist.version;
							expander.creator = playlist.creator;
							expander.created = playlist.created;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expansion because a cancel from onStartCommand can arrive while
				// expand runs.
				if((expander != null) && (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(expandedPlaylist != null)
				{
					// Order: status, then AudioService, then the shared field and broadcast, then
					// the optional save. The save changes the status again to SAVING and then
					// SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if(expandedPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if(save)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is currently shared, whether it was loaded or expanded.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a request the worker is busy
			// with sees the cancel flags immediately. The cancel intent is still passed on to
			// onHandleIntent, where it does nothing.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
		// Passing every intent to the superclass is what queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
