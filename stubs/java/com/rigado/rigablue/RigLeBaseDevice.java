// Stand-in for rigablue's (com.rigado.rigablue) RigLeBaseDevice; rigablue is not served by any
// reachable registry. A connected device: its GATT connection, its observer and the firmware update
// running on it. RigLeConnectionManager's GATT callback reports this device's events.
package com.rigado.rigablue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public class RigLeBaseDevice {

    private final BluetoothDevice bluetoothDevice;
    final BluetoothGatt gatt;
    IRigLeBaseDeviceObserver observer;
    /** The update writing to this device, or null. */
    RigFirmwareUpdateManager updater;

    RigLeBaseDevice(BluetoothDevice bluetoothDevice, BluetoothGatt gatt) {
        this.bluetoothDevice = bluetoothDevice;
        this.gatt = gatt;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setObserver(IRigLeBaseDeviceObserver observer) {
        this.observer = observer;
    }

    /**
     * Discovers the device's services; the observer gets discoveryDidComplete when they are known.
     * If discovery can't start or fails, the device is disconnected (reported as a disconnect).
     */
    public void runDiscovery() {
        boolean started;
        try {
            started = gatt.discoverServices();
        } catch (SecurityException e) {
            started = false;
        }
        if (!started) RigLeConnectionManager.getInstance().disconnectDevice(this);
    }
}
