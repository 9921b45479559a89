// Stand-in for rigablue's (com.rigado.rigablue) connection observer; rigablue is not served by any
// reachable registry. Exactly the callbacks FirmwareActivity overrides. All are called on the main
// thread.
package com.rigado.rigablue;

import android.bluetooth.BluetoothDevice;

public interface IRigLeConnectionManagerObserver {
    void didConnectDevice(RigLeBaseDevice device);

    void didDisconnectDevice(BluetoothDevice btDevice);

    void deviceConnectionDidFail(RigAvailableDeviceData device);

    void deviceConnectionDidTimeout(RigAvailableDeviceData device);
}
