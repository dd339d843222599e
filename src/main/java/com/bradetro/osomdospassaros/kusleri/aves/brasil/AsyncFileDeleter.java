/*
 * Runs File.delete for every path passed to execute on the AsyncTask worker thread, folds the
 * results into one boolean, and hands it to the callback from onPostExecute.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether every
 * one was deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted ( boolean success );
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter ( DeleteCallback callback ) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground ( String... paths ) {
        boolean success = true;
        // The &= keeps the loop going after a failure, so every path is still tried; with no paths
        // at all the result stays true.
        for ( String path : paths )
            success &= new File ( path ).delete ();
        return success;
    }

    @Override
    protected void onPostExecute ( Boolean success ) {
        callback.onDeleted ( success );
    }
}
