/*
 * Drives the passport chip read end to end under Robolectric. `openReader` goes from the intro
 * screen to `NFCReaderActivity` with the MRZ extras, and `tap` hands it a mock tag. The test then
 * waits on the main looper for the outcome. The chip that answers is held statically by
 * `ShadowPassportIsoDep`: `@Before` builds it and `@After` clears it, so each test starts from the
 * same chip.
 */
package th.co.torlario.thaiidpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.MRZInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.PassportChip;
import stubs.device.ShadowPassportIsoDep;
import th.co.torlario.thaiidpass.ui.login.NfcIntroActivity;
import th.co.torlario.thaiidpass.ui.login.NfcResultActivity;
import th.co.torlario.thaiidpass.ui.login.passportreader.ui.NFCReaderActivity;

/**
 * The `ShadowPassportIsoDep` shadow replaces `IsoDep` so that the chip's APDUs are answered by the
 * `PassportChip` held below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPassportIsoDep.class)
public class NfcReaderTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void nfcOn() throws Exception {
        // The NFC feature and an enabled adapter are both set, so the reader screen finds NFC
        // available.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // The face is a small dark-grey 40×50 image, compressed to JPEG for the chip's photo.
        Bitmap face = Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.DKGRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // The document number XA1234567, birth date 850317 and expiry 310530 are the values BAC
        // derives its key from, so the reader's extras must match them for the chip to open.
        MRZInfo mrz = MRZInfo.createTD3MRZInfo("P<", "SWE", "ERIKSSON", "ANNA<MARIA", "XA1234567", "SWE",
                "850317", Gender.FEMALE, "310530", "<<<<<<<<<<<<<<");
        // DG11 carries the full name, the personal number 19850317-1234 and the title DR; every
        // other field is left null.
        DG11File dg11 = new DG11File("ERIKSSON<<ANNA<MARIA", null, "19850317-1234", (String) null, null, null, null, null,
                "DR", null, null, null, null);
        // DG12 carries only the issuing authority, which reaches the result as `ISSUER_AUTHORITY`.
        DG12File dg12 = new DG12File("POLISMYNDIGHETEN", (String) null, null, null, null, null, null, (String) null, null);
        ShadowPassportIsoDep.hold(new PassportChip(mrz, jpeg.toByteArray(), dg11, dg12));
    }

    @After
    public void takeAway() {
        // The chip is held statically, so it is cleared here to keep it from reaching another
        // test.
        ShadowPassportIsoDep.hold(null);
    }

    /** NfcIntroActivity's scan, with the MRZ values the result screen hands on. */
    private ActivityController<NFCReaderActivity> openReader(String birth) {
        // Only the birth date varies between tests, which lets one test supply a wrong BAC key.
        Intent intro = new Intent(app, NfcIntroActivity.class).putExtra("SERIAL_NUMBER", "XA1234567")
                .putExtra("BIRTH_DATE", birth).putExtra("EXPIRY_DATE", "310530").putExtra("MRZ_INFO", "mrz");
        NfcIntroActivity activity = Robolectric.buildActivity(NfcIntroActivity.class, intro).setup().get();
        activity.findViewById(R.id.button_scan).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        // The asserts below check that the intro screen forwards the extras unchanged.
        assertEquals(NFCReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("XA1234567", reader.getStringExtra("SERIAL_NUMBER"));
        assertEquals(birth, reader.getStringExtra("BIRTH_DATE"));
        assertEquals("mrz", reader.getStringExtra("MRZ_INFO"));
        // The controller is returned rather than the activity, so that `tap` can deliver a new
        // intent to it.
        return Robolectric.buildActivity(NFCReaderActivity.class, reader).setup();
    }

    /** The passport laid on the phone: an IsoDep tag, delivered by foreground dispatch. */
    private static void tap(ActivityController<NFCReaderActivity> reader) {
        // `Tag` has no public constructor, so the hidden `createMockTag` is called by reflection,
        // with one extras `Bundle` paired to the single tech entry and the tag id 1,2,3,4.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ReflectionHelpers.ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ReflectionHelpers.ClassParameter.from(int[].class, new int[]{3}),
                ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ReflectionHelpers.ClassParameter.from(long.class, 0L));
        // `newIntent` delivers the tag to the already-resumed reader, as foreground dispatch
        // would.
        reader.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    private static String status(NFCReaderActivity reader) {
        return ((TextView) reader.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void chipIsReadAndItsDataShownOnTheResultScreen() throws Exception {
        ActivityController<NFCReaderActivity> reader = openReader("850317");
        tap(reader);
        Intent[] next = new Intent[1];
        // The read finishes off the main thread, so `waitFor` pumps the looper until an activity
        // is started. The one-element array lets the lambda hand that intent out.
        TestSupport.waitFor(() -> (next[0] = shadowOf(reader.get()).getNextStartedActivity()) != null);
        Intent result = next[0];
        assertEquals(NfcResultActivity.class.getName(), result.getComponent().getClassName());
        // The MRZ given name ANNA<MARIA comes back with its filler turned into a space.
        assertEquals("ANNA MARIA", result.getStringExtra("NAME"));
        assertEquals("ERIKSSON", result.getStringExtra("SURNAME"));
        assertEquals("DR", result.getStringExtra("TITLE"));
        assertEquals("19850317-1234", result.getStringExtra("PERSONAL_NUMBER"));
        assertEquals("FEMALE", result.getStringExtra("GENDER"));
        // The YYMMDD dates are reformatted as dd.MM.yyyy. 850317 becomes 17.03.1985 while 310530
        // becomes 30.05.2031, so birth and expiry years fall in different centuries.
        assertEquals("17.03.1985", result.getStringExtra("BIRTH_DATE"));
        assertEquals("30.05.2031", result.getStringExtra("EXPIRY_DATE"));
        assertEquals("XA1234567", result.getStringExtra("SERIAL_NUMBER"));
        assertEquals("SWE", result.getStringExtra("NATIONALITY"));
        // The document code "P<" is handed on without its filler.
        assertEquals("P", result.getStringExtra("DOC_TYPE"));
        assertEquals("POLISMYNDIGHETEN", result.getStringExtra("ISSUER_AUTHORITY"));
        assertNotNull(result.getByteArrayExtra("IMAGE"));

        // The result screen reformats the same dates as "17 MAR 1985" and puts the title before
        // the full name.
        NfcResultActivity shown = Robolectric.buildActivity(NfcResultActivity.class, result).setup().get();
        assertEquals("17 MAR 1985", ((TextView) shown.findViewById(R.id.dob_val)).getText().toString());
        assertEquals("30 MAY 2031", ((TextView) shown.findViewById(R.id.doe_val)).getText().toString());
        assertEquals("DR ANNA MARIA ERIKSSON", ((TextView) shown.findViewById(R.id.full_name_val)).getText().toString());
    }

    @Test
    public void wrongBirthDateIsRefusedByBacAndTheScreenSaysSo() throws Exception {
        // 850318 is one day off, so the BAC key differs from the chip's and access is refused.
        ActivityController<NFCReaderActivity> reader = openReader("850318");
        tap(reader);
        TestSupport.waitFor(() -> status(reader.get()).startsWith("The chip could not be read"));
        // On refusal no result screen is started and the reader stays open for another try.
        assertNull(shadowOf(reader.get()).getNextStartedActivity());
        assertTrue(!reader.get().isFinishing());
    }
}
