/*
 * Stand-in for ACS's USB smart-card reader library (com.acs.smartcard.Reader), which no registry
 * serves: only the members USBCardReaderActivity calls. It opens an ACS reader (vendor id 0x072F)
 * through UsbManager and passes each APDU to the card that CardSlots holds for that reader.
 */
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import stubs.device.CardSlots;
import stubs.device.SmartCard;

public class Reader {
    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_SWALLOWED = 3;
    public static final int CARD_POWERED = 4;
    public static final int CARD_NEGOTIABLE = 5;
    public static final int CARD_SPECIFIC = 6;

    public static final int CARD_POWER_DOWN = 0;
    public static final int CARD_COLD_RESET = 1;
    public static final int CARD_WARM_RESET = 2;

    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    private static final int ACS_VENDOR_ID = 0x072F;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    private final UsbManager manager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private OnStateChangeListener listener;
    private boolean powered;
    private final CardSlots.Watcher watcher = (readerKey, present) -> {
        if (device != null && readerKey.equals(device.getDeviceName())) {
            powered = false;
            report(present ? CARD_ABSENT : CARD_PRESENT, present ? CARD_PRESENT : CARD_ABSENT);
        }
    };

    public Reader(UsbManager manager) {
        this.manager = manager;
    }

    public boolean isSupported(UsbDevice device) {
        return device != null && device.getVendorId() == ACS_VENDOR_ID;
    }

    public void open(UsbDevice device) {
        if (!isSupported(device)) {
            throw new IllegalArgumentException("The device is not supported.");
        }
        UsbDeviceConnection opened = manager.openDevice(device);
        if (opened == null) {
            throw new IllegalArgumentException("Cannot open device.");
        }
        close();
        this.device = device;
        this.connection = opened;
        CardSlots.watch(watcher);
        report(CARD_UNKNOWN, card() == null ? CARD_ABSENT : CARD_PRESENT);
    }

    public void close() {
        CardSlots.unwatch(watcher);
        if (connection != null) {
            connection.close();
        }
        connection = null;
        device = null;
        powered = false;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public String getReaderName() {
        if (device == null) {
            return null;
        }
        return device.getProductName() != null ? device.getProductName() : device.getDeviceName();
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /** Powers the card in the slot and returns its ATR; a power-down returns null. */
    public byte[] power(int slotNum, int action) {
        SmartCard card = requireCard(slotNum);
        if (action == CARD_POWER_DOWN) {
            powered = false;
            return null;
        }
        if (action != CARD_COLD_RESET && action != CARD_WARM_RESET) {
            throw new IllegalArgumentException("The action is invalid.");
        }
        powered = true;
        return card.atr();
    }

    /** The stand-in's cards speak T=0 only. */
    public int setProtocol(int slotNum, int preferredProtocols) {
        requirePowered(slotNum);
        if ((preferredProtocols & PROTOCOL_T0) == 0) {
            throw new IllegalArgumentException("The card does not support the protocol.");
        }
        return PROTOCOL_T0;
    }

    public int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer,
                        int recvBufferLength) {
        SmartCard card = requirePowered(slotNum);
        byte[] response = card.transmit(Arrays.copyOf(sendBuffer, sendBufferLength));
        if (response.length > recvBufferLength) {
            throw new IllegalArgumentException("The buffer is too small.");
        }
        System.arraycopy(response, 0, recvBuffer, 0, response.length);
        return response.length;
    }

    /** Reader escape commands are not part of this stand-in. */
    public int control(int slotNum, int controlCode, byte[] inBuffer, int inBufferLength,
                       byte[] outBuffer, int outBufferLength) {
        requireOpen(slotNum);
        throw new UnsupportedOperationException("Control code " + controlCode + " is not supported.");
    }

    private void requireOpen(int slotNum) {
        if (device == null) {
            throw new IllegalStateException("The reader is not opened.");
        }
        // Only slot 0 exists in this stub, and any other number throws; the ACS library accepts
        // each slot number below the reader's slot count.
        if (slotNum != 0) {
            throw new IllegalArgumentException("The slot number is invalid.");
        }
    }

    private SmartCard card() {
        return device == null ? null : CardSlots.card(device.getDeviceName());
    }

    private SmartCard requireCard(int slotNum) {
        requireOpen(slotNum);
        SmartCard card = card();
        if (card == null) {
            throw new IllegalStateException("The card is not present.");
        }
        return card;
    }

    private SmartCard requirePowered(int slotNum) {
        SmartCard card = requireCard(slotNum);
        if (!powered) {
            throw new IllegalStateException("The card is not powered.");
        }
        return card;
    }

    private void report(int prevState, int currState) {
        if (listener != null) {
            listener.onStateChange(0, prevState, currState);
        }
    }
}
