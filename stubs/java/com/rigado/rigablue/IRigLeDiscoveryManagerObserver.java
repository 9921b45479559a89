// Stand-in for rigablue's (com.rigado.rigablue) discovery observer; rigablue is not served by any
// reachable registry. Exactly the callbacks FirmwareActivity overrides. All are called on the main
// thread.
package com.rigado.rigablue;

public interface IRigLeDiscoveryManagerObserver {
    /** A device matching the request was seen for the first time in this discovery. */
    void didDiscoverDevice(RigAvailableDeviceData device);

    /** The request's timeout ran out (or the scan could not run) before discovery was stopped. */
    void discoveryDidTimeout();

    /** Bluetooth was turned on or off during discovery, or is off when discovery is asked for. */
    void bluetoothPowerStateChanged(boolean enabled);

    /** This device has no Bluetooth adapter. */
    void bluetoothDoesNotSupported();
}
