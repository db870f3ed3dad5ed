package com.galronor.alwiansyah_offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        // Only interface state is read and no connection is tried, so an interface that is up may
        // still reach nothing.
        try {
            for (NetworkInterface networkInterface :
                    Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // No interface to tell of
        }
        return false;
    }
}
