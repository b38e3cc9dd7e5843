/*
 * Checks whether the device has any active network interface other than loopback, without asking
 * the system connectivity service.
 */
package com.elreza.osmanmusic1;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Whether a network connection is up: an up network interface that is not the loopback.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are no interfaces, which counts as
            // unavailable.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // An error listing interfaces is treated as no network.
            e.printStackTrace();
        }
        return false;
    }
}
