/*
 * Checks whether the active network runs over a VPN or the system has a default proxy, and kills
 * the app's own process when either is true.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class VpnGuard {

    public static boolean isVpnConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        // No active network, or none with capabilities, counts as no VPN.
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /** The system's proxy, not the one set in the app's own settings. */
    public static boolean isProxyActive(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getDefaultProxy() != null;
    }

    public static void checkAndTerminateIfVpnActive(Context context) {
        // Killing the process gives the app no chance to save state or show a message.
        if (isVpnConnected(context) || isProxyActive(context)) android.os.Process.killProcess(android.os.Process.myPid());
    }
}
