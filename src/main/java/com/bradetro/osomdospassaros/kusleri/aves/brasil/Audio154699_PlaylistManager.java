/*
 * Runs playlist loading, expansion and saving as queued background work in an IntentService, and
 * reports each outcome through local broadcasts. Callers build intents with the static create
 * methods, and onHandleIntent dispatches on their action. LOAD reads a file into the shared static
 * current playlist, EXPAND builds a new playlist from that one using four string-array resources
 * and may save it, and SAVE writes the current playlist to a file. Progress is kept in a status
 * field mirrored into shared preferences, so other components can query it through readStatus and
 * the is helpers. A CANCEL intent acts at once in onStartCommand, flagging whatever loader or
 * expander the worker thread is running.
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

public class Audio154699_PlaylistManager extends IntentService
{
	/**
	 * Action names are built from prefix(), and onHandleIntent and onStartCommand match incoming
	 * intents against them.
	 */
	static final String ACTION_LOAD = prefix() + "action.LOAD";
	static final String ACTION_EXPAND = prefix() + "action.EXPAND";
	static final String ACTION_SAVE = prefix() + "action.SAVE";
	static final String ACTION_CANCEL = prefix() + "action.CANCEL";

	/**
	 * Extra keys are fixed literals rather than prefix() strings, so senders and receivers must
	 * use these constants and not rebuild the keys.
	 */
	static final String EXTRA_FILENAME = "com.sampledev.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.sampledev.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.sampledev.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.sampledev.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.sampledev.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast names also use prefix(). All of them are sent only through the
	 * LocalBroadcastManager, so only receivers registered in this app's process see them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = prefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = prefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = prefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = prefix() + "broadcast.ERROR";

	private static final String SHARED_PREFS = "com.sampledev.osomdospassaros.kusleri.aves.brasil.Audio154699.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every service instance and outlives onDestroy while the process
	 * lives. EXPAND and SAVE read it, so a LOAD or a setCurrentPlaylist call has to come first, or
	 * EXPAND ends in ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist;

	public Audio154699_PlaylistManager()
	{
		super("Audio154699_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. The 24-hour default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio154699_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * The four ids must name string-array resources, because onHandleIntent reads an absent id
	 * extra as 0. The save flag is ignored later when the filename is "".
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154699_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
		return intent;
	}

	static Intent createSaveIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_SAVE, null, context, Audio154699_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	static Intent createCancelIntent(Context context) {
		return new Intent(ACTION_CANCEL, null, context, Audio154699_PlaylistManager.class);
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy read and change them while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a CANCEL, it stays true for the rest of this instance's life, so any later LOAD
	 * or EXPAND it handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns null when the file is missing, stale or unreadable, or when the loader ends
	 * cancelled. In that last case the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// The clock is read before load() runs, so the age is measured from the start of
				// the read and not from its end.
				final long nowmillis = System.currentTimeMillis();

				this.loader.load(this, filename);

				if (! this.loader.isCancelled() && ! this.loader.hasFailed())
				{
					final long age = nowmillis - this.loader.timestamp;
					// With a max age of 3,600,000 and a timestamp two hours old, age is 7,200,000,
					// which exceeds the limit and gives STALE. A timestamp in the future makes age
					// negative, which is also STALE whenever a limit is set.
					if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs)
					{
						result = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The saving loader replaces this.loader, so a CANCEL or onDestroy during the save
			// targets it and not an earlier load.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			try
			{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached when the playlist is null, when the filename is null or empty, or when the write
		// throws. All three cases set ERROR_SAVING and send an error broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * The STATUS extra is read from this.status, so callers set the failure status first, as every
	 * call site here does.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field is set before the write to prefs, so a broadcast sent right after this call
	 * already carries the new value. commit() writes synchronously on the worker thread, so a
	 * readStatus call that follows sees the change.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until the service has stored a status. Stored names come only from
	 * status.name(), so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}

	public static String prefix()
	{
		return "com.sampledev.osomdospassaros.kusleri.aves.brasil.Audio154699.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Audio154699_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio154699_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
	 * with a save.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created before any intent is handled, because every branch of onHandleIntent can
		// broadcast.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left alone so it can finish writing. Only a load still in progress is
		// marked as cancelled.
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, one day, which fits in an int
				// before it is widened to long.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

					// Checked before the null result, because a cancelled load also returns null
					// and must be reported as CANCELLED_LOADING rather than as not loaded.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}

					else if (playlist == null)
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status holds NOT_FOUND, STALE or ERROR_LOADING, as set by
						// loadPlaylist, so receivers can tell why no playlist came back.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
					else
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							this.setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist basePlaylist = getCurrentPlaylist();

				// Taken before expansion, so the id in any error broadcast is the id of the base
				// playlist.
				String playlistId = (basePlaylist != null? basePlaylist.id : null);
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, and the later savePlaylist call then ends in
				// ERROR_SAVING.
				boolean save = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist playlist = null;

				if (basePlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				else if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, basePlaylist.id);
					return;
				}
				else
				{
					Resources resources = this.getResources();
					if (resources != null)
					{
						this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (this.expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// These four fields are carried over from the base playlist, so the
							// expanded playlist keeps them.
							this.expander.sourceUrl = basePlaylist.sourceUrl;
							this.expander.tag = basePlaylist.tag;
							this.expander.extra = basePlaylist.extra;
							this.expander.version = basePlaylist.version;

							playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked before the result, so a cancelled expansion is reported as
				// CANCELLED_EXPANDING even if a playlist was built.
				if (this.expander != null && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					// AudioService is told before the current playlist is replaced and the
					// broadcast is sent.
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						this.setCurrentPlaylist(playlist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
					}

					// Saving runs after the EXPANDED broadcast, so receivers get that broadcast
					// before the save status and its own SAVED or ERROR broadcast.
					if (save)
					{
						this.savePlaylist(playlist, filename);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself. Setting it here also makes the status
				// show SAVING before the current playlist is read.
				this.setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				this.savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// an earlier intent is still being handled. The intent is still passed to super, and
		// onHandleIntent ignores it when it is dequeued.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
