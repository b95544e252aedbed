/*
 * Tests the save step of the passport result screen against the one `StubServer` that
 * `TestSupport` shares across the run. Each test logs in through the login screen first, then
 * builds `NfcResultActivity` from the extras `passport` gives and taps save. Results are checked
 * in what the server recorded (saves and image uploads), in the dialog or toast, and in the save
 * button's visibility. That server keeps its records between tests, so lookups filter by passport
 * number.
 */
package th.co.torlario.thaiidpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;
import th.co.torlario.thaiidpass.ui.login.NfcResultActivity;

@RunWith(RobolectricTestRunner.class)
public class NfcResultTest {

    /** The extras NFCReaderActivity hands on for a passport. */
    static Intent passport(String number) {
        // These are the extras in the shape the reader hands on: dates as dd.MM.yyyy and an empty
        // title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NfcResultActivity.class);
        String[][] extras = {{"TITLE", ""}, {"NAME", "ANNA MARIA"}, {"SURNAME", "ERIKSSON"},
                {"PERSONAL_NUMBER", "850317123"}, {"GENDER", "FEMALE"}, {"BIRTH_DATE", "17.03.1985"},
                {"EXPIRY_DATE", "30.05.2031"}, {"SERIAL_NUMBER", number}, {"NATIONALITY", "SWE"},
                {"DOC_TYPE", "P"}, {"ISSUER_AUTHORITY", "POLISEN"}};
        for (String[] extra : extras) {
            intent.putExtra(extra[0], extra[1]);
        }
        return intent;
    }

    @Test
    public void saveStoresThePassportAndUploadsItsImage() throws Exception {
        // The test logs in as the TL user first; the screen that login starts is taken off the
        // queue and not checked.
        shadowOf(TestSupport.login(1, TestSupport.TL_USER, TestSupport.TL_PASSWORD)).getNextStartedActivity();
        NfcResultActivity activity = Robolectric.buildActivity(NfcResultActivity.class, passport("XA1234567")).setup().get();
        assertEquals("17 MAR 1985", ((TextView) activity.findViewById(R.id.dob_val)).getText().toString());

        activity.findViewById(R.id.button_save).performClick();
        // The success dialog shows only after the upload, so the test waits for any showing alert
        // dialog.
        AlertDialog done = TestSupport.nextDialog(null);
        assertEquals("Upload Image Success",
                ((TextView) done.findViewById(R.id.detail)).getText().toString());

        // The server is shared by every test in the run, so the record is found by its passport
        // number rather than taken as the only one.
        Map<String, String> saved = TestSupport.server().saves().stream()
                .filter(s -> "XA1234567".equals(s.get("passport_number"))).findFirst().orElseThrow();
        assertEquals("torlario", saved.get("api"));
        assertEquals("2", saved.get("typeDipchip"));
        // The dd.MM.yyyy extras are sent as yyyyMMdd: 17.03.1985 becomes 19850317 and 30.05.2031
        // becomes 20310530.
        assertEquals("19850317", saved.get("birth_date"));
        assertEquals("20310530", saved.get("expire_date"));
        assertEquals("SWE", saved.get("nationality"));
        assertEquals("TL-000456", saved.get("userRefno"));
        assertFalse(saved.get("images").isEmpty());
        JsonObject upload = TestSupport.server().uploads().stream()
                .filter(u -> u.get("citizenID").getAsString().equals("XA1234567")).findFirst().orElseThrow();
        // The uploaded image is named after the passport number plus ".JPG".
        assertEquals("XA1234567.JPG", upload.get("fileName").getAsString());
    }

    @Test
    public void slowSaveLeavesTheScreenFreeAndUnreachableServerBringsSaveBack() throws Exception {
        shadowOf(TestSupport.login(1, TestSupport.TL_USER, TestSupport.TL_PASSWORD)).getNextStartedActivity();
        StubServer server = TestSupport.server();
        NfcResultActivity activity = Robolectric.buildActivity(NfcResultActivity.class, passport("XB7654321")).setup().get();
        // Holding the save route keeps the request pending; the `finally` block releases it so
        // that later tests are not left blocked.
        server.hold("/api/dipChip/saveDipChip");
        try {
            activity.findViewById(R.id.button_save).performClick();
            // The test waits until the request has reached the server, and only then checks that
            // the button is hidden while the save is in flight.
            TestSupport.waitFor(() -> server.isWaiting("/api/dipChip/saveDipChip"));
            assertEquals(View.GONE, activity.findViewById(R.id.button_save).getVisibility());
        } finally {
            server.release("/api/dipChip/saveDipChip");
        }
        // Once released, the save completes and its dialog appears.
        TestSupport.nextDialog(null);

        // `withServerDown` points the endpoint at a closed loopback port and restores it
        // afterwards.
        TestSupport.withServerDown(() -> {
            activity.findViewById(R.id.button_save).performClick();
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"));
            // A failed connection brings the save button back, so the user can retry.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.button_save).getVisibility());
        });
    }

    @Test
    public void refusedSaveStaysWithSaveBack() throws Exception {
        shadowOf(TestSupport.login(0, TestSupport.EI_USER, TestSupport.EI_PASSWORD)).getNextStartedActivity();
        // The empty passport number under the EI login is answered with "Bad Request"; the screen
        // shows that as a toast and stays put.
        NfcResultActivity activity = Robolectric.buildActivity(NfcResultActivity.class, passport("")).setup().get();
        activity.findViewById(R.id.button_save).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Bad Request", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_save).getVisibility());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
