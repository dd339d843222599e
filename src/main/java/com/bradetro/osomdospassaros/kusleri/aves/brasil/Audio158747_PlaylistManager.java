/*
 * Runs playlist load, expand and save jobs as an IntentService, handling one queued intent at a
 * time on a worker thread, and reports each outcome through local broadcasts. Callers build
 * intents with the static create methods. onHandleIntent dispatches on the action to loadPlaylist
 * or savePlaylist and keeps the result in the static currentPlaylist, which getPlaylist returns
 * and which EXPAND and SAVE operate on. Every state change goes through setStatus, which writes
 * the status both to a field and to shared preferences, so the static helpers can read it without
 * a service instance. A CANCEL intent is acted on in onStartCommand, before it is queued, by
 * flagging the service and the active loader or expander.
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

public class Audio158747_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every instance and by the static getPlaylist and setPlaylist. A successful LOAD or
   * EXPAND replaces it, and EXPAND and SAVE read it, so a playlist must be loaded or set before
   * either of those runs.
   */
  private static Playlist currentPlaylist;
  /**
   * Last status passed to setStatus. broadcastError and the not-loaded broadcast report this
   * field, not the preferences copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The loader and expander of the job in progress are kept in fields so that onStartCommand and
   * onDestroy, which run on the main thread, can cancel them. Volatile makes the worker thread's
   * assignments visible there.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent in onStartCommand. onHandleIntent checks it after a load and
   * before an expansion.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  public Audio158747_PlaylistManager()
  {
    super("Audio158747_PlaylistManager");
  }
  
  /**
   * The max age is fixed at 0 here, so the one-day default that onHandleIntent falls back to never
   * applies to intents built by this method.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.LOAD", null, context, Audio158747_PlaylistManager.class);
    intent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * The four ids are later read with getStringArray, so each must name a string-array resource.
   * save asks for the expanded playlist to be written to filename afterwards.
   */
  static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
    Intent intent = new Intent("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.EXPAND", null, context, Audio158747_PlaylistManager.class);
    intent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID", filesResId);
    intent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
    intent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
    intent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
    intent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", save);
    return intent;
  }

  static Intent createSaveIntent(Context context, String filename) {
    Intent intent = new Intent("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.SAVE", null, context, Audio158747_PlaylistManager.class);
    intent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
    return intent;
  }

  /**
   * Its action is intercepted in onStartCommand. When it later reaches onHandleIntent, nothing
   * more is done with it.
   */
  static Intent createCancelIntent(Context context) {
    return new Intent("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.CANCEL", null, context, Audio158747_PlaylistManager.class);
  }
  
  /**
   * Returns the playlist and sets FRESH only when it loaded and is young enough. Otherwise it
   * returns null, with STALE, ERROR_LOADING or NOT_FOUND recording why.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Stored in the field before loading so that a CANCEL arriving mid-load can flag this loader.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled open returns null without changing the status, so the caller decides
        // what to report.
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // Example: with maxAgeMillis 86400000 (one day) and a timestamp 25 hours before now, age
          // is 90000000 and the playlist is STALE. A timestamp later than now gives a negative age
          // and is also STALE.
          long age = now - loader.timestamp;
          // A maximum age of zero or less accepts the saved playlist at any age
          if ((0L < maxAgeMillis) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here, before onHandleIntent stores it and
          // broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // Reached for a cancelled or failed load; only a failure changes the status.
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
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
    return playlist;
  }
  
  /**
   * Reads the status persisted by setStatus, so it works from any context without a running
   * service. Returns UNKNOWN if none has been stored yet. A stored name with no matching constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      if (preferences.contains("STATUS")) {
        status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.";
  }
  
  /**
   * Replaces the shared playlist that EXPAND and SAVE work on, without changing the status or
   * sending a broadcast.
   */
  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * On success, sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
   * null or empty filename, or an IOException instead ends in ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field, where onDestroy skips cancelling it while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Updates both the field and the preferences copy. commit writes synchronously, so a getStatus
   * from another thread sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reports the current status field, so callers must set the error status first. filename and
   * playlistId are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These helpers go by the persisted status, so they reflect the last status any instance set,
   * even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because every broadcast uses it, and onCreate runs before any intent is
    // handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is left alone, so destroying the service does not mark a save
    // cancelled. A pending or running load or expansion is cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the worker thread, one intent at a time in arrival order, so a SAVE queued after a
   * successful LOAD sees the loaded playlist.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is set before the filename is checked, so isLoadingOrExpanding is true for the
        // whole request.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME");
        // The default, 86400000 ms or 24 hours, applies only when the extra is absent.
        long maxAgeMillis = intent.getLongExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // A cancel seen after loading overrides any status loadPlaylist set, including FRESH, and
        // the loaded playlist never becomes current.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist == null) {
            return;
          }
          Intent broadcast = new Intent();
          broadcast.setAction("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The shared playlist is replaced before broadcasting, so a receiver calling getPlaylist
          // gets this one.
          currentPlaylist = playlist;
          broadcast.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(broadcast);
          return;
        }
        // Covers stale, missing and unreadable files; the status extra tells receivers which case
        // applied.
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
        return;
      }
      if ("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the shared playlist, so without a prior load or setPlaylist it
        // fails at once with ERROR_EXPANDING and no id.
        Playlist source = currentPlaylist;
        if (source == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = source.id;
        // A missing id defaults to 0, which getStringArray rejects with
        // Resources.NotFoundException.
        int filesResId = intent.getIntExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME");
        // An empty filename turns saving off here. A null one passes this test and then fails in
        // savePlaylist with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expanded;
        // A cancel that arrived before this point ends the request before any resources are read.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          expanded = null;
          return;
        }
        else if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Assigned to the field before expanding, so a CANCEL or onDestroy can stop it while
            // expand runs. The source's artist, genre, album and year carry over to the result.
            expander = new Playlist.PlaylistExpander(source.id, source.name);
            if (expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.artist = source.artist;
              expander.genre = source.genre;
              expander.album = source.album;
              expander.year = source.year;
              expanded = expander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
        // Cancellation is checked before the null test, so a cancelled run reports
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // The steps run in this order: status EXPANDED, AudioService notified, shared playlist
        // replaced, broadcast sent, then the optional save. The save moves the status on to SAVING
        // and then SAVED or ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          broadcast.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          broadcastManager.sendBroadcast(broadcast);
        }
        if (saveAfterExpanding) {
          savePlaylist(expanded, filename);
        }
        return;
      }
      if ("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever playlist is current. savePlaylist sets SAVING again and reports a null
        // playlist as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
        return;
      }
      "com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  /**
   * Runs on the main thread when the intent is delivered, before it is queued, so a CANCEL takes
   * effect while an earlier intent is still being handled. The intent still goes to super and is
   * then ignored by onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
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
}
