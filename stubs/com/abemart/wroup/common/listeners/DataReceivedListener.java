// Replacement for the Wroup library (Wi-Fi Direct groups), which no registry serves: the members MainActivity calls,
// working within this process, since the Wi-Fi Direct radio is a device.
package com.abemart.wroup.common.listeners;

import com.abemart.wroup.common.messages.MessageWrapper;

public interface DataReceivedListener {

    void onDataReceived(MessageWrapper messageWrapper);
}
