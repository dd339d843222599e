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
 * Intents are handled one at a time on a worker thread. Each step is also written to shared
 * preferences, so other components can read progress through the static status checks without
 * binding to the service.
 */
public class Audio158747_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist outlives each service instance. LOAD and EXPAND replace it; EXPAND and
   * SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * These four fields are written on the worker thread and read on the main thread in
   * onStartCommand and onDestroy, so they are volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  public Audio158747_PlaylistManager()
  {
    super("Audio158747_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 accepts a saved playlist of any age. Without the extra, the age limit
   * defaults to 86400000 ms, which is 24 hours.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.LOAD", null, paramContext, Audio158747_PlaylistManager.class);
    localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  static Intent createExpandIntent(Context paramContext, String paramString, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
    Intent localIntent = new Intent("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.EXPAND", null, paramContext, Audio158747_PlaylistManager.class);
    localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID", filesResId);
    localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
    localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
    localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
    localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", save);
    return localIntent;
  }

  static Intent createSaveIntent(Context paramContext, String paramString) {
    Intent localIntent = new Intent("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.SAVE", null, paramContext, Audio158747_PlaylistManager.class);
    localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", paramString);
    return localIntent;
  }

  static Intent createCancelIntent(Context paramContext) {
    return new Intent("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.CANCEL", null, paramContext, Audio158747_PlaylistManager.class);
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        loader.load(this, paramString);
        // A cancelled open returns null without changing the status, so the caller decides
        // what to report.
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // Age of the saved copy. For example, saved at 1000 and read at 6000 gives 5000 ms. A
          // negative age means the saved time is ahead of the clock, and it counts as stale.
          long l2 = l1 - loader.timestamp;
          // A maximum age of zero or less accepts the saved playlist at any age
          if ((0L < paramLong) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // A missing file gets its own status, so receivers can tell it apart from a read error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  /**
   * Reads the persisted value rather than the field, so it also works when no instance is running.
   * It returns UNKNOWN if no status was ever written.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus localPlaylistStatus2 = localPlaylistStatus1;
    if (localSharedPreferences != null)
    {
      localPlaylistStatus2 = localPlaylistStatus1;
      if (localSharedPreferences.contains("STATUS")) {
        localPlaylistStatus2 = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return localPlaylistStatus2;
  }
  
  public static String getActionPrefix()
  {
    return "com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.";
  }
  
  static void setPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
   * error broadcast. Only a successful save sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", paramString);
        broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * commit() writes synchronously, so a getStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The current status goes with every error, so receivers know which stage failed. File name and
   * playlist id are added only when present.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
    // A save is not cancelled here. Only a pending or running load is marked cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.LOAD".equals(str))
      {
        setStatus(PlaylistStatus.LOADING);
        String localFileName = paramIntent.getStringExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME");
        long l1 = paramIntent.getLongExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((localFileName == null) || ("".equals(localFileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(localFileName, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(localFileName, l1);
        // Any cancel flag wins, even if a playlist was read.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localFileName, null);
          return;
        }
        if (localPlaylist != null)
        {
          if (localPlaylist == null) {
            return;
          }
          Intent localIntent = new Intent();
          localIntent.setAction("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // Set before the broadcast, so receivers that call getPlaylist get the new playlist.
          currentPlaylist = localPlaylist;
          localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", localFileName);
          localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          broadcastManager.sendBroadcast(localIntent);
          return;
        }
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // Status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS", status.name());
        localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", localFileName);
        broadcastManager.sendBroadcast(localIntent);
        return;
      }
      if ("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localSource = currentPlaylist;
        if (localSource == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Taken from the source before expanding, so the error broadcasts name the playlist that
        // was being expanded.
        String localId = localSource.id;
        // All four array ids must be supplied. 0 is not a valid resource id, and getStringArray
        // throws for it.
        int i2 = paramIntent.getIntExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID", 0);
        int i3 = paramIntent.getIntExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID", 0);
        int i4 = paramIntent.getIntExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int i5 = paramIntent.getIntExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str1 = paramIntent.getStringExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME");
        boolean bool = (!"".equals(str1)) && (paramIntent.getBooleanExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist localExpanded;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localSource.id);
          localExpanded = null;
          return;
        }
        else if (localSource != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            expander = new Playlist.PlaylistExpander(localSource.id, localSource.name);
            if (expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i2);
              String[] arrayOfString2 = localResources.getStringArray(i3);
              String[] arrayOfString3 = localResources.getStringArray(i4);
              String[] arrayOfString4 = localResources.getStringArray(i5);
              Playlist.PlaylistExpander localExpander = expander;
              // The expanded playlist keeps the source's artist, genre, album and year.
              localExpander.artist = localSource.artist;
              localExpander.genre = localSource.genre;
              localExpander.album = localSource.album;
              localExpander.year = localSource.year;
              localExpanded = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
            else
            {
              localExpanded = null;
            }
          }
          else
          {
            localExpanded = null;
          }
        }
        else
        {
          localExpanded = null;
        }
        // Cancellation is checked before the null result, so a cancelled expansion reports
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localId);
          return;
        }
        if (localExpanded == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, localId);
          return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localExpanded);
        if (localExpanded != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localExpanded;
          localIntent.putExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
          broadcastManager.sendBroadcast(localIntent);
        }
        // Saving runs after PLAYLIST_EXPANDED is sent, so the status then moves on to SAVED or
        // ERROR_SAVING.
        if (bool) {
          savePlaylist(localExpanded, str1);
        }
        return;
      }
      if ("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        String localFileName = paramIntent.getStringExtra("com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist is current. If there is none, the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, localFileName);
        return;
      }
      "com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.CANCEL".equals(str);
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Runs on the main thread before the intent is queued, so CANCEL can flag work that is already
    // running. The cancelled flag is never cleared for this instance.
    if ((paramIntent != null) && ("com.example.osomdospassaros.kusleri.aves.brasil.Audio158747.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
