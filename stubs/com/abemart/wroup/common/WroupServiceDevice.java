// Replacement for the Wroup library (Wi-Fi Direct groups), which no registry serves: the members MainActivity calls,
// working within this process, since the Wi-Fi Direct radio is a device.
package com.abemart.wroup.common;

import java.util.Map;

public class WroupServiceDevice extends WroupDevice {

    private final Map<String, String> txtRecordMap;

    public WroupServiceDevice(String deviceName, Map<String, String> txtRecordMap) {
        super(deviceName);
        this.txtRecordMap = txtRecordMap;
    }

    public Map<String, String> getTxtRecordMap() {
        return txtRecordMap;
    }
}
