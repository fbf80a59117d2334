package com.rallavio.Busines.TaylorSwift.SongsMusic;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells from the device's network interfaces whether it is online, and whether over wifi.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * @return true if a network interface other than loopback is up and has an address
     */
    public static boolean isConnected() {
        return hasInterfaceUp(null);
    }

    /**
     * @return true if a wifi interface (wlan*) is up and has an address
     */
    public static boolean isOnWifi() {
        return hasInterfaceUp("wlan");
    }

    private static boolean hasInterfaceUp(String namePrefix) {
        try {
            if (NetworkInterface.getNetworkInterfaces() == null) {
                return false;
            }
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.getInetAddresses().hasMoreElements()
                        && ((namePrefix == null) || networkInterface.getName().startsWith(namePrefix))) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read
        }
        return false;
    }
}
