/*
 * Downloads one address to a given file per request, on CacheWorker's worker thread, and reports
 * each stage as a local broadcast carrying the request's extras. A cancel does not wait in the
 * queue: onStartCommand records it on arrival in cancelTimes, by address and time. isCancelled
 * compares each request's TIMESTAMP with that record before the download and again around every
 * buffer.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends CacheWorker {

    private static final String ACTION_CANCEL = "com.example.osomdospassaros.kusleri.aves.brasil.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.osomdospassaros.kusleri.aves.brasil.FileDownloader.broadcast.";

    //PROGRESS is broadcast at most this often
    private static final long PROGRESS_INTERVAL = 250;

    //time of the last cancel for each key; a download asked for before it is cancelled
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<> ();

    public FileDownloader () {
        super ( "FileDownloader", false );
    }

    //a cancel is taken here, on the main thread, since onHandleIntent sees it only after
    // the downloads queued before it
    @Override
    public int onStartCommand ( Intent intent, int flags, int startId ) {
        if ( ACTION_CANCEL.equals ( intent.getAction () ) )
            cancelTimes.put ( intent.getStringExtra ( EXTRA + "FROM_URI" ), intent.getLongExtra ( EXTRA + "TIMESTAMP", 0 ) );
        // The cancel intent is still queued, and onHandleIntent drops it when it comes up.
        return super.onStartCommand ( intent, flags, startId );
    }

    private boolean isCancelled ( Intent request ) {
        Long cancelTime = cancelTimes.get ( request.getStringExtra ( EXTRA + "FROM_URI" ) );
        // A request counts as cancelled while the service is being destroyed, or when a cancel for
        // its address is stamped at or after it. For example, a cancel at 1000 stops requests
        // stamped 900 or 1000 but not one stamped 1100; a missing TIMESTAMP counts as 0.
        return cancelled || ( cancelTime != null && request.getLongExtra ( EXTRA + "TIMESTAMP", 0 ) <= cancelTime );
    }

    @Override
    protected void onHandleIntent ( Intent intent ) {
        if ( ACTION_CANCEL.equals ( intent.getAction () ) ) return;
        if ( isCancelled ( intent ) ) {
            send ( answer ( BROADCAST + "CANCELLED", intent ) );
            return;
        }
        // DOWNLOADING is sent before connecting, so it comes before any ERROR for this request.
        send ( answer ( BROADCAST + "DOWNLOADING", intent ) );

        File file = new File ( intent.getStringExtra ( EXTRA + "TO_PATH" ) );
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL ( intent.getStringExtra ( EXTRA + "FROM_URI" ) ).openConnection ();
            String accept = intent.getStringExtra ( EXTRA + "ACCEPT_HEADER" );
            if ( accept != null )
                connection.setRequestProperty ( "Accept", accept );

            int code = connection.getResponseCode ();
            // Anything but 200 is an error, e.g. "HTTP 404 " followed by the server's message. The
            // file is not opened yet, so nothing is left behind.
            if ( code != HttpURLConnection.HTTP_OK ) {
                error ( intent, "HTTP " + code + " " + connection.getResponseMessage () );
                return;
            }
            //the MIME type without its parameters, e.g. "text/html; charset=utf-8" gives "text/html"
            String type = connection.getContentType ();
            List<String> unacceptable = intent.getStringArrayListExtra ( EXTRA + "UNACCEPTABLE_MIME_TYPES" );
            // The list must hold lower-case types, since the response's type is lower-cased before
            // the comparison.
            if ( type != null && unacceptable != null && unacceptable.contains ( type.split ( ";" ) [0].trim ().toLowerCase ( Locale.ROOT ) ) ) {
                error ( intent, "Unacceptable MIME type: " + type );
                return;
            }

            // This is -1 when the server sends no length, and TOTAL_BYTES then carries that -1.
            long total = connection.getContentLengthLong ();
            long bytes = 0;
            long lastProgress = 0;
            // Both streams are closed when the loop ends, before the file may be deleted below.
            try ( InputStream in = connection.getInputStream (); OutputStream out = new FileOutputStream ( file ) ) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked before each read, so a cancel stops the copy within one
                // buffer; a read returning -1 ends it normally.
                for ( int n; !isCancelled ( intent ) && ( n = in.read ( buffer ) ) > 0; ) {
                    out.write ( buffer, 0, n );
                    bytes += n;
                    long now = System.currentTimeMillis ();
                    if ( now - lastProgress >= PROGRESS_INTERVAL ) {
                        lastProgress = now;
                        send ( answer ( BROADCAST + "PROGRESS", intent )
                                .putExtra ( EXTRA + "PROGRESS_BYTES", bytes )
                                .putExtra ( EXTRA + "TOTAL_BYTES", total ) );
                    }
                }
            }
            // Checked again because the loop also ends on a cancel, and a partial file is deleted
            // rather than reported as DOWNLOADED.
            if ( isCancelled ( intent ) ) {
                file.delete ();
                send ( answer ( BROADCAST + "CANCELLED", intent ) );
            } else
                send ( answer ( BROADCAST + "DOWNLOADED", intent ) );
        } catch ( IOException e ) {
            // A failure at any stage removes the partial or missing file and reports the
            // exception's text.
            file.delete ();
            error ( intent, e.toString () );
        } finally {
            if ( connection != null ) connection.disconnect ();
        }
    }

    private void error ( Intent request, String message ) {
        // ERROR_MESSAGE is added on top of the request's extras.
        send ( answer ( BROADCAST + "ERROR", request ).putExtra ( EXTRA + "ERROR_MESSAGE", message ) );
    }
}
