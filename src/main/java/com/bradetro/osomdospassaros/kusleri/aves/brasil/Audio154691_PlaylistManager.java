/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one request intent at a time, and reports each outcome as a local broadcast.
 * Callers build requests with the create helpers. LOAD and EXPAND replace the process-wide current
 * playlist held in a static field, and SAVE writes that playlist out. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through loadStatus and the is helpers, and error broadcasts can carry it. A CANCEL
 * request is acted on in onStartCommand, before it is queued, by flagging the service and
 * cancelling any active loader or expander.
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

public class Audio154691_PlaylistManager extends IntentService
{
   /**
    * Action and broadcast names are built from this prefix, while extra keys use EXTRA_PREFIX, so
    * senders and receivers must use these constants rather than retyping the strings.
    */
   public static String getPackagePrefix()
   {
      return "com.birdsongapps.osomdospassaros.kusleri.aves.brasil.Audio154691.PlaylistManager.";
   }

   private static final String EXTRA_PREFIX = "com.birdsongapps.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.";
   /**
    * Name of the private preferences file that holds the last status under the key "STATUS".
    * setStatus writes it and loadStatus reads it.
    */
   private static final String PREFERENCES_NAME = "com.birdsongapps.osomdospassaros.kusleri.aves.brasil.Audio154691.PlaylistManager";

   public  static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
   public  static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
   public  static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
   public  static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
   public  static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   public  static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   public  static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   public  static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   public  static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   public  static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   public  static final String FILENAME = EXTRA_PREFIX + "FILENAME";
   public  static final String STATUS = EXTRA_PREFIX + "STATUS";
   public  static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   /**
    * These actions go out through LocalBroadcastManager, so only receivers registered in this
    * app's process get them.
    */
   private static final String PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
   private static final String PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
   private static final String PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
   public  static final String ERROR = getPackagePrefix() + "broadcast.ERROR";
   private LocalBroadcastManager broadcastManager;
   /**
    * Last status set by setStatus. broadcastError and onDestroy read it, and the same value is
    * mirrored in preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Shared by every instance and caller in the process. LOAD and EXPAND replace it on success,
    * and SAVE and EXPAND read it.
    */
   private static Playlist currentPlaylist;
   private volatile Playlist.PlaylistLoader playlistStorage; // Used during playlist loading and saving
   private volatile Playlist.PlaylistExpander playlistExpander;      // Used during playlist expansion
   /**
    * Set only by a CANCEL intent on the main thread and read by the worker thread. Nothing in this
    * class clears it, so it stays set for the rest of this service instance.
    */
   private volatile boolean cancelled; // Used to skip processing

   public Audio154691_PlaylistManager()
   {
      super("Audio154691_PlaylistManager");
   }

