package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This bound and started service keeps the cache map of the current audio file. It starts
 * downloads, saves and loads in other services and rebroadcasts their results locally.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    //listener for cache events
    private StatusCallback statusListener;

    //all (existing) active audio caches will be registered here
    private static Map<String, AudioCacheMap> caches;

    //a reference to the local broadcast manager, to send local messages
    LocalBroadcastManager localBroadcaster;

    //
    // status-change listener for cache items - will re-broadcast the message
    //
    private StatusCallback cacheListener = new StatusCallback() {
                // Rebroadcasts each item status change as STATUS_CHANGE, then calls the user
                // callback if one is set.
                @Override
                public final void onStatusChanged(String key, CacheItem.Status status) {
                    // Every item status change stamps this time, so hasPendingChanges() becomes
                    // true until a save reported as SAVED moves lastSaveTime past it.
                    lastChangeTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.broadcast.STATUS_CHANGE" );
                    // Every broadcast carries CATEGORY_DEFAULT, which the receivers' filters also
                    // list. A filter matches only if it holds every category the intent carries.
                    broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.STATUS", status.name() );
                    broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILE", key );
                    localBroadcaster.sendBroadcast ( broadcastIntent );

                    //will forward the event to the user-specified callback (if set)
                    if ( statusListener != null ) statusListener.onStatusChanged ( key, status );
                }
            };


    //returns a previously registered AudioCacheMap for the specified audio file
    // or null if nothing has been registered yet
    public static AudioCacheMap getCache ( String filename ) {
        //it rejects null and empty filenames..
        if ( filename == null || filename.length () <= 0 )
            return null;

        //return the file, if any
        return caches != null ? caches.get ( filename ) : null;
    }

    //add a new (or rather, register an existing) AudioCacheMap
    public static void registerCache ( String filename, AudioCacheMap cache ) {
        //it rejects null and empty filenames..
        if ( filename == null || filename.length () <= 0 )
            return;            //bad filename

        //create empty map, if needed
        if ( caches == null ) caches = new ConcurrentHashMap <> ();
        // A null cache removes the entry for the filename. Null or empty filenames are ignored.
        if ( caches != null ) {
            if ( cache != null )
                caches.put ( filename, cache );
            else
                //remove the existing instance
                caches.remove ( filename );
        }
    }


    /**
     * These are registered in onCreate and unregistered in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    //file currently tracked by the manager
    private String currentFilename = "";

    //map listener
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener () {
                //item removed from the map
                @Override
                public final void onItemRemoved ( String key, String path, boolean deleted ) {
                    // The deleted flag chooses between a DELETED broadcast and an error message
                    // naming the path.
                    if ( deleted )
                        notifyDeleted ( key, path );
                    else
                        notifyErrorMessage ( key, getString ( R.string.unable_to_delete_file, path ) );
                }
            };

    //audio item map (item list)
    AudioCacheMap cacheMap = new AudioCacheMap ( mapListener );

    //keep track of the file being saved
    private String savingFilename;

    //keep track of the file being loaded
    private String loadingFilename;

    //filename pending to be loaded as soon as the current save operation is completed
    private String pendingFilename = "";

    //this keeps track of how many downloads are currently underway,
    // so we can stop-foreground when it goes back to 0
    private int pendingDownloads;

    //list of download keys that are currently active
    private Set<String> activeDownloads;

    //used to track whether the data has changed, so we can save it.
    private long lastSaveTime;
    /**
     * Both are milliseconds from System.currentTimeMillis(). They start at 0, so nothing is
     * pending until the first change.
     */
    private long lastChangeTime;

    //marks the item as cached (or not cached)
    public final void setCached ( String key, boolean cached ) {
        if ( cacheMap != null )
            cacheMap.setCached ( key, cached );
    }

    /**
     * A save runs only for currentFilename. startSaver ignores it when that name is empty.
     */
    private void saveIfChanged () {
        // if we have pending changes, save
        if ( hasPendingChanges () ) {
            //fire the saver service for this file
            startSaver ( currentFilename, cacheMap );
        }
    }

    /**
     * Records that a file has no usable saved data, under the key "notfound_" plus the name. Null
     * or empty names are ignored, and apply() writes asynchronously.
     */
    private static void markNotFound ( Context context, String key ) {
        if ( key != null && key.length () > 0 ) {
            SharedPreferences flags = context.getSharedPreferences ( "AudioCacheService", MODE_PRIVATE );
            if ( flags != null ) {
                SharedPreferences.Editor flagsEditor = flags.edit ();
                if ( flagsEditor != null ) {
                    flagsEditor.putBoolean ( "notfound_" + key, true );
                    flagsEditor.apply ();
                }
            }
        }
    }

    //invokes the AudioCacheSaver to save the data for the specified map
    private void startSaver ( String filename, AudioCacheMap map ) {
        //if the filename is empty, do nothing
        if ( filename == null || filename.length () <= 0 || map == null ) return;

        //don't save the same file twice
        if ( !filename.equals ( savingFilename ) ) {
            //start the service to save the cache data
            Intent saveIntent = new Intent ( this, AudioCacheSaver.class );

            //make sure this map is registered for the give filename
            registerCache ( filename, map );

            saveIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME", filename );

            // This is set before the service starts, so a second request for the same file is
            // skipped. It goes back to "" only when the saver reports SAVED, CANCELLED or ERROR
            // for this name, or in onCreate and onDestroy.
            savingFilename = filename;

            // On API 26 and later the platform requires a service started this way to call
            // startForeground shortly after it starts.
            ContextCompat.startForegroundService ( this, saveIntent );
        }
    }

    //sets the currently active file; if a map is already registered for it, it is reused
    // and, when saveOld is true, the data of the previous map is merged into it
    private void setCurrentFile ( String filename, boolean saveOld ) {
        //did we have an active cache map?
        AudioCacheMap map = getCache ( filename );

        // saveOld only matters when a map is already registered for the file. Otherwise a new
        // empty map replaces cacheMap, and the loader fills in the saved data later.
        if ( map == null ) {
            //we have to load (or create) the item list for this audio
            cacheMap = new AudioCacheMap ( mapListener );
            // The status listener is bound before the map is registered, so that status changes on
            // it are rebroadcast from the first one on.
            cacheMap.statusListener = cacheListener;
            registerCache ( filename, cacheMap );

            //start the loader
            startLoader ( filename );
        } else {
            //reuse the existing instance
            map.listener = mapListener;
            map.statusListener = cacheListener;

            //merge the previous data into the reused map
            if ( saveOld && cacheMap != null && map != cacheMap ) {
                // The reused map takes in the data of the map being replaced. This has to happen
                // while cacheMap still points at the old map, because the assignment below drops
                // that reference.
                map.merge ( cacheMap );
            }

            //do NOT call this before calling merge(), otherwise the data
            // would get wiped out...
            cacheMap = map;
        }

        //remember the active file
        currentFilename = filename;
    }

    private boolean hasPendingChanges () {
        // Pending means a change happened after the last completed save. For example, a change at
        // 1000 ms after a save at 900 ms is pending, and a save that completes at 1200 ms clears
        // it.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder () {
        // The builder is created once and reused. Its content text and progress are overwritten on
        // each use.
        if ( notificationBuilder == null )
            notificationBuilder = new NotificationCompat.Builder ( getApplicationContext (), "audio_cache" )
                    .setContentTitle ( getString ( R.string.status_downloading ) )
                    .setCategory ( NotificationCompat.CATEGORY_SERVICE )
                    .setSmallIcon ( android.R.drawable.stat_sys_download )
                    .setTicker ( "" )
                    .setOnlyAlertOnce ( true )
                    .setOngoing ( true )
                    .setShowWhen ( false );

        return notificationBuilder;
    }

    //starts the AudioCacheSaver for the specified file with the current map
    private void saveCache ( String filename ) {
        startSaver ( filename, cacheMap );
    }

    //keep track of keys whose downloads are currently active
    private void addActiveDownload ( String key ) {
        // The set may have been set to null when it emptied, so it is recreated here.
        if ( activeDownloads == null )
            activeDownloads = new ArraySet<> ();

        activeDownloads.add ( key );
    }

    //broadcast an error message
    final void notifyError () {
        // The FILE extra is sent empty because this error is not tied to one file.
        Intent broadcastIntent = new Intent ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.broadcast.ERROR" );
        broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILE", "" );
        localBroadcaster.sendBroadcast ( broadcastIntent );
    }

    //request the AudioCacheLoader service to start
    final void startLoader ( String filename ) {
        // The same file is not loaded twice in a row. loadingFilename is cleared by LOADED for the
        // current file, by FILE_NOT_FOUND, CANCELLED or ERROR for the name being loaded, and in
        // onCreate and onDestroy.
        if ( filename != null && filename.length () > 0 && !filename.equals ( loadingFilename ) ) {
            Intent loadIntent = new Intent ( this, AudioCacheLoader.class );
            loadIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME", filename );

            //launch and forget..
            loadingFilename = filename;

            // A plain start is used here, unlike the saver, which is started as a foreground
            // service.
            startService ( loadIntent );

            //was this our pending file?
            if ( filename.equals ( pendingFilename ) )
                pendingFilename = "";
        }
    }

    //just update the progress for the item that will receive that file
    public final void setProgress ( String key, int progress ) {
        if ( cacheMap != null )
            cacheMap.setProgress ( key, progress );
    }

    //just update the status for the item that will receive that file
    public final void setStatus ( String key, CacheItem.Status status ) {
        if ( cacheMap != null )
            cacheMap.setStatus ( key, status );
    }

    final void notifyDownloaded ( String key, String path ) {
        Intent broadcastIntent = new Intent ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.broadcast.DOWNLOADED" );
        broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FROM_URI", key );
        broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.TO_PATH", path );
        localBroadcaster.sendBroadcast ( broadcastIntent );
    }

    //preloads the map for the specified filename and merges it into the current one
    public final void preload ( String filename ) {
        //no filename?
        if ( filename.length () <= 0 )
            return;

        //skip files that are known to have no saved data
        boolean notFound = false;
        // This uses the same preference file and "notfound_" prefix that markNotFound writes.
        // Files flagged there are never requested again here.
        SharedPreferences flags = getSharedPreferences ( "AudioCacheService", MODE_PRIVATE );
        if ( flags != null )
            notFound = flags.getBoolean ( "notfound_" + filename, false );
        if ( notFound )
            return;

        //is this the current file already?
        if ( filename.equals ( currentFilename ) )
            return;

        //ok, we should load this cache map
        Intent loadIntent = new Intent ( this, AudioCacheLoader.class );
        loadIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME", filename );
        // This flag makes the loader receiver merge the loaded map into the current one and delete
        // the source file, instead of switching to it.
        loadIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.MERGE_AND_DELETE", true );
        startService ( loadIntent );
    }

    //broadcast an error message
    final void notifyErrorMessage ( String key, String error ) {
        Intent broadcastIntent = new Intent ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.broadcast.ERROR" );
        broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.ERROR_MESSAGE", error );
        broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILE", key );
        localBroadcaster.sendBroadcast ( broadcastIntent );
    }

    //requests a switch to the specified filename - saves current data first if needed
    public final void switchFile ( String filename ) {
        //make sure the filename is not empty
        if ( filename.length () <= 0 ) return;

        // filename must not be null. With no map, the new file is simply loaded or reused.
        if ( cacheMap != null ) {

            //if this is the same as the currently active filename, don't do anything else
            if ( filename.equals ( currentFilename ) ) return;

            //first save the current cache data to the file
            if ( currentFilename != null && currentFilename.length () > 0 ) {
                //register this map for the current file, then save it
                registerCache ( currentFilename, cacheMap );

                // The save runs in another service and finishes later, while setCurrentFile below
                // switches cacheMap right away. The intent carries only the filename, which is why
                // startSaver registers the map under that name first.
                saveCache ( currentFilename );
            } else {
                //if no current filename, there is nothing to save: keep the current data for the new file
                setCurrentFile ( filename, true );
                // Without the return, the setCurrentFile(filename, false) call below would run a
                // second time for the same file.
                return;
            }
        }

        //load (or reuse) the map for the new file
        setCurrentFile ( filename, false );
    }

    //checks whether the specified key represents a download that
    //was launched by the current AudioCacheService instance
    final boolean isActive ( String key ) { return activeDownloads != null && key != null && activeDownloads.contains ( key ); }

    //downloads the file 'key' into the corresponding cache item
    //and possibly autoplay it once download is complete
    public final boolean download ( String key, boolean force, boolean autoPlay, PendingIntent autoplayIntent ) {
        //is the file being downloaded already?
        if ( isActive ( key ) ) return true;

        //don't download anything if we don't have a Cache Map
        if ( cacheMap != null ) {
            //key must be non-null and not empty
            if ( key != null && key.length () > 0 ) {
                //skip download if the item is already cached, and force == false
                if ( !force && cacheMap.isCached ( key ) ) {
                    String path = cacheMap.getCachePath ( key );
                    File file = new File ( path );
                    // The cached flag alone is not enough. When the file is gone, the code falls
                    // through and the item is downloaded again.
                    if ( file.exists () ) {
                        //set the item's status as "ready"
                        cacheMap.setStatus ( key, CacheItem.Status.READY );

                        //broadcast the message that the file is already in the cache
                        Intent broadcastIntent = new Intent ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.broadcast.ALREADY_IN_CACHE" );
                        broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
                        broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FROM_URI", key );
                        broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.TO_PATH", path );
                        localBroadcaster.sendBroadcast ( broadcastIntent );
                        // An already cached item counts as success even though no download was
                        // started.
                        return true;
                    }
                }

                //downloads are only started when the NetworkChecker allows it
                if ( NetworkChecker.isAvailable () ) {
                    //set the item status as "queued" for now
                    cacheMap.setStatus ( key, CacheItem.Status.QUEUED );

                    //make sure the cache path exists and is a dir
                    File dir = new File ( cacheMap.getDirectory () );
                    // The result is ignored, since mkdirs() also returns false when the directory
                    // already exists.
                    dir.mkdirs ();

                    //compute the cache filename
                    String cacheFilename = cacheMap.makeCacheFilename ( key );
                    // The cache filename is stored before getCachePath is read below for the
                    // download target.
                    cacheMap.setCacheFilename ( key, cacheFilename );

                    //start downloading the file
                    Intent downloadIntent = new Intent ( this, FileDownloader.class );
                    downloadIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FROM_URI", key );
                    downloadIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.TO_PATH", cacheMap.getCachePath ( key ) );
                    downloadIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.ACCEPT_HEADER", "audio/*" );
                    downloadIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.AUTOPLAY", autoPlay );
                    // Receivers compare this with currentFilename to decide whether the result
                    // belongs to the active map.
                    downloadIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.AUDIO_CACHE_FILENAME", currentFilename );
                    downloadIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.TIMESTAMP", System.currentTimeMillis () );
                    if ( autoplayIntent != null )
                        downloadIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.AUTOPLAY_INTENT", autoplayIntent );
                    downloadIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.OVERWRITE", false );

                    //reject html answers
                    ArrayList<String> typesToAbort = new ArrayList<> ();
                    typesToAbort.add ( "text/html" );
                    // The downloader is told to abort if the server answers with an HTML page
                    // instead of audio.
                    downloadIntent.putStringArrayListExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.UNACCEPTABLE_MIME_TYPES", typesToAbort );

                    //build the notification and (try) to make it a foreground notification
                    Notification notification = getNotificationBuilder ()
                            .setContentText ( "" )
                            .build ();

                    //increase the number of pending download, then update the notification
                    ++pendingDownloads;
                    startForeground ( R.id.audio_download_notification, notification );

                    startService ( downloadIntent );
                    // The key is tracked only once the service has been started. The isActive
                    // check at the top then turns repeat calls into no-ops that return true.
                    addActiveDownload ( key );

                    //we could actually manage to start the file download
                    return true;
                }
            }
        }

        //no cache map, no key, or the download could not be started
        return false;
    }

    //downloads the file 'key' with default options
    public final boolean download ( String key ) {
        return download ( key, false, false, null );
    }

    final void notifyDeleted ( String key, String path ) {
        Intent broadcastIntent = new Intent ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.broadcast.DELETED" );
        broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FROM_URI", key );
        broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.TO_PATH", path );
        localBroadcaster.sendBroadcast ( broadcastIntent );
    }

    //broadcast that a cache file was loaded
    final void notifyLoaded ( String filename ) {
        Intent broadcastIntent = new Intent ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.broadcast.LOADED" );
        broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME", filename );
        localBroadcaster.sendBroadcast ( broadcastIntent );
    }

    //broadcast that an operation on a cache file was cancelled
    final void notifyCancelled ( String filename ) {
        Intent broadcastIntent = new Intent ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.broadcast.CANCELLED" );
        broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME", filename );
        localBroadcaster.sendBroadcast ( broadcastIntent );
    }

    //methods required to return the binder instance
    @Override
    public IBinder onBind ( Intent intent ) { return new ServiceBinder<>(this); }

    /**
     * Returning true makes the system call onRebind for later clients instead of onBind.
     */
    @Override
    public boolean onUnbind ( Intent intent ) { return true; }

    public final boolean isTracked ( String key ) {
        return cacheMap != null && cacheMap.contains ( key );
    }

    public final CacheItem getItem ( String key ) {
        // With no map, an empty item is returned instead of null.
        return cacheMap != null ? cacheMap.getItem ( key ) : CacheItem.empty ();
    }

    public final boolean isCached ( String key ) {
        return cacheMap != null && cacheMap.isCached ( key );
    }

    public final String getCachePath ( String key ) {
        return cacheMap != null ? cacheMap.getCachePath ( key ) : "";
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The status change comes back later through
     * the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload ( String key ) {
        //we need a valid cacheMap
        if ( cacheMap != null && key != null && key.length () > 0 ) {

            //obtain the current state of this item
            CacheItem.Status status = cacheMap.getStatus ( key );

            //were we waiting for this one to download?
            if ( status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING ) {

                //we have to stop the queued download (if any)
                Intent cancelIntent = new Intent ( "com.example.osomdospassaros.kusleri.aves.brasil.FileDownloader.action.CANCEL", null, getApplicationContext (), FileDownloader.class );
                cancelIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FROM_URI", key );
                cancelIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.TIMESTAMP", System.currentTimeMillis () );
                // The downloader's reply carries this name back, so the receiver can tell which
                // map it belongs to.
                cancelIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.AUDIO_CACHE_FILENAME", currentFilename );
                startService ( cancelIntent );
            }
        }
    }

    //download task callback
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive ( Context context, Intent intent ) {
            String action = intent.getAction ();

            //tell whether this still is the current audio cache file
            String intentAudioFile = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.AUDIO_CACHE_FILENAME" );
            // Downloads carry the cache file that was current when they started. After switchFile
            // this lets a late result be told apart from the current file's downloads.
            boolean isMyAudiofile = intentAudioFile != null && intentAudioFile.equals ( currentFilename );

            // These are separate if tests, not an else chain. Each action string matches only one
            // of them.
            if ( "com.example.osomdospassaros.kusleri.aves.brasil.FileDownloader.broadcast.DOWNLOADING".equals ( action ) ) {
                //get the download key
                String key = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FROM_URI" );
                if ( key != null && key.length () > 0 ) {
                    //only handle downloads of the current file or of items in our cache map
                    if ( isMyAudiofile || cacheMap.contains ( key ) ) {

                        //get the download path
                        String path = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.TO_PATH" );

                        //download started
                        cacheMap.setStatus ( key, CacheItem.Status.DOWNLOADING );
                        // The key is added even when another instance started this download, so
                        // that isActive is true for it from now on.
                        addActiveDownload ( key );

                        //pass this message on
                        Intent broadcastIntent = new Intent ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.broadcast.DOWNLOADING" );
                        broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
                        broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FROM_URI", key );
                        broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.TO_PATH", path );
                        localBroadcaster.sendBroadcast ( broadcastIntent );
                    }
                }
            }

            if ( "com.example.osomdospassaros.kusleri.aves.brasil.FileDownloader.broadcast.DOWNLOADED".equals ( action ) ) {
                //get the download key
                String key = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FROM_URI" );
                if ( key != null && key.length () > 0 ) {
                    //only handle downloads of the current file or of items in our cache map
                    if ( isMyAudiofile || cacheMap.contains ( key ) ) {
                        //get the download path
                        String path = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.TO_PATH" );

                        //download completed: mark the item as cached and set its status
                        cacheMap.setCached ( key, true );
                        // The item is marked as cached before the status change, so STATUS_CHANGE
                        // listeners already see it as cached.
                        cacheMap.setStatus ( key, CacheItem.Status.DOWNLOADED );

                        //check our autoplay flag
                        boolean autoplay = intent.getBooleanExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.AUTOPLAY", false );
                        if ( autoplay ) {
                            //autoplay was enabled, ensure we have a valid intent
                            PendingIntent autoplayIntent = intent.getParcelableExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.AUTOPLAY_INTENT" );
                            if ( autoplayIntent != null ) {
                                // A cancelled PendingIntent means its owner no longer wants the
                                // playback. That is ignored here.
                                try {
                                    //...and send (fire) it
                                    autoplayIntent.send ();
                                } catch ( PendingIntent.CanceledException ex ) {
                                }
                            }
                        }

                        //was this file still on the download queue?
                        boolean isInQueue = isMyAudiofile || isActive ( key );

                        // When the set becomes empty it is dropped to null. isActive and
                        // addActiveDownload both accept null.
                        if ( activeDownloads != null ) {
                            activeDownloads.remove ( key );
                            if ( activeDownloads.isEmpty () )
                                activeDownloads = null;
                        }

                        notifyDownloaded ( key, path );

                        if ( isInQueue ) {
                            //one download less
                            --pendingDownloads;

                            //... and if there are no more pending downloads, request the notification to dismiss
                            if ( pendingDownloads <= 0 ) {
                                // The counter is clamped because these handlers can decrement it
                                // more often than download() incremented it. Without the clamp a
                                // later download would never bring it back to 0.
                                pendingDownloads = 0;

                                //save the cache to disk if it changed
                                saveIfChanged ();

                                // Passing true removes the download notification as well as
                                // leaving the foreground state.
                                stopForeground ( true /* dismiss notification */ );
                            }
                        }
                    }

                    //invoke the 'updater' to store the download in its own cache file...only when the
                    // item being downloaded does NOT belong to the current cache map
                    if ( !isMyAudiofile ) {
                        //get the key and path provided by the download task
                        String path = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.TO_PATH" );
                        // The updater is only started when the owning cache file, the key and the
                        // path are all non-empty.
                        if ( intentAudioFile != null && !intentAudioFile.isEmpty () && key != null && !key.isEmpty () && path != null && !path.isEmpty () ) {

                            //pass over the incoming message data to the updater
                            Intent updateIntent = new Intent ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext (), AudioCacheUpdater.class );

                            //update the intent contents from the incoming data-set if the intent is not null
                            if ( intent != null )
                                updateIntent.putExtras ( intent.getExtras () );

                            //override the same parameters regardless of the non-null incoming intent
                            updateIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.AUDIO_CACHE_FILENAME", intentAudioFile );
                            updateIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.KEY", key );
                            updateIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.PATH", path );

                            // This starts a foreground service; on API 26 and later the updater
                            // must call startForeground shortly after it starts.
                            ContextCompat.startForegroundService ( AudioCacheService.this, updateIntent );
                        }
                    }
                }
            }

            if ( "com.example.osomdospassaros.kusleri.aves.brasil.FileDownloader.broadcast.PROGRESS".equals ( action ) ) {
                String key = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FROM_URI" );
                if ( key != null && key.length () > 0 ) {
                    //only handle downloads of the current file or of items in our cache map
                    if ( isMyAudiofile || cacheMap.contains ( key ) ) {

                        //determinate progress bar
                        boolean indeterminate = false;

                        // Byte counts default to 0 when missing. They are cast to int below, so
                        // the bar is exact only up to Integer.MAX_VALUE bytes.
                        long progress = intent.getLongExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.PROGRESS_BYTES", 0 );
                        long total = intent.getLongExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.TOTAL_BYTES", 0 );

                        //get the current filename, by extracting it from the stored path
                        String path = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.TO_PATH" );
                        // The notification text is the last path segment. For example, "a/b/c.mp3"
                        // gives "c.mp3". A backslash is used only when there is no forward slash,
                        // and a null path gives "".
                        String filename = "";
                        if ( path != null ) {
                            filename = path;
                            int slash = filename.lastIndexOf ( '/' );
                            if ( slash < 0 ) slash = filename.lastIndexOf ( '\\' );
                            if ( slash >= 0 )
                                filename = filename.substring ( slash + 1 );
                        }

                        //update downloading progress
                        Notification notification = getNotificationBuilder ()
                                .setContentText ( filename )
                                .setProgress ( (int)total, (int)progress, indeterminate )
                                .build ();
                        // The same id as startForeground in download() is used, so progress
                        // replaces the ongoing notification instead of adding a new one.
                        notificationManager.notify ( R.id.audio_download_notification, notification );
                    }
                }
            }

            if ( "com.example.osomdospassaros.kusleri.aves.brasil.FileDownloader.broadcast.CANCELLED".equals ( action ) ) {
                //get the download key
                String key = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FROM_URI" );
                if ( key != null && key.length () > 0 ) {
                    //only handle downloads of the current file or of items in our cache map
                    if ( isMyAudiofile || cacheMap.contains ( key ) ) {
                        //cancelled, set item's status
                        cacheMap.setStatus ( key, CacheItem.Status.CANCELLED );

                        //was this file still on the download queue?
                        boolean isInQueue = isMyAudiofile || isActive ( key );

                        if ( activeDownloads != null ) {
                            activeDownloads.remove ( key );
                            if ( activeDownloads.isEmpty () )
                                activeDownloads = null;
                        }

                        if ( isInQueue ) {
                            //one download less
                            --pendingDownloads;

                            //... and if there are no more pending downloads, request the notification to dismiss
                            if ( pendingDownloads <= 0 ) {
                                pendingDownloads = 0;
                                // After the last tracked download ends, pending changes are saved
                                // before the notification is dismissed.
                                saveIfChanged ();

                                stopForeground ( true /* dismiss notification */ );
                            }
                        }
                    }
                }
            }

            if ( "com.example.osomdospassaros.kusleri.aves.brasil.FileDownloader.broadcast.ERROR".equals ( action ) ) {
                //get the download key
                String key = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FROM_URI" );
                if ( key != null && key.length () > 0 ) {
                    //only handle downloads of the current file or of items in our cache map
                    if ( isMyAudiofile || cacheMap.contains ( key ) ) {
                        //error occurred
                        cacheMap.setStatus ( key, CacheItem.Status.ERROR );

                        //error message?
                        String error = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.ERROR_MESSAGE" );
                        // A non-empty message is rebroadcast. Otherwise a generic ERROR with an
                        // empty FILE extra is sent.
                        if ( error != null && error.length () > 0 ) {
                            Intent broadcastIntent = new Intent ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.broadcast.ERROR" );
                            broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
                            broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.ERROR_MESSAGE", error );
                            localBroadcaster.sendBroadcast ( broadcastIntent );
                        } else
                            notifyError ();

                        //was this file still on the download queue?
                        boolean isInQueue = isMyAudiofile || isActive ( key );

                        if ( activeDownloads != null ) {
                            activeDownloads.remove ( key );
                            if ( activeDownloads.isEmpty () )
                                activeDownloads = null;
                        }

                        if ( isInQueue ) {
                            //one download less
                            --pendingDownloads;

                            //... and if there are no more pending downloads, request the notification to dismiss
                            if ( pendingDownloads <= 0 ) {
                                pendingDownloads = 0;
                                saveIfChanged ();

                                stopForeground ( true /* dismiss notification */ );
                            }
                        }
                    }
                }
            }
        }
    } //end of FileDownloaderReceiver

    //cache save callback
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive ( Context context, Intent intent ) {
            String action = intent.getAction ();

            if ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheSaver.broadcast.SAVED".equals ( action ) ) {
                String saved = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME" );
                // Results for a file other than the one being saved are ignored.
                if ( saved != null && saved.equals ( savingFilename ) ) {

                    //save request complete
                    savingFilename = "";

                    // This completion time is what hasPendingChanges() compares against.
                    lastSaveTime = System.currentTimeMillis ();

                    //broadcast the message that the file was saved
                    Intent broadcastIntent = new Intent ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.broadcast.SAVED" );
                    broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME", saved );
                    localBroadcaster.sendBroadcast ( broadcastIntent );

                    //if we have a pending filename here, we start the loader NOW
                    if ( pendingFilename != null && pendingFilename.length () > 0 ) {
                        startLoader ( pendingFilename );

                        //make sure to reset this flag here
                        pendingFilename = "";
                    }
                }
            }
            if ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheSaver.broadcast.CANCELLED".equals ( action ) ) {
                String saved = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME" );
                if ( saved != null && saved.equals ( savingFilename ) ) {
                    //cancelled
                    savingFilename = "";
                    notifyCancelled ( saved );

                    //if we have a pending filename here, we start the loader NOW
                    if ( pendingFilename != null && pendingFilename.length () > 0 ) {
                        startLoader ( pendingFilename );

                        //make sure to reset this flag here
                        pendingFilename = "";
                    }
                }
            }
            if ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheSaver.broadcast.ERROR".equals ( action ) ) {
                String saved = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME" );
                if ( saved != null && saved.equals ( savingFilename ) ) {
                    //error
                    savingFilename = "";
                    notifyError ();

                    //if we have a pending filename here, we start the loader NOW
                    if ( pendingFilename != null && pendingFilename.length () > 0 ) {
                        startLoader ( pendingFilename );

                        //make sure to reset this flag here
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive ( Context context, Intent intent ) {
            String action = intent.getAction ();

            if ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheLoader.broadcast.LOADED".equals ( action ) ) {
                String filename = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME" );
                if ( filename != null && filename.length () > 0 ) {
                    // A merge load comes from preload(). A plain load comes from startLoader() and
                    // only applies when it is for the current file.
                    boolean mergeAndDelete = intent.getBooleanExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.MERGE_AND_DELETE", false );
                    if ( mergeAndDelete ) {
                        //merge the loaded cache map into the currently active one, then remove its file.
                        // bail out if the filename is either empty or the same as the currently active file
                        boolean merged = filename != null && filename.length () > 0 && !filename.equals ( currentFilename );

                        //get a cache map for the filename in input parameters
                        AudioCacheMap map = merged ? getCache ( filename ) : null;

                        // A null map means the file matched currentFilename or nothing was
                        // registered for it. Either way nothing is merged, deleted or flagged.
                        if ( map != null ) {
                            //(we must have a source map)
                            if ( map != null ) {
                                //bind listener
                                map.listener = mapListener;
                                map.statusListener = cacheListener;

                                // The loaded map takes in the current data and then becomes the
                                // current map. It is registered under currentFilename below, and
                                // its own filename entry is removed further down.
                                if ( map != cacheMap && cacheMap != null )
                                    map.merge ( cacheMap );

                                //do NOT call this before calling merge(), otherwise the data
                                // would get wiped out...
                                cacheMap = map;

                                //register the merged map for the current file
                                registerCache ( currentFilename, cacheMap );
                            }

                            //remove the file (async, don't wait for deletion)
                            File loadedFile = getFileStreamPath ( filename );
                            // The path is taken before the check so that it can be handed to the
                            // background deleter.
                            String loadedPath = loadedFile.getAbsolutePath ();
                            // The file lives in the app's private files directory, since
                            // getFileStreamPath resolves there. Its contents now live on in the
                            // merged map.
                            if ( loadedFile.exists () ) {
                                new AsyncFileDeleter ( new AsyncFileDeleter.DeleteCallback () {
                                    @Override
                                    public void onDeleted ( final boolean success ) {
                                        //nothing to do
                                    }
                                } ).execute ( loadedPath );
                            }

                            //don't attempt to load this file again
                            markNotFound ( AudioCacheService.this, filename );

                            //remove the cache map for this filename
                            if ( filename != null && filename.length () > 0 && caches != null )
                                caches.remove ( filename );

                        } else
                            merged = false;

                        // Stamping the change time makes the next saveIfChanged() store the merged
                        // data under the current file.
                        if ( merged ) {
                            //set last change flag to trigger a save
                            lastChangeTime = System.currentTimeMillis ();

                            //broadcast the message that the file has been loaded
                            notifyLoaded ( filename );
                        }
                    } else {
                        //filename that was loaded must match the current file
                        if ( filename.equals ( currentFilename ) ) {
                            //register this cache map for this filename
                            setCurrentFile ( filename, true );

                            //this file is no longer pending
                            if ( filename.equals ( pendingFilename ) ) {
                                // The loaded data is stamped as changed so that it is saved back
                                // under the current file later.
                                pendingFilename = "";
                            }

                            //set last change flag to trigger a save
                            lastChangeTime = System.currentTimeMillis ();

                            //broadcast the message that the file has been loaded
                            notifyLoaded ( filename );

                            //we have no filename loading
                            loadingFilename = "";
                        }
                    }
                }
            }
            // For a merge load, a missing file is only flagged so that preload() skips it. For a
            // plain load, an error is broadcast only if the name matches the file being loaded.
            if ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals ( action ) ) {
                String filename = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME" );

                //file not found
                if ( intent.getBooleanExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.MERGE_AND_DELETE", false ) ) {
                    //remember in the SharedPreferences that this file has no saved data,
                    // so preload() won't try loading it again
                    markNotFound ( AudioCacheService.this, filename );
                } else {
                    //notify error, but only if filename matches the one we were trying to load
                    if ( filename != null && filename.equals ( loadingFilename ) ) {
                        notifyError ();
                        loadingFilename = "";
                    }
                }
            }
            if ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheLoader.broadcast.CANCELLED".equals ( action ) ) {
                String filename = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME" );

                //filename must match the file we tried to load
                if ( filename != null && filename.equals ( loadingFilename ) ) {
                    notifyCancelled ( filename );
                    loadingFilename = "";
                }
            }
            if ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheLoader.broadcast.ERROR".equals ( action ) ) {
                String filename = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME" );

                //filename must match the file we tried to load
                if ( !intent.getBooleanExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.MERGE_AND_DELETE", false ) && filename != null && filename.equals ( loadingFilename ) ) {
                    // Errors from merge loads started by preload() are not broadcast.
                    notifyError ();
                    loadingFilename = "";
                }
            }
        }
    }


    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive ( Context context, Intent intent ) {
            String action = intent.getAction ();

            if ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheUpdater.broadcast.SAVED".equals ( action ) ) {
                String key = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.KEY" );
                if ( key != null && key.length () > 0 ) {
                    String path = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.PATH" );

                    //autoplay was enabled, ensure we have a valid intent, and send (fire) it
                    if ( intent.getBooleanExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.AUTOPLAY", false ) ) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.AUTOPLAY_INTENT" );
                        if ( autoplayIntent != null ) {
                            try {
                                autoplayIntent.send ();
                            } catch ( PendingIntent.CanceledException ex ) {
                            }
                        }
                    }

                    //was this file still on the download queue?
                    boolean isInQueue = isActive ( key );

                    // Only downloads this service tracks count toward pendingDownloads. Others are
                    // just rebroadcast as downloaded.
                    if ( isInQueue ) {
                        if ( activeDownloads != null ) {
                            activeDownloads.remove ( key );
                            if ( activeDownloads.isEmpty () )
                                activeDownloads = null;
                        }

                        //broadcast the event, then close the notification if no downloads are underway
                        notifyDownloaded ( key, path );

                        //one download less
                        --pendingDownloads;

                        //... and if there are no more pending downloads, request the notification to dismiss
                        if ( pendingDownloads <= 0 ) {
                            pendingDownloads = 0;

                            saveIfChanged ();

                            stopForeground ( true /* dismiss notification */ );
                        }
                    } else {
                        //broadcast the event
                        notifyDownloaded ( key, path );
                    }
                }
            }
            // Cancellations and errors from the updater only adjust the counter for tracked keys.
            // No broadcast is sent for them.
            if ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheUpdater.broadcast.CANCELLED".equals ( action ) ) {
                String key = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.KEY" );
                if ( key != null && key.length () > 0 ) {
                    //were we tracking this download?
                    if ( isActive ( key ) ) {
                        //cancelled
                        if ( activeDownloads != null ) {
                            activeDownloads.remove ( key );
                            if ( activeDownloads.isEmpty () )
                                activeDownloads = null;
                        }

                        //one download less
                        --pendingDownloads;

                        //... and if there are no more pending downloads, request the notification to dismiss
                        if ( pendingDownloads <= 0 ) {
                            pendingDownloads = 0;
                            saveIfChanged ();

                            stopForeground ( true /* dismiss notification */ );
                        }
                    }
                }
            }
            if ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheUpdater.broadcast.ERROR".equals ( action ) ) {
                String key = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.KEY" );
                if ( key != null && key.length () > 0 ) {
                    //were we tracking this download?
                    if ( isActive ( key ) ) {
                        //error
                        if ( activeDownloads != null ) {
                            activeDownloads.remove ( key );
                            if ( activeDownloads.isEmpty () )
                                activeDownloads = null;
                        }

                        //one download less
                        --pendingDownloads;

                        //... and if there are no more pending downloads, request the notification to dismiss
                        if ( pendingDownloads <= 0 ) {
                            pendingDownloads = 0;
                            saveIfChanged ();

                            stopForeground ( true /* dismiss notification */ );
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onCreate () {
        super.onCreate ();

        //hand the application context to the network checker, and the cache directory to the maps
        NetworkChecker.context = getApplicationContext ();
        AudioCacheMap.directory = new File ( getCacheDir (), "audio" ).getPath ();

        //get the local broadcast manager
        localBroadcaster = LocalBroadcastManager.getInstance ( this );

        notificationManager = (NotificationManager)getSystemService ( NOTIFICATION_SERVICE );

        //create the channel at the moment the service is created (it must exist *before* notifying something)
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // The id "audio_cache" must match the channel id used in getNotificationBuilder(). On
            // API 26 and later, notifications posted to a missing channel are not shown.
            NotificationChannel channel = new NotificationChannel ( "audio_cache",
                    getString ( R.string.audio_manager_notification_channel ),
                    NotificationManager.IMPORTANCE_LOW );
            // The low-importance channel stays silent and is hidden on the lock screen.
            channel.setLockscreenVisibility ( Notification.VISIBILITY_SECRET );
            channel.setShowBadge ( false );
            channel.enableLights ( false );
            channel.enableVibration ( false );
            notificationManager.createNotificationChannel ( channel );
        }

        //make sure we have a usable map
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
            cacheMap = new AudioCacheMap ( mapListener );

        //set (or re-set) the callbacks
        cacheMap.statusListener = cacheListener;

        //register for the downloader messages
        IntentFilter downloaderFilter = new IntentFilter ();
        downloaderFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.FileDownloader.broadcast.DOWNLOADED" );
        downloaderFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.FileDownloader.broadcast.DOWNLOADING" );
        downloaderFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.FileDownloader.broadcast.PROGRESS" );
        downloaderFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.FileDownloader.broadcast.CANCELLED" );
        downloaderFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.FileDownloader.broadcast.ERROR" );
        downloaderFilter.addCategory ( Intent.CATEGORY_DEFAULT );
        // The null checks keep a receiver from being registered twice on the
        // LocalBroadcastManager.
        if ( this.downloaderReceiver == null ) {
            this.downloaderReceiver = new FileDownloaderReceiver ();
            if ( this.downloaderReceiver != null )
                localBroadcaster.registerReceiver ( this.downloaderReceiver, downloaderFilter );
        }

        //register for the cache saver messages
        IntentFilter saverFilter = new IntentFilter ();
        saverFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheSaver.broadcast.SAVED" );
        saverFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheSaver.broadcast.CANCELLED" );
        saverFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheSaver.broadcast.ERROR" );
        saverFilter.addCategory ( Intent.CATEGORY_DEFAULT );
        if ( this.saverReceiver == null ) {
            this.saverReceiver = new AudioCacheSaverReceiver ();
            if ( this.saverReceiver != null ) {
                localBroadcaster.registerReceiver ( this.saverReceiver, saverFilter );
                // Saving and loading state is reset only when the receivers are first registered.
                savingFilename = "";
            }
        }

        //register for the cache loader messages
        IntentFilter loaderFilter = new IntentFilter ();
        loaderFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheLoader.broadcast.LOADED" );
        loaderFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
        loaderFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheLoader.broadcast.CANCELLED" );
        loaderFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheLoader.broadcast.ERROR" );
        loaderFilter.addCategory ( Intent.CATEGORY_DEFAULT );
        if ( this.loaderReceiver == null ) {
            this.loaderReceiver = new AudioCacheLoaderReceiver ();
            if ( this.loaderReceiver != null ) {
                localBroadcaster.registerReceiver ( this.loaderReceiver, loaderFilter );
                loadingFilename = "";
            }
        }

        //register for the cache updater messages
        IntentFilter updaterFilter = new IntentFilter ();
        updaterFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheUpdater.broadcast.SAVED" );
        updaterFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheUpdater.broadcast.CANCELLED" );
        updaterFilter.addAction ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCacheUpdater.broadcast.ERROR" );
        updaterFilter.addCategory ( Intent.CATEGORY_DEFAULT );
        if ( this.updaterReceiver == null ) {
            this.updaterReceiver = new AudioCacheUpdaterReceiver ();
            if ( this.updaterReceiver != null )
                localBroadcaster.registerReceiver ( this.updaterReceiver, updaterFilter );
        }
    }

    @Override
    public void onDestroy () {
        //stop downloader broadcast listener
        if ( downloaderReceiver != null ) {
            // The receivers are unregistered before cacheMap is nulled below. Their handlers call
            // cacheMap.contains without a null check.
            localBroadcaster.unregisterReceiver ( downloaderReceiver );
            downloaderReceiver = null;
        }
        //stop saver broadcast listener
        if ( saverReceiver != null ) {
            localBroadcaster.unregisterReceiver ( saverReceiver );
            saverReceiver = null;

            //save request complete
            savingFilename = "";
        }
        //stop loader broadcast listener
        if ( loaderReceiver != null ) {
            localBroadcaster.unregisterReceiver ( loaderReceiver );
            loaderReceiver = null;

            //nothing to load
            loadingFilename = "";
        }
        //stop updater broadcast listener
        if ( updaterReceiver != null ) {
            localBroadcaster.unregisterReceiver ( updaterReceiver );
            updaterReceiver = null;
        }

        //save pending changes
        saveIfChanged ();

        //clear map listeners so it won't get any event anymore..
        if ( cacheMap != null ) {
            // Detaching the listeners keeps a map that is still held in the static registry from
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        // The map stays in the static registry under its filename, if it was registered there.
        cacheMap = null;

        super.onDestroy ();
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory ();
    }

    @Override
    public void onTaskRemoved ( Intent rootIntent ) {
        super.onTaskRemoved ( rootIntent );
    }

    //called every time a request to start/stop/do anything is made
    @Override
    public int onStartCommand ( Intent intent, int flags, int startId ) {
        //get the requested action
        String action = intent.getAction ();

        //audio file action
        if ( action.equals ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.action.START" ) ) {
            //start of service - do nothing
        } else if ( action.equals ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.action.SAVE_CACHE" ) ) {
            //get parameter #1: filename
            String filename = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME" );

            //without a filename, the current file is saved
            if ( ( filename == null || filename.length () == 0 ) && currentFilename != null && currentFilename.length () > 0 )
                filename = currentFilename;

            //param #2: save only if changed or just save regardless? (if flag NOT set, always save)
            if ( intent.getBooleanExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.ONLY_IF_CHANGED", false ) == false /* save in any case */ || hasPendingChanges () ) {
                // A filename that is still empty here, with no current file either, is ignored by
                // startSaver.
                saveCache ( filename );
            }
        } else if ( action.equals ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.action.LOAD_CACHE" ) ) {
            //get the filename from the intent parameters
            String filename = intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FILENAME" );
            // Without a filename, the current file is reloaded. An empty result is ignored by
            // startLoader.
            if ( ( filename == null || filename.length () == 0 ) && currentFilename != null && currentFilename.length () > 0 )
                filename = currentFilename;

            //if we have a filename, we basically need to load the cache for it
            startLoader ( filename );
        } else if ( action.equals ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.action.SET_ITEM" ) ) {
            //nothing to do
        } else if ( action.equals ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.action.DOWNLOAD" ) ) {
            //download file
            download ( intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FROM_URI" ),
                    intent.getBooleanExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.OVERWRITE", false ),
                    intent.getBooleanExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.AUTOPLAY", false ),
                    intent.getParcelableExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.AUTOPLAY_INTENT" ) );
        } else if ( action.equals ( "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.action.DELETE" ) ) {
            //delete file
            deleteCached ( intent.getStringExtra ( "com.example.osomdospassaros.kusleri.aves.brasil.extra.FROM_URI" ) );
        }

        //If we get killed, don't let the system restart the service
        return Service.START_NOT_STICKY;
    }

    //deletes the cached file for the specified key, if any
    public final boolean deleteCached ( final String key ) {
        //sanity check
        if ( cacheMap == null || key == null || key.length () <= 0 ) return false;
        // Deletion is refused while NetworkChecker reports no network.
        if ( !NetworkChecker.isAvailable () ) return false;

        //this file must be cached
        if ( !cacheMap.isCached ( key ) )
            return false;

        //compute the path for this file
        final String cachePath = cacheMap.getCachePath ( key );
        // An empty path counts as success and leaves the cached flag unchanged.
        if ( cachePath == null || cachePath.length () <= 0 )
            return true;

        //does the file exist?
        File file = new File ( cachePath );
        // A file that is already gone only resets the item's flags, without the DELETED broadcast.
        if ( !file.exists () ) {
            //the item is no longer cached
            cacheMap.setCached ( key, false );
            cacheMap.setStatus ( key, CacheItem.Status.READY );
            return true;
        }

        //delete the cached file (off-thread)
        new AsyncFileDeleter ( new AsyncFileDeleter.DeleteCallback () {
                    @Override
                    public void onDeleted ( final boolean success ) {
                        // This runs when the background delete finishes. The flags are reset only
                        // when it succeeds.
                        if ( success ) {
                            //the item is no longer cached
                            cacheMap.setCached ( key, false );
                            cacheMap.setStatus ( key, CacheItem.Status.READY );

                            //broadcast the event
                            notifyDeleted ( key, cachePath );
                        } else {
                            //the item is still cached
                            notifyErrorMessage ( key, getString ( R.string.unable_to_delete_file, cachePath ) );
                        }
                    }
                } ).execute ( cachePath );
        // True means the deletion was scheduled. The outcome arrives as a DELETED or ERROR
        // broadcast.
        return true;
    }
}
