/*
 * Answers whether the device has a connected network by asking the system connectivity service for
 * its active network. The static context must be assigned before isAvailable is first called.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, as the connectivity service reports it.
 */
public final class NetworkChecker {

    //the application context, handed over by AudioCacheService when it is created
    static Context context;

    private NetworkChecker () {
    }

    public static boolean isAvailable () {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService ( Context.CONNECTIVITY_SERVICE );
        NetworkInfo network = manager.getActiveNetworkInfo ();
        // No active network at all also gives false.
        return network != null && network.isConnected ();
    }
}