   /**
    * Because MAX_AGE_MILLISECS is set explicitly here, the 24-hour default in onHandleIntent
    * applies only to LOAD intents built without that extra.
    */
   static Intent createLoadIntent(Context context, String playlistFileName)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio154691_PlaylistManager.class);
      intent.putExtra(FILENAME, playlistFileName);

      // A max age of 0 disables the age check.
      intent.putExtra(MAX_AGE_MILLISECS, 0L);


      return intent;
   }

   /**
    * The four ids must name string-array resources, and a missing one is read back as 0. Saving
    * after expansion happens only when save is true and the file name is not empty.
    */
   static Intent createExpandIntent(Context context, String playlistFileName, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
      Intent intent = new Intent(ACTION_EXPAND, null, context, Audio154691_PlaylistManager.class);
      intent.putExtra(FILENAME, playlistFileName);
      intent.putExtra(FILES_RES_ID, filesResId);
      intent.putExtra(TITLES_RES_ID, titlesResId);
      intent.putExtra(DESCRIPTIONS_RES_ID, descriptionsResId);
      intent.putExtra(TRACK_TYPES_RES_ID, trackTypesResId);
      intent.putExtra(SAVE_AFTER_EXPANDING, save);
      return intent;
   }

   static Intent createSaveIntent(Context context, String playlistFileName) {
      Intent intent = new Intent(ACTION_SAVE, null, context, Audio154691_PlaylistManager.class);
      intent.putExtra(FILENAME, playlistFileName);
      return intent;
   }

   /**
    * CANCEL takes effect in onStartCommand as soon as it is delivered, not in queue order.
    */
   static Intent createCancelIntent(Context context) {
      return new Intent(ACTION_CANCEL, null, context, Audio154691_PlaylistManager.class);
   }

   /**
    * Returns a playlist only when loading finished without cancellation or failure and passed the
    * age check, which sets FRESH. Every other path returns null and leaves a status explaining
    * why. The loader is kept in playlistStorage so a CANCEL can reach it.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs)
   {
      Playlist playlist = null;
      playlistStorage = new Playlist.PlaylistLoader();

      if (playlistStorage != null)
      {
         try
         {
            // Captured before load, so the age is measured from when this request started rather
            // than from when reading ended.
            long timeMillisecs = System.currentTimeMillis();

            playlistStorage.load(this, fileName);

            // If storage was cancelled, the status stays LOADING; a failure sets ERROR_LOADING. The
            // caller then sees a null playlist.
            if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
            {
               // Example: with the 24-hour default of 86,400,000 ms, a timestamp 90,000,000 ms
               // before now gives STALE. A timestamp later than now gives a negative age, which is
               // also STALE.
               long ageInMillisecs = timeMillisecs - playlistStorage.timestamp;

               // Since && binds before ||, this reads as max <= 0, or an age within 0..max
               // inclusive.
               if (maxAgeInMillisecs <= 0 || ageInMillisecs >= 0 && ageInMillisecs <= maxAgeInMillisecs)
               {
                  playlist = playlistStorage.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // AudioService is told about the playlist here, before onHandleIntent stores it
                  // in currentPlaylist and broadcasts.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (playlistStorage.hasFailed())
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

      return playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist currentPlaylist)
   {
      Audio154691_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   /**
    * Updates the field first so broadcastError, which reads the field, sees the new value. commit
    * writes synchronously, so a later loadStatus call already sees it.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);

      if (sharedPreferences != null)
      {
         SharedPreferences.Editor editor = sharedPreferences.edit();

         if (editor != null)
         {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus constant
    * makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus loadStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);

      if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Counts EXPANDING as loading too, so a caller polling this sees a busy state through both LOAD
    * and EXPAND.
    */
   static boolean isLoading(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = loadStatus(contextWrapper);

      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * isSaving returns true while a playlist is being saved or expanded.
    */
   static boolean isSaving(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = loadStatus(contextWrapper);

      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Must be set before any request is handled, since every broadcast goes through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader that is saving is left alone, so destroying the service does not mark a write in
      // progress as cancelled. An active expander is cancelled in every case.
      if (status != PlaylistStatus.SAVING)
      {
         if (playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending()))
         {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
      {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();

         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;

            if (playlistStorage != null)
            {
               playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null)
            {
               playlistExpander.cancel();
            }

            stopSelf();
         }
      }

      // Every intent, CANCEL included, is still passed on so IntentService queues it.
      // onHandleIntent then ignores CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(FILENAME);
            long maxAgeInMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            Playlist playlist = null;

            if (fileName != null && !"".equals(fileName))
            {
               playlist = loadPlaylist(fileName, maxAgeInMillisecs);

               // Cancellation wins over a result, so even a loaded playlist is dropped and
               // reported as CANCELLED_LOADING. The expander check also covers an expander left
               // from an earlier EXPAND in this instance.
               if (cancelled || playlistStorage != null && playlistStorage.isCancelled() ||
                     playlistExpander != null && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     final Intent loadedIntent = new Intent();
                     loadedIntent.setAction(PLAYLIST_LOADED);
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // Only a successful, uncancelled load replaces currentPlaylist.
                     currentPlaylist = playlist;

                     loadedIntent.putExtra(FILENAME, fileName);
                     loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(loadedIntent);
                  }
               }
               else
               {
                  final Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // This is the status loadPlaylist left behind: STALE, NOT_FOUND, ERROR_LOADING,
                  // or still LOADING if open was cancelled.
                  notLoadedIntent.putExtra(STATUS, status.name());
                  notLoadedIntent.putExtra(FILENAME, fileName);
                  broadcastManager.sendBroadcast(notLoadedIntent);
               }
            }
            else
            {
               // A null or empty file name fails without touching storage, and the error broadcast
               // carries ERROR_LOADING.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from whatever LOAD or setCurrentPlaylist left in currentPlaylist.
            // With none, it reports ERROR_EXPANDING with neither a file name nor an id.
            Playlist playlist = currentPlaylist;

            if (playlist != null)
            {
               // Kept so error broadcasts name the playlist being expanded, since playlist is
               // later replaced by the expanded one.
               String originalPlaylistId = playlist.id;
               int filesResourceId = intent.getIntExtra(FILES_RES_ID, 0);
               int titlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
               int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
               int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
               boolean savePlaylist = false;
               String fileName = "";

               fileName = intent.getStringExtra(FILENAME);
               // A null file name passes this check, so saving can still be requested.
               // savePlaylist then rejects it with ERROR_SAVING.
               savePlaylist = !"".equals(fileName) && intent
                     .getBooleanExtra(SAVE_AFTER_EXPANDING, false);

               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  playlist = null;
                  return;
               }
               else if (playlist != null)
               {
                  Resources resources = getResources();

                  if (resources != null)
                  {
                     // The expander takes the id and name from the current playlist. The
                     // assignments below copy the rest of its metadata so the built playlist keeps
                     // it.
                     playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                                         playlist.name);

                     if (playlistExpander != null)
                     {
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                        playlistExpander.author = playlist.author;
                        playlistExpander.coverUrl = playlist.coverUrl;
                        playlistExpander.description = playlist.description;
                        playlistExpander.language = playlist.language;

                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                     }
                     else
                     {
                        playlist = null;
                     }
                  }
                  else
                  {
                     playlist = null;
                  }
               }

               // Checked before the result, so a cancellation during expand reports
               // CANCELLED_EXPANDING with the original id even if a playlist was built.
               if (playlistExpander != null && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, originalPlaylistId);
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  AudioService.onPlaylistExpanded(playlist);

                  if (playlist != null)
                  {
                     final Intent expandedIntent = new Intent();
                     expandedIntent.setAction(PLAYLIST_EXPANDED);
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // The expanded playlist replaces currentPlaylist, so a later SAVE writes it.
                     currentPlaylist = playlist;


                     expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // Saving runs inline on the same worker thread after the EXPANDED broadcast,
                  // moving the status through SAVING to SAVED or ERROR_SAVING.
                  if (savePlaylist)
                  {
                     savePlaylist(playlist, fileName);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, originalPlaylistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment. A null playlist or file name
            // ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * Writes the playlist through a loader built around it and stores that loader in
    * playlistStorage, where onDestroy sees the SAVING status and leaves it alone. Success sets
    * SAVED and broadcasts the file name. An IOException sets ERROR_SAVING and sends an error
    * broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName)
   {
      if (playlist != null && fileName != null && !"".equals(fileName))
      {
         setStatus(PlaylistStatus.SAVING);

         playlistStorage = new Playlist.PlaylistLoader(playlist);

         if (playlistStorage != null)
         {
            try
            {
               playlistStorage.save(this, fileName);
               setStatus(PlaylistStatus.SAVED);

               Intent intent = new Intent();
               intent.setAction(PLAYLIST_SAVED);
               intent.addCategory(Intent.CATEGORY_DEFAULT);

               intent.putExtra(FILENAME, fileName);

               broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(fileName, null);
            }
         }
      }
      else
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
      }
   }

   /**
    * Sends ERROR with the current status name, so setStatus must be called first. The file name
    * and playlist id extras are added only when non-null: load and save errors carry the file
    * name, and expand errors carry the id.
    */
   private void broadcastError(String fileName, String originalPlaylistId)
   {
      Intent intent = new Intent();
      intent.setAction(ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(STATUS, status.name());

      if (fileName != null)
      {
         intent.putExtra(FILENAME, fileName);
      }

      if (originalPlaylistId != null)
      {
         intent.putExtra(PLAYLIST_ID, originalPlaylistId);
      }

      broadcastManager.sendBroadcast(intent);
   }
}
