package th.co.torlario.thaiidpass;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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

    /** Logs in through the login screen, company 0 EasyInvest and 1 TORLARIO, and waits for the answer. */
    static LoginActivity login(int company, String user, String password) throws Exception {
        LoginActivity login = clickLogin(company, user, password);
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        return login;
    }

    /** Whether any progress dialog shown in this test still shows. */
    static boolean progressShowing() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Runs the steps with the app's endpoints at a loopback port where no server listens. */
    static void withServerDown(Step steps) throws Exception {
        String endpoint = server().baseUrl();
        try (ServerSocket unused = new ServerSocket(0)) {
            System.setProperty("thaiidpass.endpoint", "http://127.0.0.1:" + unused.getLocalPort());
        }
        try {
            steps.run();
        } finally {
            System.setProperty("thaiidpass.endpoint", endpoint);
        }
    }

    interface Step {
        void run() throws Exception;
    }

    /** Fills in the login screen and taps login, without waiting for the server. */
    static LoginActivity clickLogin(int company, String user, String password) throws Exception {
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
