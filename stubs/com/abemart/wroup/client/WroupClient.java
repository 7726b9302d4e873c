// Replacement for the Wroup library (Wi-Fi Direct groups), which no registry serves: the members MainActivity calls,
// working within this process, since the Wi-Fi Direct radio is a device.
// A phone that joins the group of the WroupService of this process.
package com.abemart.wroup.client;

import android.content.Context;

import com.abemart.wroup.common.WroupDevice;
import com.abemart.wroup.common.WroupServiceDevice;
import com.abemart.wroup.common.listeners.ClientConnectedListener;
import com.abemart.wroup.common.listeners.ClientDisconnectedListener;
import com.abemart.wroup.common.listeners.DataReceivedListener;
import com.abemart.wroup.common.listeners.ServiceConnectedListener;
import com.abemart.wroup.common.listeners.ServiceDiscoveredListener;
import com.abemart.wroup.common.messages.MessageWrapper;
import com.abemart.wroup.service.WroupService;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the WroupService of this same process in place of a radio group: connectToService ignores
 * the device it is given, joins that service and calls its listener at once, and
 * sendMessageToAllClients passes the message to that service.
 */
public class WroupClient {

    private static WroupClient instance;

    private final WroupDevice device = new WroupDevice("client");
    private final Context context;
    private WroupService service;
    private DataReceivedListener dataReceivedListener;
    private ClientConnectedListener clientConnectedListener;
    private ClientDisconnectedListener clientDisconnectedListener;

    private WroupClient(Context context) {
        this.context = context;
    }

    public static synchronized WroupClient getInstance(Context context) {
        if (instance == null) {
            instance = new WroupClient(context);
        }
        return instance;
    }

    // Discovery is immediate within the process: the timeout is not waited for
    public void discoverServices(Long discoveringTimeInMillis, ServiceDiscoveredListener serviceDiscoveredListener) {
        List<WroupServiceDevice> serviceDevices = new ArrayList<>();
        WroupServiceDevice serviceDevice = WroupService.registeredService();
        if (serviceDevice != null) {
            serviceDevices.add(serviceDevice);
            serviceDiscoveredListener.onNewServiceDeviceDiscovered(serviceDevice);
        }
        serviceDiscoveredListener.onFinishServiceDeviceDiscovered(serviceDevices);
    }

    public void connectToService(WroupServiceDevice serviceDevice, ServiceConnectedListener serviceConnectedListener) {
        service = WroupService.getInstance(context);
        service.join(this, device);
        serviceConnectedListener.onServiceConnected(serviceDevice);
    }

    public void setDataReceivedListener(DataReceivedListener dataReceivedListener) {
        this.dataReceivedListener = dataReceivedListener;
    }

    public void setClientConnectedListener(ClientConnectedListener clientConnectedListener) {
        this.clientConnectedListener = clientConnectedListener;
    }

    public void setClientDisconnectedListener(ClientDisconnectedListener clientDisconnectedListener) {
        this.clientDisconnectedListener = clientDisconnectedListener;
    }

    public void sendMessageToAllClients(MessageWrapper message) {
        if (service != null) {
            service.receive(this, message);
        }
    }

    public void disconnect() {
        if (service != null) {
            service.leave(this, device);
            service = null;
        }
    }

    // A message of the group reaching this phone
    public void receive(MessageWrapper message) {
        if (dataReceivedListener != null) {
            dataReceivedListener.onDataReceived(message);
        }
    }
}
