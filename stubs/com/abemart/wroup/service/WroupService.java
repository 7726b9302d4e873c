// Replacement for the Wroup library (Wi-Fi Direct groups), which no registry serves: the members MainActivity calls,
// working within this process, since the Wi-Fi Direct radio is a device.
// The group's owner: one per process; the WroupClient of this process discovers it, joins it and talks through it.
package com.abemart.wroup.service;

import android.content.Context;

import com.abemart.wroup.client.WroupClient;
import com.abemart.wroup.common.WiFiP2PError;
import com.abemart.wroup.common.WroupDevice;
import com.abemart.wroup.common.WroupServiceDevice;
import com.abemart.wroup.common.listeners.ClientConnectedListener;
import com.abemart.wroup.common.listeners.ClientDisconnectedListener;
import com.abemart.wroup.common.listeners.DataReceivedListener;
import com.abemart.wroup.common.listeners.ServiceRegisteredListener;
import com.abemart.wroup.common.messages.MessageWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WroupService {

    private static WroupService instance;

    private WroupServiceDevice serviceDevice;
    private final List<WroupClient> clients = new ArrayList<>();
    private DataReceivedListener dataReceivedListener;
    private ClientConnectedListener clientConnectedListener;
    private ClientDisconnectedListener clientDisconnectedListener;

    /**
     * The context is ignored in this stub, while the library passes it on to reach the system
     * Wi-Fi P2P manager.
     */
    public static synchronized WroupService getInstance(Context context) {
        if (instance == null) {
            instance = new WroupService();
        }
        return instance;
    }

    public void registerService(String groupName, ServiceRegisteredListener serviceRegisteredListener) {
        if (serviceDevice != null) {
            serviceRegisteredListener.onErrorServiceRegistered(WiFiP2PError.BUSY);
            return;
        }
        Map<String, String> txtRecordMap = new HashMap<>();
        txtRecordMap.put("GROUP_NAME", groupName);
        serviceDevice = new WroupServiceDevice(groupName, txtRecordMap);
        serviceRegisteredListener.onSuccessServiceRegistered();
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
        for (WroupClient client : new ArrayList<>(clients)) {
            client.receive(message);
        }
    }

    // Ends the group: its clients are left without a service
    public void disconnect() {
        clients.clear();
        serviceDevice = null;
    }

    // What the WroupClient of this process calls: the registered group (null when none), joining, leaving, sending
    public static WroupServiceDevice registeredService() {
        return instance == null ? null : instance.serviceDevice;
    }

    public void join(WroupClient client, WroupDevice clientDevice) {
        clients.add(client);
        if (clientConnectedListener != null) {
            clientConnectedListener.onClientConnected(clientDevice);
        }
    }

    public void leave(WroupClient client, WroupDevice clientDevice) {
        if (clients.remove(client) && clientDisconnectedListener != null) {
            clientDisconnectedListener.onClientDisconnected(clientDevice);
        }
    }

    public void receive(WroupClient from, MessageWrapper message) {
        if (!clients.contains(from)) {
            return;
        }
        if (dataReceivedListener != null) {
            dataReceivedListener.onDataReceived(message);
        }
        for (WroupClient client : new ArrayList<>(clients)) {
            if (client != from) {
                client.receive(message);
            }
        }
    }
}
