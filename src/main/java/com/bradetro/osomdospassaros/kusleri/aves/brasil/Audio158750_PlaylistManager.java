package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.app.AlarmManager;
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
 * Handles loading, expanding and saving playlists in the background.
 */
public class Audio158750_PlaylistManager extends IntentService 
{
    /** Name of the shared preferences, also the prefix of the actions. */
    private static final String PREFS = "com.example.osomdospassaros.kusleri.aves.brasil.Audio158750.PlaylistManager";
    /** Prefix of the extras. */
    private static final String EXTRA_PREFIX = "com.example.osomdospassaros.kusleri.aves.brasil.PlaylistManager";
        /** broadcast actions. */
      private static final String
            /** Action that is broadcast when a playlist is loaded from a file. */
        ACTION_LOADED = PREFS + ".broadcast.PLAYLIST_LOADED",
            /** Action that is broadcast when a playlist is not loaded from a file. */
      	ACTION_NOT_LOADED = PREFS + ".broadcast.PLAYLIST_NOT_LOADED",
            /** Action that is broadcast when a playlist is expanded. */
        ACTION_EXPANDED = PREFS + ".broadcast.PLAYLIST_EXPANDED",
            /** Action that is broadcast when a playlist is saved to a file. */
        ACTION_SAVED  =  PREFS + ".broadcast.PLAYLIST_SAVED",
            /** Action that is broadcast when there is an error while loading, saving or expanding a playlist. */
        ACTION_ERROR = PREFS + ".broadcast.ERROR";
      private static final String
        /** action to load a playlist from a file. */
        ACTION_LOAD = PREFS + ".action.LOAD",
            /** action to save a playlist to a file. */
        ACTION_SAVE = PREFS +  ".action.SAVE",
            /** action to expand a playlist. */
        ACTION_EXPAND = PREFS  + ".action.EXPAND",
            /** action to cancel an running action. */
        ACTION_CANCEL = PREFS + ".action.CANCEL";
    
      /** extra data passed into an action. */
      private static final String
        /** The file to load or save. */
        EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME",
        /** The id of an expanded playlist. */
      	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID",
        /** The status of the playlistManager. */
      	EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS",
        /** Resource id of the string array containing the audio files of the playlist. */
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID",
        /** Resource id of the string array containing the titles of the audio files of the playlist. */
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID",
        /** Resource id of the string array containing the descriptions of the audio files of the playlist. */
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
        /** Resource id of the string array containing the track types of the audio files of the playlist. */
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID",
        /** value to indicate whether or not a playlist should be saved after expanding. */
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
        /** number of milliseconds a playlist is considered fresh. */
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    /** The PlaylistManager's current status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The PlaylistManager's local broadcaster. */
    private LocalBroadcastManager broadcaster;
    /** The currently loaded or expanded playlist. */
    private static Playlist currentPlaylist;
    /** The {@link Playlist.PlaylistLoader} that loads or saves the playlist to file in the background. */
    private volatile Playlist.PlaylistLoader store;
    /** The {@link Playlist.PlaylistExpander} that expands the playlist in the background. */
    private volatile Playlist.PlaylistExpander expander;
    /** Whether or not the PlaylistManager has been cancelled while loading or expanding. */
    private volatile boolean cancelled = false;

    /**
     * Return an intent prepared with the action and data necessary to load a playlist from a file.
     * @param context a context.
     * @param filename name of the file to load.
     * @return an intent prepared with the action and data necessary to load a playlist from a file.
     */
    static Intent createLoadIntent(Context context, String filename) {
      // This is an explicit intent, so it is delivered only to this service.
      Intent i = new Intent(ACTION_LOAD,null, context, Audio158750_PlaylistManager.class);
      i.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 loads the file regardless of age. Without this extra, onHandleIntent falls
      // back to one day.
      i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
      return i;
    }

    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
      Intent intent = new Intent(ACTION_EXPAND, null, context, Audio158750_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
      intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
      intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
      intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
      intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
      return intent;
    }

