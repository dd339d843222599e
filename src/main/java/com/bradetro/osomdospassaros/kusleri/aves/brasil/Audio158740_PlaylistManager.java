/*
 * Runs load, expand and save requests for a playlist on an IntentService worker thread, one
 * request at a time. It keeps the resulting playlist in a static field that the rest of the app
 * shares, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action:
 * LOAD goes through loadPlaylist and a PlaylistLoader, EXPAND builds a PlaylistExpander from four
 * string-array resources, and SAVE goes through savePlaylist. Every step records its
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * query it through the static getStatus helpers. EXPAND and SAVE act on whatever playlist an
 * earlier LOAD or EXPAND stored.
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

public class Audio158740_PlaylistManager extends IntentService {

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast below has
	 * a manager to send through.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
	 * main thread; broadcastError copies its current name into each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request on the main thread and read by the LOAD and EXPAND branches on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue of intents
	 * is empty.
	 */
	private static Playlist currentPlaylist;

	/** @return The prefix of this service's action and broadcast names. */
	public static String getPrefix() {
		return "com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.";
	}

	public Audio158740_PlaylistManager() {
		super("Audio158740_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled unless the status is SAVING, so an in-progress
		// save is left to finish; the expander is cancelled whenever it is still active.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning()
				|| this.loader.isPending()))
			this.loader.state = (Playlist.PlaylistLoader.LoaderState.CANCELLED);
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}

	/**
	 * Cancels a currently loading/expanding/saving playlist.
	 */
	@Override
	public int onStartCommand(final Intent intent,int flags,int startId) {
		// Cancel is handled here rather than in onHandleIntent because the worker handles intents
		// in order, so a queued cancel would only run after the work it is meant to stop.
		if (intent!=null&&"com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled=true;
			if (this.loader!=null)
				this.loader.state = (Playlist.PlaylistLoader.LoaderState.CANCELLED);
			if (this.expander!=null)
				this.expander.cancel();
			this.stopSelf();
		}
		// The cancel intent is still queued by the superclass, but its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 86400000 ms (24 hours); createLoadIntent
				// always sends 0, which turns the age check in loadPlaylist off.
				final long maxAgeMillisecs = intent.getLongExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename fails at once; with null, the error broadcast carries
				// no filename extra.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns and takes precedence over a
					// playlist that did load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so receivers that call getCurrentPlaylist see the
						// new playlist.
						Audio158740_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME",filename);
						broadcast.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME",filename);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio158740_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expanded = null;
					// Missing resource ids default to 0 and are passed to getStringArray
					// unchanged.
					int fileNamesId = intent.getIntExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,playlist.id);
						return;
					} else if (playlist!=null) {
						Resources r = this.getResources();
						if (r!=null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
							if (expander != null) {
								String[] fileNames = r.getStringArray(fileNamesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r.getStringArray(descriptionsId);
								String[] types = r.getStringArray(trackTypesId);
								// Copies the current track, repeat, shuffle and position, so the
								// expanded playlist keeps the playback state of the one it
								// replaces.
								expander.currentTrack = playlist.currentTrack;
								expander.repeat=playlist.repeat;
								expander.shuffle=playlist.shuffle;
								expander.position = playlist.position;
								expanded = expander.expand(fileNames, titles, descriptions, types).build();
							}
						}
					}
					// As with loading, a cancelled expander wins over any result it produced.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if(expanded!=null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast goes out
						// and before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expanded);
						Intent broadcast = new Intent();
						broadcast.setAction("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio158740_PlaylistManager.currentPlaylist = expanded;
						broadcast.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID",expanded.id);
						this.broadcastManager.sendBroadcast(broadcast);
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// the status then moves on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded,filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null,playlistId);
					}
				} else {
					// No stored playlist means nothing to expand, so the error carries neither a
					// filename nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null,null);
				}
			} else if ("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves the stored playlist; if no playlist has been loaded, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(Audio158740_PlaylistManager.currentPlaylist,intent.getStringExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME"));
			} else if ("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	private void savePlaylist(final Playlist playlist,final String filename) {
		// A null playlist or a null or empty filename skips the save, leaves the loader field
		// unchanged and goes straight to the error broadcast.
		boolean error = playlist == null || filename == null || "".equals(filename);
		if (!error) {
			this.setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see the running loader; onDestroy leaves it alone
			// while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this,filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME",filename);
					this.broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
		}
		if (error) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	private Playlist loadPlaylist(final String filename,final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long time = System.currentTimeMillis();
				this.loader.load(this,filename);
				if (this.loader.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				if (!this.loader.isCancelled()&&!this.loader.hasFailed()) {
					long age = time - this.loader.timestamp;
					// A positive maximum age turns the check on, and a timestamp in the future
					// (negative age) also counts as stale. Example: with a 86400000 ms limit and a
					// playlist saved 25 hours earlier, the age is 90000000, which exceeds the
					// limit, so the status is STALE and null is returned.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh, complete, uncancelled load yields a playlist, and
						// AudioService is told about it here.
						playlist = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		// Null on a stale, failed, cancelled or missing playlist; the status tells which case
		// occurred.
		return playlist;
	}

	/**
	 * Static accessors let other classes read or replace the playlist that EXPAND and SAVE act on.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio158740_PlaylistManager.currentPlaylist = playlist;
	}

	static Intent createLoadIntent(final Context context,final String filename) {
		Intent intent = new Intent("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.action.LOAD", null, context, Audio158740_PlaylistManager.class);
		intent.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 disables the staleness check, so a load started this way never
		// reports STALE.
		intent.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
		Intent intent = new Intent("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.action.EXPAND", null, context, Audio158740_PlaylistManager.class);
		intent.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID", filesResId);
		intent.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		intent.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		intent.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
		intent.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", save);
		return intent;
	}

	static Intent createSaveIntent(Context context, String filename) {
		Intent intent = new Intent("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.action.SAVE", null, context, Audio158740_PlaylistManager.class);
		intent.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
		return intent;
	}

	static Intent createCancelIntent(Context context) {
		return new Intent("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.action.CANCEL", null, context, Audio158740_PlaylistManager.class);
	}

	/**
	 * commit writes synchronously, so by the time setStatus returns, getStatus in another
	 * component reads the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends the status field's value at the time of the call, so every caller sets the status
	 * first; the filename and id are added only when they are non-null.
	 */
	private void broadcastError(final String filename,final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio158740.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) {
			broadcast.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME",filename);
		}
		if (playlistId!=null) {
			broadcast.putExtra("com.bradetro.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

}
