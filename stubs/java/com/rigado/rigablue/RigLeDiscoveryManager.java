// Stand-in for rigablue's (com.rigado.rigablue) RigLeDiscoveryManager; rigablue is not served by any
// reachable registry. Discovers devices with Android's BluetoothLeScanner, filtered by the request's
// service UUIDs, until the request's timeout. One discovery at a time; the request's observer is
// told on the main looper.
package com.rigado.rigablue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RigLeDiscoveryManager {

    private static RigLeDiscoveryManager instance;

    private Handler handler;
    /** The running discovery's request and scanner, or null. Touched on the main thread only. */
    private RigDeviceRequest request;
    private BluetoothLeScanner scanner;
    /** Addresses already reported in this discovery. */
    private final Set<String> seen = new HashSet<>();

    private final Runnable timeout = () -> endWithTimeout();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            handler().post(() -> found(device));
        }

        @Override
        public void onScanFailed(int errorCode) {
            handler().post(() -> endWithTimeout());
        }
    };

    private RigLeDiscoveryManager() {
    }

    public static synchronized RigLeDiscoveryManager getInstance() {
        if (instance == null) instance = new RigLeDiscoveryManager();
        return instance;
    }

    /**
     * Starts discovering for the request, stopping any discovery already running. Each device seen
     * is reported once with didDiscoverDevice; discoveryDidTimeout comes if the discovery is still
     * running when the request's timeout runs out. No adapter: bluetoothDoesNotSupported. Bluetooth
     * off: bluetoothPowerStateChanged(false), and nothing is started.
     */
    public void startDiscoverDevices(RigDeviceRequest deviceRequest) {
        stopDiscoveringDevices();
        if (deviceRequest == null) return;
        IRigLeDiscoveryManagerObserver o = deviceRequest.observer;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            handler().post(() -> {
                if (o != null) o.bluetoothDoesNotSupported();
            });
            return;
        }
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            handler().post(() -> {
                if (o != null) o.bluetoothPowerStateChanged(false);
            });
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (String uuid : deviceRequest.uuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build());
        }
        request = deviceRequest;
        scanner = leScanner;
        seen.clear();
        try {
            leScanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
        } catch (SecurityException | IllegalStateException e) {
            handler().post(() -> endWithTimeout());
            return;
        }
        if (deviceRequest.timeoutMs > 0) handler().postDelayed(timeout, deviceRequest.timeoutMs);
    }

    /** Stops the running discovery, if any. Nothing more is reported for it. */
    public void stopDiscoveringDevices() {
        handler().removeCallbacks(timeout);
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (SecurityException | IllegalStateException ignored) {
            }
        }
        scanner = null;
        request = null;
    }

    /** Bluetooth was turned on or off (from RigCoreBluetooth); off ends a running discovery. */
    void powerStateChanged(boolean enabled) {
        if (request == null) return;
        IRigLeDiscoveryManagerObserver o = request.observer;
        if (!enabled) stopDiscoveringDevices();
        if (o != null) o.bluetoothPowerStateChanged(enabled);
    }

    private void found(BluetoothDevice device) {
        if (request == null || device == null || !seen.add(device.getAddress())) return;
        if (request.observer != null) request.observer.didDiscoverDevice(new RigAvailableDeviceData(device));
    }

    private void endWithTimeout() {
        if (request == null) return;
        IRigLeDiscoveryManagerObserver o = request.observer;
        stopDiscoveringDevices();
        if (o != null) o.discoveryDidTimeout();
    }

    private Handler handler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) handler = new Handler(main);
        return handler;
    }
}
