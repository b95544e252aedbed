package th.co.torlario.thaiidpass;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;
import th.co.torlario.thaiidpass.ui.login.LoginActivity;

/** The server stand-in on loopback, and the steps the tests share. */
final class TestSupport {
    static final String EI_USER = "staff.ei";
    static final String EI_PASSWORD = "Ei-pass-2564";
    static final String TL_USER = "agent.tl";
    static final String TL_PASSWORD = "Tl-pass-2565";

    private static StubServer server;

    private TestSupport() {
    }

    /** One server for the run: the app's DOPA service keeps the first address it is given. */
    static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("thaiidpass.endpoint", server.baseUrl());
        }
        return server;
    }

    /** Logs in through the login screen: company 0 is EasyInvest, 1 TORLARIO. */
    static LoginActivity login(int company, String user, String password) throws Exception {
        server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        if (company >= 0) {
            login.findViewById(R.id.select_company).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(company);
        }
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /** Runs the main looper until the condition holds, for callbacks from other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 1000 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    /** The latest android dialog, once one other than the given one is showing. */
    static AlertDialog nextDialog(AlertDialog previous) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
