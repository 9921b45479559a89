// Stand-in for rigablue's (com.rigado.rigablue) RigCoreBluetooth; rigablue is not served by any
// reachable registry. Holds the context the library works with, watches Bluetooth being turned on
// and off between init() and finish(), and on finish() stops discovery and closes connections.
package com.rigado.rigablue;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class RigCoreBluetooth {

    private static RigCoreBluetooth instance;

    private Context context;
    private BroadcastReceiver powerReceiver;

    private RigCoreBluetooth() {
    }

    public static synchronized RigCoreBluetooth getInstance() {
        if (instance == null) instance = new RigCoreBluetooth();
        return instance;
    }

    public void setContext(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    Context getContext() {
        return context;
    }

    /** Starts watching the Bluetooth power state. Needs setContext first. */
    public void init() {
        if (context == null || powerReceiver != null) return;
        powerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    RigLeDiscoveryManager.getInstance().powerStateChanged(true);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    RigLeDiscoveryManager.getInstance().powerStateChanged(false);
                }
            }
        };
        context.registerReceiver(powerReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /** Stops discovery, closes every connection and stops watching the power state. */
    public void finish() {
        RigLeDiscoveryManager.getInstance().stopDiscoveringDevices();
        RigLeConnectionManager.getInstance().closeAll();
        if (powerReceiver != null && context != null) {
            try {
                context.unregisterReceiver(powerReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        powerReceiver = null;
    }
}
