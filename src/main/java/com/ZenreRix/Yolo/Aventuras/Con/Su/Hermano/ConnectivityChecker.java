package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network can be reached, without a Context.
 */
public class ConnectivityChecker {
    /** True when a network interface other than loopback is up. */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration means there are no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An interface being up is all this checks. It does not show that any server
                // answers.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
