// Replacement for the Wroup library (Wi-Fi Direct groups), which no registry serves: the members MainActivity calls,
// working within this process, since the Wi-Fi Direct radio is a device.
package com.abemart.wroup.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Receives the Wi-Fi P2P state broadcasts; the groups of this process need none of them, so it only logs them.
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Wroup", "Wi-Fi P2P: " + intent.getAction());
    }
}
