/*
 * Decides whether a download may start on the current network by asking the platform
 * ConnectivityManager for the active network. checkCanUseNetwork calls getActiveNetworkType, maps
 * a null result to NETWORK_NO_CONNECTION and otherwise defers to the size check, which returns
 * NETWORK_OK for every type. As a result, the public check only ever yields NETWORK_OK or
 * NETWORK_NO_CONNECTION.
 */
package com.caldevex.market.client.download.tasker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.caldevex.market.client.util.Log;

public class Connective {
    /**
     * Current network is OK; file is allowed.
     */
    public static final int NETWORK_OK = 1;

    /**
     * There is no network connection.
     */
    public static final int NETWORK_NO_CONNECTION = 2;

    /**
     * The current network does not accept files this big.
     */
    public static final int NETWORK_UNUSABLE_DUE_TO_SIZE = 3;

    /**
     * The download exceeds the maximum size for this network. The user may be
     * able to find a better network.
     */
    public static final int NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE = 4;

    /**
     * The current network is roaming and may not be used.
     */
    public static final int NETWORK_CANNOT_USE_ROAMING = 5;

    /**
     * The current network type is not allowed by the requestor.
     */
    public static final int NETWORK_TYPE_DISALLOWED_BY_REQUESTOR = 6;

    /**
     * Check whether the download can run over the current network.
     * 
     * @return a value indicating whether or not the download can be done - one
     *         of the values NETWORK_*.
     */
    public static int checkCanUseNetwork(Context context) {
        // Null covers both a missing connectivity service and no active network, so either case
        // reads as no connection.
        Integer networkType = getActiveNetworkType(context);
        if (networkType == null) {
            return NETWORK_NO_CONNECTION;
        }
        return checkSizeAllowedForNetwork(networkType);
    }

    /**
     * Check if the download's size prohibits it from running over the current
     * network. Currently every network is allowed.
     * 
     * @param networkType the network type returned from getActiveNetworkType().
     * @return NETWORK_OK.
     */
    private static int checkSizeAllowedForNetwork(int networkType) {
        // The type is ignored, so a connected device of any type, roaming or not, gets NETWORK_OK.
        return NETWORK_OK;
    }

    /**
     * Gets the current active network type or null if there is no connection.
     * 
     * @return current network type
     */
    public static Integer getActiveNetworkType(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivity) {
            Log.w("", "couldn't get connectivity manager");
            return null;
        }
        NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
        if (null == activeInfo) {
            Log.v("", "network is not available");
            return null;
        }
        // Returns the platform's ConnectivityManager type constant, boxed so that null can mean no
        // connection.
        return activeInfo.getType();
    }
}
