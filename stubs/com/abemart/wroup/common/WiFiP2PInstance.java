// Replacement for the Wroup library (Wi-Fi Direct groups), which no registry serves: the members MainActivity calls,
// working within this process, since the Wi-Fi Direct radio is a device.
package com.abemart.wroup.common;

import android.content.Context;

public class WiFiP2PInstance {

    private static WiFiP2PInstance instance;
    private final WiFiDirectBroadcastReceiver broadcastReceiver = new WiFiDirectBroadcastReceiver();

    /**
     * The context is ignored in this stub, while the library's instance uses it to get the system
     * Wi-Fi P2P manager.
     */
    public static synchronized WiFiP2PInstance getInstance(Context context) {
        if (instance == null) {
            instance = new WiFiP2PInstance();
        }
        return instance;
    }

    public WiFiDirectBroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }
}
