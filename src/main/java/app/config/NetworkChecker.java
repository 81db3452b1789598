/*
 * Reports whether the active network is a connected Wi-Fi or mobile connection, using the
 * ConnectivityManager looked up once in the constructor; ConfigManager calls isOnline before
 * fetching remote settings.
 */
package app.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

    private ConnectivityManager connectivityManager;

    public NetworkChecker(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isOnWifi() {
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected());
    }

    public boolean isOnMobile() {
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE && netInfo.isConnected());
    }

    /**
     * Other network types, such as Ethernet, report false.
     */
    public boolean isOnline() {
        return (isOnWifi() || isOnMobile());
    }
}
