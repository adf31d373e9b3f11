/*
 * Owns the phone's single GATT server and is the only callback registered on it. setUp collects
 * the manager's LeServers, opens the server, gives it to each of them and queues all their
 * services. addNextService then adds the services one at a time, each onServiceAdded pulling the
 * next, until the queue empties and the services are marked available. Requests go to the LeServer
 * whose service UUID matches the request's characteristic, connection changes go to all of them,
 * and setup, teardown and the queue share this object's lock.
 */
package com.mediatek.leprofiles;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Sets up the phone's GATT server: opens it, hands it to each LeServer that init created (FMP, CTS,
 * ANP, time format, then the customized ones), adds their services one at a time, each after the
 * previous one's onServiceAdded, and marks all services added. It passes each request to the
 * LeServer whose service holds the characteristic. It listens to the Bluetooth state: off closes
 * the server, on sets it all up again.
 */
class LeServerInitThread extends Thread implements BluetoothStatusListener {
    private static final String TAG = "[refactorPxp][LeServerInitThread]";
    private final LocalBluetoothLEManager manager;
    private final Context context;
    private final List<LeServer> leServers = new ArrayList<LeServer>();
    /**
     * Services still to add; only one addService is outstanding at a time, because the next is
     * added only from onServiceAdded.
     */
    private final LinkedList<BluetoothGattService> pending = new LinkedList<BluetoothGattService>();
    private BluetoothGattServer server;

    private final BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            // The add's status is not checked, so one failed service doesn't stop the rest.
            addNextService();
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Iterates a copy, so a concurrent setUp can't change the list mid-loop.
            for (LeServer leServer : servers()) {
                leServer.getGattServerCallback().onConnectionStateChange(device, status, newState);
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                BluetoothGattCharacteristic characteristic) {
            LeServer owner = owner(characteristic);
            if (owner != null) {
                owner.getGattServerCallback().onCharacteristicReadRequest(device, requestId, offset, characteristic);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                boolean responseNeeded, int offset, byte[] value) {
            LeServer owner = owner(characteristic);
            if (owner != null) {
                owner.getGattServerCallback().onCharacteristicWriteRequest(device, requestId,
                        characteristic, preparedWrite, responseNeeded, offset, value);
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
                int offset, byte[] value) {
            // Descriptor writes, such as a watch enabling notifications, go to the owner of the
            // descriptor's characteristic.
            LeServer owner = owner(descriptor.getCharacteristic());
            if (owner != null) {
                owner.getGattServerCallback().onDescriptorWriteRequest(device, requestId,
                        descriptor, preparedWrite, responseNeeded, offset, value);
            }
        }
    };

    LeServerInitThread(LocalBluetoothLEManager manager, Context context) {
        super("LeServerInitThread");
        this.manager = manager;
        this.context = context.getApplicationContext();
        // Registered before the thread runs, so an on or off event can come before or during the
        // first setUp; the shared lock keeps them from interleaving.
        manager.bluetoothStatusListener = this;
    }

    @Override
    public void run() {
        setUp();
    }

    @Override
    public void onBluetoothOn() {
        setUp();
    }

    @Override
    public synchronized void onBluetoothOff() {
        // With server cleared, late onServiceAdded calls stop in addNextService; clearing the
        // queue drops the services not yet added.
        if (server != null) {
            server.close();
            server = null;
        }
        pending.clear();
        GattServicesStatusChangeReceiver.setServiceStatus(false);
    }

    private synchronized void setUp() {
        // Closes any earlier server first, so each setUp starts from an empty queue with services
        // marked unavailable.
        onBluetoothOff();
        leServers.clear();
        // Null entries are skipped, and this order is the order in which their services are added.
        for (LeServer leServer : new LeServer[] {manager.fmpServer, manager.ctsServer,
                manager.anpServer, manager.timeFormatServer}) {
            if (leServer != null) {
                leServers.add(leServer);
            }
        }
        if (manager.customizedLeServers != null) {
            leServers.addAll(manager.customizedLeServers);
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        server = bluetoothManager.openGattServer(context, callback);
        // On failure the LeServers are not handed a server, and services stay marked unavailable
        // until the next Bluetooth on.
        if (server == null) {
            Log.e(TAG, "openGattServer failed");
            return;
        }
        for (LeServer leServer : leServers) {
            leServer.setBluetoothGattServer(server);
            pending.addAll(leServer.getHardCodeProfileServices());
        }
        addNextService();
    }

    private synchronized void addNextService() {
        if (server == null) {
            return;
        }
        BluetoothGattService next = pending.poll();
        if (next == null) {
            // An empty queue means every service was added, and this also holds when no LeServer
            // has any.
            GattServicesStatusChangeReceiver.setServiceStatus(true);
        } else {
            server.addService(next);
        }
    }

    private synchronized List<LeServer> servers() {
        return new ArrayList<LeServer>(leServers);
    }

    /**
     * Matches by service UUID, so the first listed LeServer with that UUID wins; with no match, no
     * LeServer is called.
     */
    private LeServer owner(BluetoothGattCharacteristic characteristic) {
        UUID service = characteristic.getService().getUuid();
        for (LeServer leServer : servers()) {
            for (Object held : leServer.getHardCodeProfileServices()) {
                if (((BluetoothGattService) held).getUuid().equals(service)) {
                    return leServer;
                }
            }
        }
        return null;
    }
}
