/*
 * Stand-in for ACS's Bluetooth reader library (com.acs.bluetooth), which no registry serves: it
 * detects the reader behind a connected GATT client. Every reader it knows is an ACR3901U-S1.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

public class BluetoothReaderManager {
    public interface OnReaderDetectionListener {
        void onReaderDetection(BluetoothReader reader);
    }

    private OnReaderDetectionListener listener;

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        this.listener = listener;
    }

    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
        if (gatt == null || callback == null) {
            return false;
        }
        BluetoothReader reader = new Acr3901us1Reader(gatt, callback);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onReaderDetection(reader);
            }
        });
        return true;
    }
}
