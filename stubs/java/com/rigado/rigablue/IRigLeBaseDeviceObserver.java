// Stand-in for rigablue's (com.rigado.rigablue) connected-device observer; rigablue is not served by
// any reachable registry. Exactly the callbacks FirmwareActivity overrides. All are called on the
// main thread.
package com.rigado.rigablue;

import android.bluetooth.BluetoothGattCharacteristic;

public interface IRigLeBaseDeviceObserver {
    /** A characteristic was read or the device notified a new value. */
    void didUpdateValue(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic);

    /** A descriptor of the characteristic (e.g. its notification setting) was written. */
    void didUpdateNotifyState(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic);

    /** A write to the characteristic was acknowledged. */
    void didWriteValue(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic);

    /** runDiscovery() finished: the device's services are known. */
    void discoveryDidComplete(RigLeBaseDevice device);
}
