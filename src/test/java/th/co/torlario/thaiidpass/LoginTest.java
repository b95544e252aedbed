/*
 * Runs the login screen against the stub server through TestSupport.login, whose first argument
 * picks the company; -1 picks none. A successful login stores the session in the THAIIDPASS
 * preferences and starts SelectionMethodActivity. Failures show a dialog or a toast and start
 * nothing. The server's hold and release and TestSupport.withServerDown let tests see the screen
 * while a call waits or fails.
 */
package th.co.torlario.thaiidpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;
import th.co.torlario.thaiidpass.ui.login.LoginActivity;
import th.co.torlario.thaiidpass.ui.login.SelectionMethodActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void easyInvestLoginStoresSessionAndOpensMethodSelection() throws Exception {
        LoginActivity login = TestSupport.login(0, TestSupport.EI_USER, TestSupport.EI_PASSWORD);
        SharedPreferences session = login.getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE);
        assertEquals("EI-000123", session.getString("userRefNo", null));
        // Only a non-empty token is required, and rememberme only has to be present, whatever its
        // value.
        assertFalse(session.getString("access_token", "").isEmpty());
        assertTrue(session.contains("rememberme"));
        // The progress indicator is hidden again once login ends.
        assertFalse(TestSupport.progressShowing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SelectionMethodActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void torlarioLoginRegistersTheDevice() throws Exception {
        LoginActivity login = TestSupport.login(1, TestSupport.TL_USER, TestSupport.TL_PASSWORD);
        SharedPreferences session = login.getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE);
        assertEquals("TL-000456", session.getString("userRefNo", null));
        // The company 1 login stores a firebase_fid, and the device record sent to the server must
        // carry that same value.
        String fid = session.getString("firebase_fid", "");
        assertFalse(fid.isEmpty());
        assertFalse(TestSupport.progressShowing());
        StubServer server = TestSupport.server();
        // The device record can arrive after login finishes, so the test polls the server's device
        // list for it.
        TestSupport.waitFor(() -> server.devices().stream().anyMatch(d -> d.get("firebase_fid").equals(fid)));
        Map<String, String> device = server.devices().stream()
                .filter(d -> d.get("firebase_fid").equals(fid)).findFirst().orElseThrow();
        // The record's customer_uuid is the login username, and company_code is the account's
        // company.
        assertEquals(TestSupport.TL_USER, device.get("customer_uuid"));
        assertEquals("2565001", device.get("company_code"));
        assertEquals(SelectionMethodActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedPasswordShowsLoginFailedDialog() throws Exception {
        LoginActivity login = TestSupport.login(0, TestSupport.EI_USER, "wrong");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The detail is the dialog view's second child, so this check depends on the layout's
        // child order.
        TextView detail = (TextView) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
        assertEquals("The username or password is not correct.", detail.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused password leaves no token behind.
        assertFalse(login.getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE).contains("access_token"));
    }

    @Test
    public void refusedVerifyShowsTheServersTexts() throws Exception {
        // An EasyInvest account of another company gets a token, but verifyLogin refuses it.
        TestSupport.server().load("{\"easyInvestAccounts\":[{\"username\":\"other.ei\",\"password\":\"p\","
                + "\"userRefNo\":\"EI-9\",\"company_code\":\"2564009\"}]}");
        // The loaded account has its own company_code, so the token call succeeds but verification
        // refuses it. The dialog's title and detail are the server's own texts.
        LoginActivity login = TestSupport.login(0, "other.ei", "p");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The login details do not match this account.",
                ((TextView) shadowOf(dialog).getView().findViewById(R.id.detail)).getText().toString());
        assertEquals("ข้อมูลการเข้าสู่ระบบไม่ตรงกับบัญชีนี้",
                ((TextView) shadowOf(dialog).getView().findViewById(R.id.title)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void slowServerLeavesTheScreenFreeWhileTheLoginWaits() throws Exception {
        StubServer server = TestSupport.server();
        // Holding the token path keeps the login's first call waiting.
        server.hold("/dipchip_mf_api/token");
        LoginActivity login;
        try {
            login = TestSupport.clickLogin(0, TestSupport.EI_USER, TestSupport.EI_PASSWORD);
            TestSupport.waitFor(() -> server.isWaiting("/dipchip_mf_api/token"));
            // While the call waits, progress shows and no next screen has started.
            assertTrue(TestSupport.progressShowing());
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            // Releasing in finally keeps a failed assertion from leaving the path held for later
            // tests.
            server.release("/dipchip_mf_api/token");
        }
        // peek waits without taking the intent, so the next line can still take it.
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(SelectionMethodActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableServerShowsTheErrorAndStays() throws Exception {
        TestSupport.withServerDown(() -> {
            LoginActivity login = TestSupport.login(0, TestSupport.EI_USER, TestSupport.EI_PASSWORD);
            // Only the start of the connection-failure message is checked.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"));
            assertFalse(TestSupport.progressShowing());
            assertNull(shadowOf(login).getNextStartedActivity());
        });
    }

    @Test
    public void noCompanyChosenShowsToast() throws Exception {
        // With no company chosen, the bilingual toast appears and no screen starts.
        LoginActivity login = TestSupport.login(-1, TestSupport.EI_USER, TestSupport.EI_PASSWORD);
        assertEquals("Please choose company / กรุณาเลือกบริษัท", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
