/*
 * Checks the app's first screens. These are the launcher activity as the manifest declares it, and
 * the language choice that stores a code and opens login in that language. Also covered are the
 * direct jump to login when rememberme is set in the THAIIDPASS preferences, and the two routes
 * out of method selection.
 */
package th.co.torlario.thaiidpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import th.co.torlario.thaiidpass.ui.login.LoginActivity;
import th.co.torlario.thaiidpass.ui.login.ScanPassportIntroActivity;
import th.co.torlario.thaiidpass.ui.login.SelectDeviceActivity;
import th.co.torlario.thaiidpass.ui.login.SelectionMethodActivity;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /** The manifest's launcher entry, started as the launcher would. */
    static Activity launch() throws ClassNotFoundException {
        // The launcher entry is resolved through the package manager rather than by class name, so
        // the test follows the manifest.
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity", info);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The class name is set on the same MAIN/LAUNCHER intent, so the activity receives what a
        // launcher would send.
        return Robolectric.buildActivity(type, main.setClassName(app, info.activityInfo.name)).setup().get();
    }

    @Test
    public void launcherShowsVersionAndThaiChoiceOpensLoginInThai() throws Exception {
        Activity activity = launch();
        // The trailing space is part of the expected text.
        assertEquals("version 1.2.2 (37) ", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        assertEquals("ไทย", ((Button) activity.findViewById(R.id.button_th)).getText().toString());
        assertEquals("English", ((Button) activity.findViewById(R.id.button_en)).getText().toString());

        activity.findViewById(R.id.button_th).performClick();
        // The Thai button stores "th" under language before starting Login, and a Login built from
        // that intent shows its Thai label.
        assertEquals("th", PreferenceManager.getDefaultSharedPreferences(activity).getString("language", ""));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("เข้าสู่ระบบ", ((Button) login.findViewById(R.id.button_login)).getText().toString());
    }

    @Test
    public void rememberedLoginOpensLoginAtOnce() throws Exception {
        // commit writes at once, so the flag is in place when the launcher is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE).edit()
                .putBoolean("rememberme", true).commit();
        Activity activity = launch();
        // With the flag set, the launcher starts Login without any tap.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void methodSelectionOpensDeviceSelectionOrPassportIntro() {
        SelectionMethodActivity method = Robolectric.buildActivity(SelectionMethodActivity.class).setup().get();
        // The ID-card button leads to device selection and the passport button to the passport
        // intro.
        method.findViewById(R.id.button_id).performClick();
        assertEquals(SelectDeviceActivity.class.getName(),
                shadowOf(method).getNextStartedActivity().getComponent().getClassName());
        method.findViewById(R.id.button_passport).performClick();
        assertEquals(ScanPassportIntroActivity.class.getName(),
                shadowOf(method).getNextStartedActivity().getComponent().getClassName());
    }
}
