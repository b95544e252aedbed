/*
 * Stand-in for ACS's Bluetooth reader library (com.acs.bluetooth), which no registry serves: a
 * reader that must enable notifications and authenticate with its master key before it powers the
 * card in its slot (stubs.device.CardSlots, keyed by the device address) and passes it APDUs.
 * Answers come through the listeners, posted to the main looper as the real reader's notifications
 * arrive after the call returns.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import stubs.device.CardSlots;
import stubs.device.SmartCard;

public abstract class BluetoothReader {
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_CARD_NOT_FOUND = 5;
    public static final int ERROR_AUTHENTICATION_REQUIRED = 6;
    public static final int ERROR_AUTHENTICATION_FAILED = 8;

    public static final int CARD_STATUS_ABSENT = 1;
    public static final int CARD_STATUS_PRESENT = 2;

    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader reader, int cardStatus);
    }

    public interface OnAuthenticationCompleteListener {
        void onAuthenticationComplete(BluetoothReader reader, int errorCode);
    }

    public interface OnAtrAvailableListener {
        void onAtrAvailable(BluetoothReader reader, byte[] atr, int errorCode);
    }

    public interface OnCardPowerOffCompleteListener {
        void onCardPowerOffComplete(BluetoothReader reader, int result);
    }

    public interface OnResponseApduAvailableListener {
        void onResponseApduAvailable(BluetoothReader reader, byte[] apdu, int errorCode);
    }

    public interface OnDeviceInfoAvailableListener {
        void onDeviceInfoAvailable(BluetoothReader reader, int infoId, Object o, int status);
    }

    public interface OnCardStatusAvailableListener {
        void onCardStatusAvailable(BluetoothReader reader, int cardStatus, int errorCode);
    }

    public interface OnEnableNotificationCompleteListener {
        void onEnableNotificationComplete(BluetoothReader reader, int result);
    }

    protected final BluetoothGatt gatt;
    private final byte[] masterKey;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean notifying;
    private boolean authenticated;

    private OnCardStatusChangeListener cardStatusChangeListener;
    private OnAuthenticationCompleteListener authenticationCompleteListener;
    private OnAtrAvailableListener atrAvailableListener;
    private OnCardPowerOffCompleteListener cardPowerOffCompleteListener;
    private OnResponseApduAvailableListener responseApduAvailableListener;
    private OnDeviceInfoAvailableListener deviceInfoAvailableListener;
    private OnCardStatusAvailableListener cardStatusAvailableListener;
    private OnEnableNotificationCompleteListener enableNotificationCompleteListener;

    protected BluetoothReader(BluetoothGatt gatt, byte[] masterKey) {
        this.gatt = gatt;
        this.masterKey = masterKey;
    }

    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        cardStatusChangeListener = listener;
    }

    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        authenticationCompleteListener = listener;
    }

    public void setOnAtrAvailableListener(OnAtrAvailableListener listener) {
        atrAvailableListener = listener;
    }

    public void setOnCardPowerOffCompleteListener(OnCardPowerOffCompleteListener listener) {
        cardPowerOffCompleteListener = listener;
    }

    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        responseApduAvailableListener = listener;
    }

    public void setOnDeviceInfoAvailableListener(OnDeviceInfoAvailableListener listener) {
        deviceInfoAvailableListener = listener;
    }

    public void setOnCardStatusAvailableListener(OnCardStatusAvailableListener listener) {
        cardStatusAvailableListener = listener;
    }

    public void setOnEnableNotificationCompleteListener(OnEnableNotificationCompleteListener listener) {
        enableNotificationCompleteListener = listener;
    }

    public boolean enableNotification(boolean enable) {
        notifying = enable;
        main.post(() -> {
            if (enableNotificationCompleteListener != null) {
                enableNotificationCompleteListener.onEnableNotificationComplete(this, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    /** Checks the key against the reader's master key, then reports the card in the slot. */
    public boolean authenticate(byte[] key) {
        if (!notifying || key == null) {
            return false;
        }
        authenticated = Arrays.equals(key, masterKey);
        main.post(() -> {
            if (authenticationCompleteListener != null) {
                authenticationCompleteListener.onAuthenticationComplete(this,
                        authenticated ? ERROR_SUCCESS : ERROR_AUTHENTICATION_FAILED);
            }
            if (authenticated && cardStatusChangeListener != null) {
                cardStatusChangeListener.onCardStatusChange(this,
                        card() == null ? CARD_STATUS_ABSENT : CARD_STATUS_PRESENT);
            }
        });
        return true;
    }

    public boolean powerOnCard() {
        if (!notifying) {
            return false;
        }
        SmartCard card = card();
        int error = readiness(card);
        byte[] atr = error == ERROR_SUCCESS ? card.atr() : null;
        main.post(() -> {
            if (atrAvailableListener != null) {
                atrAvailableListener.onAtrAvailable(this, atr, error);
            }
        });
        return true;
    }

    public boolean transmitApdu(byte[] apdu) {
        if (!notifying || apdu == null) {
            return false;
        }
        SmartCard card = card();
        int error = readiness(card);
        byte[] response = error == ERROR_SUCCESS ? card.transmit(apdu) : null;
        main.post(() -> {
            if (responseApduAvailableListener != null) {
                responseApduAvailableListener.onResponseApduAvailable(this, response, error);
            }
        });
        return true;
    }

    /** Why the card can't be used now, or ERROR_SUCCESS. */
    private int readiness(SmartCard card) {
        return !authenticated ? ERROR_AUTHENTICATION_REQUIRED : card == null ? ERROR_CARD_NOT_FOUND : ERROR_SUCCESS;
    }

    private SmartCard card() {
        return CardSlots.card(gatt.getDevice().getAddress());
    }
}
