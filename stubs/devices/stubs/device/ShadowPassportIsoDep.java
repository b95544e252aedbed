/*
 * Stand-in (device): the NFC link to a passport under Robolectric. A shadow of IsoDep whose
 * transceive hands each APDU to the PassportChip that the run holds to the phone; with none there,
 * the tag is lost.
 */
package stubs.device;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowPassportIsoDep extends ShadowIsoDep {
    private static volatile PassportChip chip;

    /** The chip now held to the phone, or null when it is taken away. */
    public static void hold(PassportChip passportChip) {
        chip = passportChip;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        PassportChip held = chip;
        if (held == null) {
            throw new TagLostException("Tag was lost.");
        }
        return held.transmit(data);
    }
}
