/*
 * Every query goes through getActiveNetworkInfo, which returns null for a null context, a missing
 * ConnectivityManager or no active network. Each public method maps that null to its own "none"
 * answer: -1, "NONE" or false.
 */
package cn.velrovo.utilscore.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network as ConnectivityManager reports it.
 */
public final class NetworkUtils {

    /** getNetType when there is no active network. */
    private static final int NET_TYPE_NONE = -1;

    private NetworkUtils() {
    }

    /**
     * ConnectivityManager.TYPE_* of the active network (TYPE_MOBILE 0, TYPE_WIFI 1, ...), or -1
     * when there is none.
     */
    public static int getNetType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // -1 cannot collide with a real network type, because the TYPE_* constants start at 0.
        return info == null ? NET_TYPE_NONE : info.getType();
    }

    /**
     * The active network's type name ("WIFI", "MOBILE", ...), or "NONE".
     */
    public static String getNetTypeName(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null || info.getTypeName() == null ? "NONE" : info.getTypeName();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // This adds isAvailable to the connected check, so it is never true when isConnected is
        // false.
        return info != null && info.isAvailable() && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo requires the ACCESS_NETWORK_STATE permission in the app's manifest.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
