// Stand-in for rigablue's (com.rigado.rigablue) RigFirmwareUpdateManager; rigablue is not served by
// any reachable registry. Writes a firmware image to a connected device's DFU packet characteristic
// in 20-byte packets, one write at a time (the next after the device acknowledges the last), and
// reports to its observer on the main looper. Not a real bootloader protocol: no commands are sent.
package com.rigado.rigablue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

public class RigFirmwareUpdateManager {

    private static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    private static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    private static final int PACKET_SIZE = 20;

    private static final int ERROR_NO_IMAGE = 1;
    private static final int ERROR_NO_DFU_SERVICE = 2;
    private static final int ERROR_WRITE_FAILED = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IRigFirmwareUpdateManagerObserver observer;

    // The running update; touched on the main thread only.
    private RigLeBaseDevice device;
    private byte[] image;
    private int offset;
    private int pendingLength;
    private int lastPercent;
    /** The DFU packet characteristic the writes go to, or null when no update is running. */
    private BluetoothGattCharacteristic writing;

    public RigFirmwareUpdateManager() {
    }

    public void setObserver(IRigFirmwareUpdateManagerObserver observer) {
        this.observer = observer;
    }

    /**
     * Reads the whole image from the stream (and closes it), then writes it to the device's DFU
     * packet characteristic. Reports updateStatus(..., 0) when the transfer starts, updateProgress
     * as it goes and didFinishUpdate at the end; a missing or empty image, a device without the DFU
     * service, or a failed write is reported as updateStatus(message, non-zero code) and stops the
     * update. activateCharacteristic and activateCommand are not used (the app passes null).
     */
    public void updateFirmware(RigLeBaseDevice device, InputStream firmwareImage,
                               BluetoothGattCharacteristic activateCharacteristic, byte[] activateCommand) {
        byte[] bytes = readAll(firmwareImage);
        if (bytes == null || bytes.length == 0) {
            report(() -> observer.updateStatus("No firmware image", ERROR_NO_IMAGE));
            return;
        }
        BluetoothGattService service = device == null ? null : device.gatt.getService(DFU_SERVICE);
        BluetoothGattCharacteristic packetCharacteristic =
                service == null ? null : service.getCharacteristic(DFU_PACKET);
        if (packetCharacteristic == null) {
            report(() -> observer.updateStatus("Device has no firmware update service", ERROR_NO_DFU_SERVICE));
            return;
        }
        this.device = device;
        this.image = bytes;
        this.offset = 0;
        this.lastPercent = -1;
        this.writing = packetCharacteristic;
        device.updater = this;
        report(() -> observer.updateStatus("Updating firmware", 0));
        handler.post(this::writeNext);
    }

    /** A write on the device was acknowledged or failed (from the connection's GATT callback). */
    void onWrite(BluetoothGattCharacteristic characteristic, int status) {
        if (writing == null || characteristic == null || !writing.getUuid().equals(characteristic.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail();
            return;
        }
        offset += pendingLength;
        int percent = (int) ((long) offset * 100 / image.length);
        if (percent != lastPercent) {
            lastPercent = percent;
            report(() -> observer.updateProgress(percent));
        }
        writeNext();
    }

    /** The device disconnected; the update stops (the disconnect itself is reported by the connection). */
    void connectionLost() {
        stop();
    }

    private void writeNext() {
        if (writing == null) return;
        byte[] value;
        if (offset < image.length) {
            pendingLength = Math.min(PACKET_SIZE, image.length - offset);
            value = Arrays.copyOfRange(image, offset, offset + pendingLength);
        } else {
            stop();
            report(() -> observer.didFinishUpdate());
            return;
        }
        boolean started;
        try {
            writing.setValue(value);
            writing.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            started = device.gatt.writeCharacteristic(writing);
        } catch (SecurityException e) {
            started = false;
        }
        if (!started) fail();
    }

    private void fail() {
        stop();
        report(() -> observer.updateStatus("Firmware write failed", ERROR_WRITE_FAILED));
    }

    private void stop() {
        if (device != null && device.updater == this) device.updater = null;
        writing = null;
        image = null;
    }

    private void report(Runnable call) {
        handler.post(() -> {
            if (observer != null) call.run();
        });
    }

    private static byte[] readAll(InputStream in) {
        if (in == null) return null;
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
