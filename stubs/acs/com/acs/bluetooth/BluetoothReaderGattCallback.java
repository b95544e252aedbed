/*
 * Stand-in for ACS's Bluetooth reader library (com.acs.bluetooth), which no registry serves: the
 * GATT callback that hands connection changes to the listener the activity sets.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

public class BluetoothReaderGattCallback extends BluetoothGattCallback {
    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int state, int newState);
    }

    private OnConnectionStateChangeListener listener;

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (listener != null) {
            listener.onConnectionStateChange(gatt, status, newState);
        }
    }
}
