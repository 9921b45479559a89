// Stand-in for rigablue's (com.rigado.rigablue) RigAvailableDeviceData; rigablue is not served by any
// reachable registry. A device found by discovery and not yet connected.
package com.rigado.rigablue;

import android.bluetooth.BluetoothDevice;

public class RigAvailableDeviceData {

    private final BluetoothDevice bluetoothDevice;

    RigAvailableDeviceData(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
