/*
 * Base for the cache's worker services. IntentService queues each start intent and runs
 * onHandleIntent for them in turn on one worker thread, then stops itself when the queue is empty.
 * Subclasses check cancelled, do the work, and call send(answer(...)). The requester thus gets a
 * broadcast naming the outcome, together with its own extras.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The services AudioCacheService starts: each handles one request at a time on a worker thread
 * and answers with a local broadcast that carries the request's extras back.
 */
abstract class CacheWorker extends IntentService {

    /**
     * Prefix of every request extra name, e.g. EXTRA + "FILENAME".
     */
    static final String EXTRA = "com.example.osomdospassaros.kusleri.aves.brasil.extra.";

    //set when the service is destroyed; a request handled after that is answered as cancelled
    volatile boolean cancelled;

    //whether the service is started with startForegroundService, and so must enter the foreground
    private final boolean foreground;

    CacheWorker ( String name, boolean foreground ) {
        super ( name );
        this.foreground = foreground;
    }

    @Override
    public void onCreate () {
        super.onCreate ();
        // The notification id is a resource id, so it is never 0, a value startForeground rejects.
        if ( foreground )
            startForeground ( R.id.audio_cache_file_notification,
                    new NotificationCompat.Builder ( this, "audio_cache" )
                            .setSmallIcon ( android.R.drawable.stat_notify_sync )
                            .build () );
    }

    @Override
    public void onDestroy () {
        cancelled = true;
        super.onDestroy ();
    }

    //the answer 'action' to a request, with the request's extras
    static Intent answer ( String action, Intent request ) {
        Intent broadcastIntent = new Intent ( action );
        // Because the category is added, a receiver's filter must list CATEGORY_DEFAULT to match,
        // as AudioScreen's filters do.
        broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtras ( request );
        return broadcastIntent;
    }

    final void send ( Intent broadcastIntent ) {
        // Local broadcasts reach only receivers in this process.
        LocalBroadcastManager.getInstance ( this ).sendBroadcast ( broadcastIntent );
    }
}
