/*
 * Exercises CheckDopaActivity against the stub server. An intent carrying a card's extras opens
 * the screen, and a laser code typed into its dialog starts a check against the register. A match
 * leads to saving the card and uploading its photo. Logging in first through TestSupport stores
 * the session token the calls need, and the server's hold and release stop a call midway. Results
 * show in a follow-up dialog found with TestSupport.nextDialog.
 */
package th.co.torlario.thaiidpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;
import th.co.torlario.thaiidpass.ui.login.CheckDopaActivity;
import th.co.torlario.thaiidpass.ui.login.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class CheckDopaTest {

    /** The card of the DOPA register in stub-server.json, as the readers hand it on. */
    static Intent card(String id, String firstName) {
        // The extras match what the reader screens produce from the '#'-split fields, empty parts
        // included. Only the ID and the Thai first name vary, so changing the first name is enough
        // to miss the register.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckDopaActivity.class);
        String[][] extras = {{"card_id", id}, {"card_th_title", "นาย"}, {"card_th_firstname", firstName},
                {"card_th_middlename", ""}, {"card_th_lastname", "ใจดี"}, {"card_en_title", "Mr."},
                {"card_en_firstname", "Somchai"}, {"card_en_middlename", ""}, {"card_en_lastname", "Jaidee"},
                {"card_address", "99/1"}, {"card_address_moo", "หมู่ที่ 4"}, {"card_address_lane", ""},
                {"card_address_soi", ""}, {"card_address_road", "ถนนพหลโยธิน"}, {"card_address_tumbol", "ตำบลคลองหนึ่ง"},
                {"card_address_amphur", "อำเภอคลองหลวง"}, {"card_address_province", "จังหวัดปทุมธานี"},
                {"card_gender", "1"}, {"card_birth_date", "25300615"}, {"card_issue_date", "25620110"},
                {"card_expire_date", "25710614"}, {"card_reference_number", "1234-56-78901234"}};
        for (String[] extra : extras) {
            intent.putExtra(extra[0], extra[1]);
        }
        return intent;
    }

    /** Types the laser code into the dialog and confirms it. */
    static AlertDialog checkWithLaser(CheckDopaActivity activity, String laser) {
        // The Check tap opens the laser dialog, which is taken as the latest alert dialog.
        activity.findViewById(R.id.buttonCheckDopa).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextLaser)).setText(laser);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the confirm's main-thread work before the caller looks at toasts or the next
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) shadowOf(dialog).getView().findViewById(id)).getText().toString();
    }

    @Test
    public void registeredCardIsCheckedSavedAndItsPhotoUploaded() throws Exception {
        // Company 0 with the first account gives the session that the check and save use, and its
        // userRefNo later appears in the save.
        TestSupport.login(0, TestSupport.EI_USER, TestSupport.EI_PASSWORD);
        CheckDopaActivity activity = Robolectric.buildActivity(CheckDopaActivity.class,
                card("1101700203451", "สมชาย")).setup().get();
        // 25300615 is shown as day-month-year in the same era: 15-06-2530.
        assertEquals("เกิดวันที่ : 15-06-2530",
                ((EditText) activity.findViewById(R.id.card_birth_date)).getText().toString());

        // A lower-case laser code still passes the check.
        AlertDialog done = TestSupport.nextDialog(checkWithLaser(activity, "jt1234567890"));
        assertEquals("Upload Image Success", text(done, R.id.detail));

        Map<String, String> saved = TestSupport.server().saves().stream()
                .filter(s -> "1101700203451".equals(s.get("citizen_ID"))).findFirst().orElseThrow();
        assertEquals("easyinvest", saved.get("api"));
        // Saved dates are Gregorian: 2530 minus 543 gives 1987, so 25300615 becomes 19870615;
        // likewise 2562 becomes 2019 and 2571 becomes 2028.
        assertEquals("19870615", saved.get("birth_Date"));
        assertEquals("20190110", saved.get("issue_Date"));
        assertEquals("20280614", saved.get("expire_Date"));
        assertEquals("EI-000123", saved.get("userRefNo"));
        JsonObject upload = TestSupport.server().uploads().stream()
                .filter(u -> u.get("citizenID").getAsString().equals("1101700203451")).findFirst().orElseThrow();
        // The upload is named after the citizen ID with a .JPG suffix.
        assertEquals("1101700203451.JPG", upload.get("fileName").getAsString());
        assertFalse(upload.get("fileImage").getAsString().isEmpty());
    }

    @Test
    public void slowCheckAndSaveRunOnceWithTheProgressShown() throws Exception {
        TestSupport.login(0, TestSupport.EI_USER, TestSupport.EI_PASSWORD);
        StubServer server = TestSupport.server();
        String check = "/pam_bl_api/api/DOPA/CheckByLaser";
        String save = "/dipchip_mf_api/api/dipChip/saveDipChip";
        // Saves for this ID may already exist from other tests, so the count is taken first and
        // the end checks for exactly one more.
        long before = server.saves().stream().filter(s -> "1101700203451".equals(s.get("citizen_ID"))).count();
        server.hold(check);
        server.hold(save);
        try {
            CheckDopaActivity activity = Robolectric.buildActivity(CheckDopaActivity.class,
                    card("1101700203451", "สมชาย")).setup().get();
            AlertDialog laser = checkWithLaser(activity, "JT1234567890");
            // The DOPA token has come; the card check waits: no second run can start.
            TestSupport.waitFor(() -> server.isWaiting(check));
            // While the check is held, the Check button is gone and progress shows, so no second
            // tap can start another run.
            assertEquals(View.GONE, activity.findViewById(R.id.buttonCheckDopa).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
            server.release(check);
            // Releasing the check lets the flow reach the save, and progress stays shown through
            // it as well.
            TestSupport.waitFor(() -> server.isWaiting(save));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
            server.release(save);
            assertEquals("Upload Image Success", text(TestSupport.nextDialog(laser), R.id.detail));
        } finally {
            // Releasing again in finally frees both paths even when an assertion fails, so a held
            // path cannot stall later tests.
            server.release(check);
            server.release(save);
        }
        // Exactly one more save shows that the held calls were neither repeated nor run twice.
        assertEquals(before + 1, server.saves().stream().filter(s -> "1101700203451".equals(s.get("citizen_ID"))).count());
    }

    @Test
    public void laserCodeOfWrongLengthIsRefusedBeforeAnyCall() throws Exception {
        CheckDopaActivity activity = Robolectric.buildActivity(CheckDopaActivity.class,
                card("1101700203451", "สมชาย")).setup().get();
        // Seven characters get one message and an empty code gets another; the accepted codes in
        // other tests have twelve characters.
        checkWithLaser(activity, "JT12345");
        assertEquals("โปรดกรอกรหัสหลังบัตรให้ถูกต้อง", ShadowToast.getTextOfLatestToast());
        checkWithLaser(activity, "");
        assertEquals("โปรดกรอกรหัสหลังบัตร", ShadowToast.getTextOfLatestToast());
        // No login precedes this test because the refusal comes before any server call, so the
        // button stays and progress never shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonCheckDopa).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void cardThatDiffersFromTheRegisterShowsDopasText() throws Exception {
        TestSupport.login(0, TestSupport.EI_USER, TestSupport.EI_PASSWORD);
        int before = TestSupport.server().saves().size();
        CheckDopaActivity activity = Robolectric.buildActivity(CheckDopaActivity.class,
                card("1101700203451", "สมศักดิ์")).setup().get();
        AlertDialog mismatch = TestSupport.nextDialog(checkWithLaser(activity, "JT1234567890"));
        assertEquals("Card and DOPA not match", text(mismatch, R.id.title));
        assertEquals("ข้อมูลบัตรไม่ตรงกับกรมการปกครอง", text(mismatch, R.id.detail));
        // A mismatch saves nothing.
        assertEquals(before, TestSupport.server().saves().size());
    }

    @Test
    public void unauthorizedSaveClearsSessionAndLeadsToLogin() throws Exception {
        // The company 1 login starts SelectionMethodActivity; taking that intent here keeps it
        // apart from the later start of LoginActivity.
        shadowOf(TestSupport.login(1, TestSupport.TL_USER, TestSupport.TL_PASSWORD)).getNextStartedActivity();
        Context app = RuntimeEnvironment.getApplication();
        // Overwriting the stored token makes the server refuse the save.
        app.getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE).edit().putString("access_token", "expired").commit();
        CheckDopaActivity activity = Robolectric.buildActivity(CheckDopaActivity.class,
                card("1101700203451", "สมชาย")).setup().get();
        AlertDialog expired = TestSupport.nextDialog(checkWithLaser(activity, "JT1234567890"));
        // The token is gone before the user answers the dialog.
        assertFalse(app.getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE).contains("access_token"));
        // Confirming opens LoginActivity and finishes the check screen.
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