    static Intent createSaveIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_SAVE, null, context, Audio158750_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      return intent;
    }

    static Intent createCancelIntent(Context context) {
      return new Intent(ACTION_CANCEL, null, context, Audio158750_PlaylistManager.class);
    }

    /**
     * Load a playlist from the specified filename. If the playlist file is older than maxAge in
     * milliseconds, null will be returned.
     *
     * @param filename file from which to load a Playlist.
     * @param maxAgeMilliSecs time in milliseconds since the playlist file was written after which the
     * loaded playlist will not be returned. Use 0 to load the playlist regardless of how old the file is.
     * @return Playlist loaded from the specified file or null if there was an error or if the playlist
     * file is older than maxAge.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      store = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      if (store != null) {
        try {
          // The time is taken before loading, so the time spent reading the file does not count
          // toward the age.
          long currentTime = System.currentTimeMillis();
          store.load(this, filename);
          if (!store.isCancelled() && !store.hasFailed()) {
            long fileDate = store.timestamp;
            long age = currentTime - fileDate;
            // A maxAge of 0 or less skips the age check. A negative age means the file's timestamp
            // is later than now, which is also treated as stale. For example, with maxAge
            // 86,400,000 (one day), an age of 90,000,000 is stale.
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
              status = PlaylistStatus.STALE;
              setStatus(status);
              return null;
            }
            playlist = store.getPlaylist(this);
            status = PlaylistStatus.FRESH;
            setStatus(status);
            AudioService.onPlaylistLoaded(playlist);
          }
          if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
          // A cancelled load returns null here without changing the status, so it keeps
          // the value the caller set.
          return playlist;
        } catch (FileNotFoundException e) {
          status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
          e.printStackTrace();
          status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
      }
      return playlist;
    }

    /**
     * Read the status of the PlaylistManager from the SharedPreferences. If the prefs don't have the
     * STATUS value, then {@link PlaylistStatus#UNKNOWN} will be returned.
     * @param contextWrapper a ContextWrapper.
     * @return the status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
      // The stored string must be a PlaylistStatus constant name, or valueOf throws. setStatus
      // only ever writes status.name().
      if(settings != null && settings.contains("STATUS")) 
        status = PlaylistStatus.valueOf(settings.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
      return status;
    }
  
    /** Return the prefs prefix. */
    public static String getPrefsPrefix() {
      // The trailing dot lets callers append a key name directly.
      return PREFS + '.'; 
   }

    /** Set the currently loaded and expanded playlist. */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Save the playlist to the specified filename, overwriting any existing file.
     *
     * @param playlist to save.
     * @param filename name of the file to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
      // broadcast.
      if (playlist != null && filename != null && !"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
          return;
        }
        try {
          store.save(this, filename);
          status = PlaylistStatus.SAVED;
          setStatus(status);
          Intent i = new Intent();
          i.setAction(ACTION_SAVED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(i);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      status = PlaylistStatus.ERROR_SAVING;
      setStatus(status);
      broadcastError(filename, null);
    }
    
    /** Set this playlistManager's status in the prefs. */
    private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences settings = getSharedPreferences(PREFS,Context.MODE_PRIVATE);
      if(settings==null) return;
      final SharedPreferences.Editor editor = settings.edit();
      if (editor == null) return;
      editor.putString("STATUS",status.name());
      // The status is also kept in prefs so the static is...() checks can read it without a
      // service instance. commit writes synchronously, so readers see it as soon as this returns,
      // and blocking is acceptable on the worker thread.
      editor.commit();
    }

    /** Broadcast an error. */
    private void broadcastError(String filename, String id) {
      Intent i = new Intent();
      i.setAction(ACTION_ERROR);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // This reads the status field, so callers must call setStatus before broadcastError.
      i.putExtra(EXTRA_STATUS,status.name());
      if(filename != null) i.putExtra(EXTRA_FILENAME,filename);
      if(id != null) i.putExtra(EXTRA_PLAYLIST_ID,id);
      broadcaster.sendBroadcast(i);
    }
    
    /** Return the currently loaded or expanded playlist. */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /** Return whether or not the PlaylistManager is being bothered with expanding a playlist. */
    static boolean isExpanding(ContextWrapper contextWrapper) {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /** Return whether or not the PlaylistManager is being bothered with loading or expanding a playlist. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Return whether or not the PlaylistManager is being bothered with saving or expanding a playlist. */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** Construct a new PlaylistManager. Required no-arg constructor. */
    public Audio158750_PlaylistManager() { super("Audio158750_PlaylistManager"); }
     
    @Override
    public void onCreate() {
      super.onCreate();
      // Every broadcast goes through this local broadcaster, so it has to exist before any intent
      // is handled.
      broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

      // A loader that is saving is not cancelled, so a write already under way is allowed to
      // finish.
      if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
        // stop loading
        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null && (expander.isRunning() || expander.isPending())) {
        // stop expanding
        expander.cancel();
      }
      super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) 
  {
      if(intent == null) return;
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) 
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is missing, files older than one day are rejected as STALE.
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
        if (filename != null && !"".equals(filename)) 
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // Cancellation takes precedence over any playlist that was loaded.
          if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) 
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
            return;
          }
          if (playlist != null) 
          {
            // loaded
            if (playlist != null) 
            {
              Intent i = new Intent();
              i.setAction(ACTION_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced before broadcasting, so receivers that call
              // getCurrentPlaylist see the new one.
              currentPlaylist = playlist;
              i.putExtra(EXTRA_FILENAME, filename);
              i.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
              broadcaster.sendBroadcast(i);
            }
            return;
          }
          // error loading
          Intent i = new Intent();
          i.setAction(ACTION_NOT_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // At this point the status field holds the value loadPlaylist left, such as STALE,
          // NOT_FOUND or ERROR_LOADING.
          i.putExtra(EXTRA_STATUS,status.name());
          i.putExtra(EXTRA_FILENAME,filename);
          broadcaster.sendBroadcast(i);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename,null);
        return;
      }
  
      if (ACTION_EXPAND.equals(action)) 
      {
        setStatus(PlaylistStatus.EXPANDING);
        // the currently loaded playlist
        Playlist current = currentPlaylist;
        if (current == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
          return;
        }
        // The id is taken before expanding, so error broadcasts carry the id of the playlist that
        // was to be expanded.
        String id = current.id;
  
        // A missing resource id extra leaves 0, which is not a valid resource id, so
        // getStringArray below throws.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off. A null filename does not, and the save then ends in
        // ERROR_SAVING.
        final boolean saveAfterExpanding = "".equals(filename) ? false 
            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
        Playlist playlist = null;
        if (cancelled) 
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,current.id);
          playlist = null;
          return;
        } 
        else if (current != null)
        {
          Resources res = getResources();
          if (res != null)
         {
            expander = new Playlist.PlaylistExpander(current.id,current.name);
            if(expander != null)
           {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              // This local copy keeps one expander object in use even if onStartCommand reads or
              // cancels the field meanwhile.
              Playlist.PlaylistExpander currentExpander = expander;
              currentExpander.description = current.description;
              currentExpander.category = current.category;
              currentExpander.author = current.author;
              currentExpander.imageUrl = current.imageUrl;
              playlist = currentExpander
                  .expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
  
        if (expander != null && (expander.isCancelled())) 
        {
          // cancelled while expanding
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,id);
        }
        else if (playlist != null) 
        {         	
          // expanded
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) 
          {
            Intent i = new Intent();
            i.setAction(ACTION_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one before the broadcast, and its id is
            // sent with it.
            currentPlaylist = playlist;
            id = playlist.id;
            i.putExtra(EXTRA_PLAYLIST_ID,id);
            broadcaster.sendBroadcast(i);
          }
          // The save runs after the EXPANDED broadcast, so a failed save sends an ERROR broadcast
          // after the expansion was already announced.
          if (saveAfterExpanding) savePlaylist(playlist, filename);
        } 
        else 
        {
          // didn't expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,id);
        }
        return;
      }
      
      if (ACTION_SAVE.equals(action)) 
      {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
        return;
      }
      
      if (ACTION_CANCEL.equals(action)) 
      {
        // The cancel work was already done in onStartCommand, so there is nothing left to do on
        // the worker thread.
        return;
      }
    }

    /**
     * Set the playlistManager to cancelled, stop any running loading and expanding and stop the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
      // Cancel is handled here, on the main thread, because onHandleIntent runs queued intents one
      // at a time on a worker thread and would only see it after the current load or expand
      // finished. The intent still goes to super and reaches onHandleIntent, which ignores it.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) 
      {
        // Nothing resets this flag, so any load or expand this instance still handles afterwards
        // is reported as cancelled.
        cancelled = true;
        if (store != null) 
        {
          store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) 
        {
          expander.cancel();
        }
        stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
    }
}
