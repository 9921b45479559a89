// Stand-in for rigablue's (com.rigado.rigablue) RigLeConnectionManager; rigablue is not served by any
// reachable registry. Connects to devices with Android's BluetoothDevice.connectGatt. Each connection
// has one BluetoothGattCallback, which reports to this manager's observer, the device's observer and
// the firmware update running on the device, always on the main looper.
package com.rigado.rigablue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class RigLeConnectionManager {

    private static RigLeConnectionManager instance;

    private Handler handler;
    private IRigLeConnectionManagerObserver observer;
    /** Connections not yet closed. Touched on the main thread only. */
    private final List<Connection> connections = new ArrayList<>();

    private RigLeConnectionManager() {
    }

    public static synchronized RigLeConnectionManager getInstance() {
        if (instance == null) instance = new RigLeConnectionManager();
        return instance;
    }

    public void setObserver(IRigLeConnectionManagerObserver observer) {
        this.observer = observer;
    }

    /**
     * Connects to the device. The observer gets didConnectDevice once it is connected,
     * deviceConnectionDidFail if the connection fails, or deviceConnectionDidTimeout if it isn't
     * connected within timeoutMs milliseconds (0 or less: no timeout).
     */
    public void connectDevice(RigAvailableDeviceData deviceData, int timeoutMs) {
        Context context = RigCoreBluetooth.getInstance().getContext();
        BluetoothDevice device = deviceData == null ? null : deviceData.getBluetoothDevice();
        Connection connection = new Connection(deviceData);
        BluetoothGatt gatt = null;
        if (context != null && device != null) {
            try {
                gatt = device.connectGatt(context, false, connection);
            } catch (SecurityException e) {
                gatt = null;
            }
        }
        if (gatt == null) {
            handler().post(() -> {
                if (observer != null) observer.deviceConnectionDidFail(deviceData);
            });
            return;
        }
        connection.gatt = gatt;
        connections.add(connection);
        if (timeoutMs > 0) handler().postDelayed(connection.timeout, timeoutMs);
    }

    /** Disconnects the device; the observer gets didDisconnectDevice when it has disconnected. */
    public void disconnectDevice(RigLeBaseDevice device) {
        if (device == null) return;
        try {
            device.gatt.disconnect();
        } catch (SecurityException ignored) {
        }
    }

    /** Closes every connection without reporting anything more (RigCoreBluetooth.finish). */
    void closeAll() {
        for (Connection c : new ArrayList<>(connections)) c.close();
        handler().removeCallbacksAndMessages(null);
    }

    private Handler handler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) handler = new Handler(main);
        return handler;
    }

    /** One connection and its GATT callback. State is touched on the main thread only. */
    private class Connection extends BluetoothGattCallback {
        final RigAvailableDeviceData deviceData;
        BluetoothGatt gatt;
        /** Set once connected. */
        RigLeBaseDevice device;
        boolean closed;

        final Runnable timeout = this::timedOut;

        Connection(RigAvailableDeviceData deviceData) {
            this.deviceData = deviceData;
        }

        /** Not connected within the timeout: give up on the connection. */
        void timedOut() {
            if (closed || device != null) return;
            try {
                gatt.disconnect();
            } catch (SecurityException ignored) {
            }
            close();
            if (observer != null) observer.deviceConnectionDidTimeout(deviceData);
        }

        void close() {
            if (closed) return;
            closed = true;
            handler().removeCallbacks(timeout);
            connections.remove(this);
            if (gatt != null) {
                try {
                    gatt.close();
                } catch (SecurityException ignored) {
                }
            }
        }

        /** Runs r on the main looper unless the connection has been closed by then. */
        private void onMain(Runnable r) {
            handler().post(() -> {
                if (!closed) r.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            onMain(() -> {
                if (gatt == null) gatt = g;
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (device != null) return;
                    handler().removeCallbacks(timeout);
                    device = new RigLeBaseDevice(g.getDevice(), g);
                    if (observer != null) observer.didConnectDevice(device);
                } else if (status != BluetoothGatt.GATT_SUCCESS
                        || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    close();
                    if (device == null) {
                        if (observer != null) observer.deviceConnectionDidFail(deviceData);
                    } else {
                        if (device.updater != null) device.updater.connectionLost();
                        if (observer != null) observer.didDisconnectDevice(g.getDevice());
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            onMain(() -> {
                if (device == null) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    disconnectDevice(device);
                } else if (device.observer != null) {
                    device.observer.discoveryDidComplete(device);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onMain(() -> {
                if (device != null && status == BluetoothGatt.GATT_SUCCESS && device.observer != null) {
                    device.observer.didUpdateValue(device, c);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onMain(() -> {
                if (device != null && device.observer != null) device.observer.didUpdateValue(device, c);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onMain(() -> {
                if (device == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS && device.observer != null) {
                    device.observer.didWriteValue(device, c);
                }
                if (device.updater != null) device.updater.onWrite(c, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            onMain(() -> {
                if (device != null && status == BluetoothGatt.GATT_SUCCESS && device.observer != null) {
                    device.observer.didUpdateNotifyState(device, d.getCharacteristic());
                }
            });
        }
    }
}
