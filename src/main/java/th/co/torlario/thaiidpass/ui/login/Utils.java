/*
 * Static helpers for the login screens: three getters build server base addresses, and a set of
 * hex converters turns text into bytes and back. Each getter takes its address from the endpoint
 * system property when set, otherwise isProductionMode chooses the LIVE or UAT address.
 * getEditTextinHexBytes and getStringinHexBytes strip spaces and newlines and screen the text
 * before handing it to hexString2Bytes, which joins digit pairs through uniteBytes; toHexString
 * goes the other way.
 */
package th.co.torlario.thaiidpass.ui.login;

import android.text.Editable;
import android.widget.EditText;

import java.util.Locale;
import java.util.Objects;

class Utils {
    /**
     * Read on every endpoint call, so changing it switches later calls between the LIVE and UAT
     * addresses; it has no effect while the endpoint property is set.
     */
    static Boolean isProductionMode = true;
    /**
     * When this system property holds a base address (e.g. http://127.0.0.1:8080), all three
     * endpoint getters point at that machine instead of the LIVE or UAT servers.
     */
    static final String ENDPOINT_PROPERTY = "thaiidpass.endpoint";
    /**
     * The review account's password, kept out of the app: this system property holds it where a
     * review build sets it. Unset, getReviewPassword gives null and no password matches.
     */
    static final String REVIEW_PASSWORD_PROPERTY = "thaiidpass.review_password";

    public static String getReviewPassword() {
        return System.getProperty(REVIEW_PASSWORD_PROPERTY);
    }

    public static String getPortalEndpointURL () {
            if (System.getProperty(ENDPOINT_PROPERTY) != null)
                return System.getProperty(ENDPOINT_PROPERTY) + "/pam_bl_api/";
            if (isProductionMode)
                return "https://portal.assetco.example/pam_bl_api/"; //LIVE
            else
                return "https://uat.portal.assetco.example/pam_bl_api/"; //UAT
    }

    public static String getEasyInvestDipChipEndpointURL () {
            if (System.getProperty(ENDPOINT_PROPERTY) != null)
                return System.getProperty(ENDPOINT_PROPERTY) + "/dipchip_mf_api/";
            if (isProductionMode)
                return "https://portal.assetco.example/dipchip_mf_api/"; //LIVE
            else
                return "https://uat.portal.assetco.example/dipchip_mf_api/"; //UAT
            }

    /**
     * Unlike the other two getters, this returns the bare base address with no path suffix, so
     * callers add their own path.
     */
    public static String getTORLARIOEndpointURL () {
            if (System.getProperty(ENDPOINT_PROPERTY) != null)
                return System.getProperty(ENDPOINT_PROPERTY);
            if (isProductionMode)
                return "https://www.idvendor.example"; //LIVE
            else
                return "https://uat.idvendor.example"; //UAT
        }

    /**
     * Each byte becomes two uppercase hex digits followed by a space, so {0x0A, (byte) 0xFF} gives
     * "0A FF " with a trailing space; null or empty input gives "".
     */
    public static String toHexString(byte[] bytes) {
        String hexByte;
        String hexBytes = "";
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF stops sign extension, so (byte) 0xFF gives "ff" rather than
                // "ffffffff".
                hexByte = Integer.toHexString(bytes[i] & 0xFF);
                if (hexByte.length() == 1) {
                    hexByte = "0" + hexByte;
                }
                hexBytes += hexByte.toUpperCase(Locale.US) + " ";
            }
        }
        return (hexBytes);
    }

    public static boolean isHexNumber(String string) {
        Objects.requireNonNull(string, "string was null");
        // An empty string passes, since the loop never runs.
        boolean flag = true;
        for (int i = 0; i < string.length(); i++) {
            byte b = (byte) string.charAt(i);
            if (!(((b >= '0') && (b <= '9')) || ((b >= 'A') && (b <= 'F')) || ((b >= 'a') && (b <= 'f')))) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Byte.decode reads each ASCII digit as hex; the first is shifted into the high nibble and XOR
     * adds the low one, so '4','F' gives 0x40 ^ 0x0F = 0x4F.
     */
    private static byte uniteBytes(byte src0, byte src1) {
        byte b0 = Byte.decode("0x" + new String(new byte[]{src0})).byteValue();
        b0 = (byte) (b0 << 4);
        byte b1 = Byte.decode("0x" + new String(new byte[]{src1})).byteValue();
        return (byte) (b0 ^ b1);
    }

    /**
     * Odd length throws IllegalArgumentException and a non-hex character throws
     * NumberFormatException; empty input gives an empty array rather than an error.
     */
    public static byte[] hexString2Bytes(String string) {
        Objects.requireNonNull(string, "string was null");
        final int stringLength = string.length();
        if (stringLength == 0) {
            return new byte[0];
        }
        if (stringLength % 2 == 1) {
            throw new IllegalArgumentException("string length should be an even number");
        }
        byte[] bytes = new byte[stringLength / 2];
        final byte[] values = string.getBytes();
        // The loop ends only through the return once i passes the end; even length guarantees
        // values[i + 1] exists.
        for (int i = 0; ; i += 2) {
            if (i >= stringLength) {
                return bytes;
            }
            if (!isHexNumber(values[i]) || !isHexNumber(values[i + 1])) {
                throw new NumberFormatException("string contained invalid value");
            }
            bytes[i / 2] = uniteBytes(values[i], values[i + 1]);
        }
    }

    /**
     * Returns null for missing text, text empty after removing spaces and newlines, odd length or
     * any non-hex character, so "0A FF\n" gives {0x0A, (byte) 0xFF} and "0A F" gives null; these
     * checks keep hexString2Bytes from throwing.
     */
    public static byte[] getEditTextinHexBytes(EditText data) {
        byte[] bytes = null;
        Editable ed = data.getText();
        if (ed == null)
            return bytes;
        String temp = ed.toString();
        if (temp == null || temp.isEmpty())
            return bytes;
        temp = temp.replace(" ", "").replace("\n", "");
        if (!temp.isEmpty())
            if ((temp.length() % 2) == 0)
                if (isHexNumber(temp)) {
                    bytes = hexString2Bytes(temp);
                }
        return (bytes);
    }

    /**
     * Same screening as getEditTextinHexBytes for a plain String, returning null on bad input
     * instead of throwing.
     */
    public static byte[] getStringinHexBytes(String data) {
        byte[] bytes = null;
        if (data == null || data.isEmpty())
            return bytes;
        String temp = data.replace(" ", "").replace("\n", "");
        if (!temp.isEmpty())
            if ((temp.length() % 2) == 0)
                if (isHexNumber(temp)) {
                    bytes = hexString2Bytes(temp);
                }
        return (bytes);
    }

    /**
     * Byte form of the hex check, applied by hexString2Bytes to each raw byte.
     */
    private static boolean isHexNumber(byte b) {
        return (((b >= '0') && (b <= '9')) ||
                ((b >= 'A') && (b <= 'F')) ||
                ((b >= 'a') && (b <= 'f')));
    }
}
