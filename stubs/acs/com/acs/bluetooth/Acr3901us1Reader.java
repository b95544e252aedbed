/*
 * Stand-in for ACS's Bluetooth reader library (com.acs.bluetooth), which no registry serves: the
 * ACR3901U-S1, a reader that bonds with the phone and whose master key is sixteen FF bytes.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

import java.util.Arrays;

public class Acr3901us1Reader extends BluetoothReader {
    public interface OnBatteryStatusChangeListener {
        void onBatteryStatusChange(BluetoothReader reader, int batteryStatus);
    }

    public interface OnBatteryStatusAvailableListener {
        void onBatteryStatusAvailable(BluetoothReader reader, int batteryStatus, int errorCode);
    }

    private static byte[] defaultMasterKey() {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 0xFF);
        return key;
    }

    private OnBatteryStatusChangeListener batteryStatusChangeListener;
    private OnBatteryStatusAvailableListener batteryStatusAvailableListener;

    public Acr3901us1Reader(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
        super(gatt, defaultMasterKey());
    }

    public void setOnBatteryStatusChangeListener(OnBatteryStatusChangeListener listener) {
        batteryStatusChangeListener = listener;
    }

    public void setOnBatteryStatusAvailableListener(OnBatteryStatusAvailableListener listener) {
        batteryStatusAvailableListener = listener;
    }

    /** Asks the phone to bond with the reader; the bond state arrives as a broadcast. */
    public boolean startBonding() {
        return gatt.getDevice().createBond();
    }
}
