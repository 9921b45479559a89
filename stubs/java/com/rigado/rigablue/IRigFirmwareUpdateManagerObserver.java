// Stand-in for rigablue's (com.rigado.rigablue) firmware-update observer; rigablue is not served by
// any reachable registry. Exactly the callbacks FirmwareActivity overrides. All are called on the
// main thread.
package com.rigado.rigablue;

public interface IRigFirmwareUpdateManagerObserver {
    /** Percentage (0-100) of the image written so far. */
    void updateProgress(int percent);

    /** errorCode 0: the update started; non-zero: the update failed and has stopped. */
    void updateStatus(String status, int errorCode);

    void didFinishUpdate();
}
