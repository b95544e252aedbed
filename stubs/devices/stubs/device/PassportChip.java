/*
 * Stand-in (device): an e-passport's chip. It answers SELECT of the LDS applet, then Basic Access
 * Control as ICAO 9303 describes it (GET CHALLENGE; EXTERNAL AUTHENTICATE checked with the keys
 * derived from its own document number, birth and expiry dates, refusing any other), then secure
 * messaging (send sequence counter, encrypted DO87, DO97, DO99 and DO8E MACs) for SELECT by file id
 * and READ BINARY of its COM, DG1, DG2, DG11 and DG12, built with jmrtd's file classes. A run makes
 * a chip from the MRZ fields it chooses.
 */
package stubs.device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.sf.scuba.data.Gender;

import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

public final class PassportChip {
    private static final byte[] LDS_APPLET = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final byte[] ZERO_IV = new byte[8];

    private final SecureRandom random = new SecureRandom();
    private final Map<Short, byte[]> files = new HashMap<>();
    private final SecretKey baseEncKey;
    private final SecretKey baseMacKey;
    private boolean appletSelected;
    private byte[] rndIC;
    private SecretKey sessionEncKey;
    private SecretKey sessionMacKey;
    private byte[] ssc;
    private byte[] selectedFile;

    /** A chip holding the MRZ, the face (a JPEG) and, where not null, DG11 and DG12. */
    public PassportChip(MRZInfo mrz, byte[] faceJpeg, DG11File dg11, DG12File dg12) throws Exception {
        // The face record states a 40 by 50 pixel image and no feature points whatever the JPEG
        // holds, where the DG2 of a real passport records its image's own width and height.
        FaceImageInfo face = new FaceImageInfo(mrz.getGender() == null ? Gender.UNSPECIFIED : mrz.getGender(),
                FaceImageInfo.EyeColor.UNSPECIFIED, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED,
                FaceImageInfo.EXPRESSION_UNSPECIFIED, new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_BASIC,
                FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_UNSPECIFIED, 0, 0,
                new FaceImageInfo.FeaturePoint[0], 40, 50, new ByteArrayInputStream(faceJpeg), faceJpeg.length,
                FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        files.put(PassportService.EF_DG1, new DG1File(mrz).getEncoded());
        files.put(PassportService.EF_DG2, new DG2File(Collections.singletonList(
                new FaceInfo(Collections.singletonList(face)))).getEncoded());
        int[] tags = {LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG};
        if (dg11 != null) {
            files.put(PassportService.EF_DG11, dg11.getEncoded());
            tags = Arrays.copyOf(tags, tags.length + 1);
            tags[tags.length - 1] = LDSFile.EF_DG11_TAG;
        }
        if (dg12 != null) {
            files.put(PassportService.EF_DG12, dg12.getEncoded());
            tags = Arrays.copyOf(tags, tags.length + 1);
            tags[tags.length - 1] = LDSFile.EF_DG12_TAG;
        }
        // The chip holds only COM, DG1, DG2 and the optional DG11 and DG12, with fixed LDS and
        // Unicode versions; it has no EF.SOD, so a SELECT of it answers 6A82, where an ICAO 9303
        // chip always carries the document security object.
        files.put(PassportService.EF_COM, new COMFile("1.7", "4.0.0", tags).getEncoded());
        byte[] keySeed = Util.computeKeySeed(mrz.getDocumentNumber(), mrz.getDateOfBirth(), mrz.getDateOfExpiry(),
                "SHA-1", true);
        baseEncKey = Util.deriveKey(keySeed, Util.ENC_MODE);
        baseMacKey = Util.deriveKey(keySeed, Util.MAC_MODE);
    }

    /** Answers one command APDU as the chip would, status word last. */
    public synchronized byte[] transmit(byte[] apdu) {
        try {
            if ((apdu[0] & 0x0C) == 0x0C) {
                return secured(apdu);
            }
            int ins = apdu[1] & 0xFF;
            if (ins == 0xA4 && apdu[2] == 0x04) {
                appletSelected = Arrays.equals(data(apdu), LDS_APPLET);
                sessionEncKey = null;
                return appletSelected ? sw(0x9000) : sw(0x6A82);
            }
            if (!appletSelected) {
                return sw(0x6985);
            }
            if (ins == 0x84) {
                rndIC = new byte[8];
                random.nextBytes(rndIC);
                return concat(rndIC, sw(0x9000));
            }
            if (ins == 0x82) {
                return externalAuthenticate(data(apdu));
            }
            // Without secure messaging, the files stay closed.
            return sw(0x6982);
        } catch (GeneralSecurityException | RuntimeException e) {
            return sw(0x6F00);
        }
    }

    private byte[] externalAuthenticate(byte[] data) throws GeneralSecurityException {
        if (rndIC == null || data.length != 40) {
            return sw(0x6985);
        }
        byte[] eIFD = Arrays.copyOfRange(data, 0, 32);
        byte[] mIFD = Arrays.copyOfRange(data, 32, 40);
        if (!Arrays.equals(mac(baseMacKey, Util.pad(eIFD, 8)), mIFD)) {
            rndIC = null;
            return sw(0x6300);
        }
        byte[] s = cipher(Cipher.DECRYPT_MODE, baseEncKey, eIFD);
        byte[] rndIFD = Arrays.copyOfRange(s, 0, 8);
        byte[] kIFD = Arrays.copyOfRange(s, 16, 32);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIC)) {
            rndIC = null;
            return sw(0x6300);
        }
        byte[] kIC = new byte[16];
        random.nextBytes(kIC);
        byte[] eIC = cipher(Cipher.ENCRYPT_MODE, baseEncKey, concat(rndIC, rndIFD, kIC));
        byte[] mIC = mac(baseMacKey, Util.pad(eIC, 8));

        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (kIFD[i] ^ kIC[i]);
        }
        sessionEncKey = Util.deriveKey(seed, Util.ENC_MODE);
        sessionMacKey = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = concat(Arrays.copyOfRange(rndIC, 4, 8), Arrays.copyOfRange(rndIFD, 4, 8));
        rndIC = null;
        return concat(eIC, mIC, sw(0x9000));
    }

    /** Unwraps a secure-messaging command, runs it, and wraps the answer. */
    private byte[] secured(byte[] apdu) throws GeneralSecurityException {
        if (sessionEncKey == null) {
            return sw(0x6982);
        }
        increment(ssc);
        byte[] body = data(apdu);
        byte[] do87 = new byte[0];
        byte[] do97 = new byte[0];
        byte[] macGiven = null;
        for (int i = 0; i < body.length; ) {
            int tag = body[i] & 0xFF;
            int[] length = length(body, i + 1);
            int start = i + 1 + length[1];
            byte[] whole = Arrays.copyOfRange(body, i, start + length[0]);
            if (tag == 0x87) {
                do87 = whole;
            } else if (tag == 0x97) {
                do97 = whole;
            } else if (tag == 0x8E) {
                macGiven = Arrays.copyOfRange(body, start, start + length[0]);
            }
            i = start + length[0];
        }
        byte[] header = Util.pad(new byte[]{apdu[0], apdu[1], apdu[2], apdu[3]}, 8);
        if (macGiven == null || !Arrays.equals(mac(sessionMacKey, Util.pad(concat(ssc, header, do87, do97), 8)), macGiven)) {
            sessionEncKey = null;
            return sw(0x6988);
        }
        byte[] command = new byte[0];
        if (do87.length > 0) {
            int[] length = length(do87, 1);
            byte[] encrypted = Arrays.copyOfRange(do87, 2 + length[1], 1 + length[1] + length[0]);
            command = Util.unpad(cipher(Cipher.DECRYPT_MODE, sessionEncKey, encrypted));
        }
        int le = do97.length == 3 ? (do97[2] & 0xFF) : 0;
        byte[] answer = run(apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, command, le == 0 ? 256 : le);
        return wrap(Arrays.copyOf(answer, answer.length - 2), Arrays.copyOfRange(answer, answer.length - 2, answer.length));
    }

    private byte[] run(int ins, int p1, int p2, byte[] data, int le) {
        if (ins == 0xA4 && p1 == 0x02 && data.length == 2) {
            selectedFile = files.get((short) ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)));
            return selectedFile == null ? sw(0x6A82) : sw(0x9000);
        }
        if (ins == 0xB0) {
            // A READ BINARY with bit 8 of P1 set, which ISO 7816-4 uses to name a file by the
            // short identifier in P1's low five bits, is refused here with 6986 rather than
            // reading that file.
            if (selectedFile == null || (p1 & 0x80) != 0) {
                return sw(0x6986);
            }
            int offset = p1 << 8 | p2;
            if (offset > selectedFile.length) {
                return sw(0x6B00);
            }
            return concat(Arrays.copyOfRange(selectedFile, offset, Math.min(selectedFile.length, offset + le)), sw(0x9000));
        }
        return sw(0x6D00);
    }

    private byte[] wrap(byte[] data, byte[] status) throws GeneralSecurityException {
        increment(ssc);
        byte[] do87 = new byte[0];
        if (data.length > 0) {
            byte[] encrypted = concat(new byte[]{0x01}, cipher(Cipher.ENCRYPT_MODE, sessionEncKey, Util.pad(data, 8)));
            do87 = concat(new byte[]{(byte) 0x87}, encodeLength(encrypted.length), encrypted);
        }
        byte[] do99 = concat(new byte[]{(byte) 0x99, 0x02}, status);
        byte[] mac = mac(sessionMacKey, Util.pad(concat(ssc, do87, do99), 8));
        return concat(do87, do99, new byte[]{(byte) 0x8E, 0x08}, mac, status);
    }

    private static byte[] cipher(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(ZERO_IV));
        return cipher.doFinal(data);
    }

    private static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
        return Util.getMac("ISO9797Alg3Mac", key).doFinal(data);
    }

    /** The command data of a short APDU (empty when there is none). */
    private static byte[] data(byte[] apdu) {
        if (apdu.length <= 5) {
            return new byte[0];
        }
        int lc = apdu[4] & 0xFF;
        return Arrays.copyOfRange(apdu, 5, 5 + lc);
    }

    /** A BER length at offset: {value, bytes it took}. */
    private static int[] length(byte[] bytes, int offset) {
        int first = bytes[offset] & 0xFF;
        if (first < 0x80) {
            return new int[]{first, 1};
        }
        int value = 0;
        for (int i = 1; i <= (first & 0x7F); i++) {
            value = value << 8 | (bytes[offset + i] & 0xFF);
        }
        return new int[]{value, 1 + (first & 0x7F)};
    }

    private static byte[] encodeLength(int length) {
        if (length < 0x80) {
            return new byte[]{(byte) length};
        }
        return length < 0x100 ? new byte[]{(byte) 0x81, (byte) length}
                : new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
    }

    private static void increment(byte[] counter) {
        for (int i = counter.length - 1; i >= 0 && ++counter[i] == 0; i--) {
            // carry into the next byte
        }
    }

    private static byte[] sw(int status) {
        return new byte[]{(byte) (status >> 8), (byte) status};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
