/*
 * Stand-in (device): a Thai national ID card. It answers SELECT of its applet, READ BINARY
 * (80 B0 P1 P2 02 00 LL, answered 61 LL) and GET RESPONSE (00 C0 00 00 LL, answered with LL bytes
 * and 90 00) from its own memory: TIS-620 text padded with spaces at the offsets the readers use,
 * names (title#first#middle#last) and the address in '#'-separated parts, and a JPEG photo over
 * twenty chunks of 255 bytes. A run makes a card with the fields it chooses.
 */
package stubs.device;

import java.nio.charset.Charset;
import java.util.Arrays;

public final class ThaiIdCard implements SmartCard {
    /** Where each field lies in the card's memory, and how long it is. */
    public enum Field {
        ID(0x0004, 13), THAI_NAME(0x0011, 100), ENGLISH_NAME(0x0075, 100), BIRTH_DATE(0x00D9, 8),
        GENDER(0x00E1, 1), REFERENCE_NUMBER(0x00E2, 20), ISSUER(0x00F6, 100), ISSUE_DATE(0x0167, 8),
        EXPIRY_DATE(0x016F, 8), PHOTO(0x017B, 20 * 255), ADDRESS(0x1579, 100);

        final int offset;
        final int length;

        Field(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }

    private static final byte[] APPLET = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};
    private static final byte[] ATR = {0x3B, 0x68, 0x00, 0x00, 0x00, 0x73, (byte) 0xC8, 0x40, 0x12, 0x00,
            (byte) 0x90, 0x00};
    private static final Charset TIS_620 = Charset.forName("TIS-620");

    private final byte[] memory = new byte[Field.ADDRESS.offset + Field.ADDRESS.length];
    private boolean selected;
    private byte[] pending;

    public ThaiIdCard() {
        Arrays.fill(memory, (byte) ' ');
        Arrays.fill(memory, Field.PHOTO.offset, Field.PHOTO.offset + Field.PHOTO.length, (byte) 0);
    }

    /** Writes a text field in TIS-620, padded with spaces. */
    public ThaiIdCard with(Field field, String text) {
        byte[] bytes = text.getBytes(TIS_620);
        if (bytes.length > field.length || field == Field.PHOTO) {
            throw new IllegalArgumentException(field + " holds " + field.length + " bytes of text");
        }
        Arrays.fill(memory, field.offset, field.offset + field.length, (byte) ' ');
        System.arraycopy(bytes, 0, memory, field.offset, bytes.length);
        return this;
    }

    /** Writes the photo, zero-filled to the end of its chunks. */
    public ThaiIdCard photo(byte[] jpeg) {
        if (jpeg.length > Field.PHOTO.length) {
            throw new IllegalArgumentException("The photo holds " + Field.PHOTO.length + " bytes");
        }
        Arrays.fill(memory, Field.PHOTO.offset, Field.PHOTO.offset + Field.PHOTO.length, (byte) 0);
        System.arraycopy(jpeg, 0, memory, Field.PHOTO.offset, jpeg.length);
        return this;
    }

    @Override
    public byte[] atr() {
        selected = false;
        pending = null;
        return ATR.clone();
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) {
            return status(0x67, 0x00);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        if (cla == 0x00 && ins == 0xA4) {
            selected = apdu.length == 5 + APPLET.length && apdu[4] == APPLET.length
                    && Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + APPLET.length), APPLET);
            pending = null;
            return selected ? status(0x90, 0x00) : status(0x6A, 0x82);
        }
        if (cla == 0x80 && ins == 0xB0) {
            if (!selected) {
                return status(0x69, 0x85);
            }
            if (apdu.length != 7) {
                return status(0x67, 0x00);
            }
            int offset = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
            int length = apdu[6] & 0xFF;
            if (offset + length > memory.length) {
                return status(0x6B, 0x00);
            }
            pending = Arrays.copyOfRange(memory, offset, offset + length);
            return status(0x61, length);
        }
        if (cla == 0x00 && ins == 0xC0) {
            if (pending == null) {
                return status(0x69, 0x85);
            }
            int length = apdu.length > 4 ? apdu[4] & 0xFF : 0;
            if (length != pending.length) {
                return status(0x6C, pending.length);
            }
            byte[] response = Arrays.copyOf(pending, length + 2);
            response[length] = (byte) 0x90;
            response[length + 1] = 0x00;
            pending = null;
            return response;
        }
        return status(0x6D, 0x00);
    }

    private static byte[] status(int sw1, int sw2) {
        return new byte[]{(byte) sw1, (byte) sw2};
    }
}
