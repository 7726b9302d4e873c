// Replacement for the Wroup library (Wi-Fi Direct groups), which no registry serves: the members MainActivity calls,
// working within this process, since the Wi-Fi Direct radio is a device.
package com.abemart.wroup.common;

public class WroupDevice {

    final String deviceName;

    public WroupDevice(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public String toString() {
        return deviceName;
    }
}
