package th.co.torlario.thaiidpass.ui.login.passportreader.util;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialog helpers for the passport screens.
 */
public class AppUtil {

    /**
     * Shows a dialog with one button; a dialog that is not cancelable can only be left through it.
     */
    public static void showAlertDialog(Activity activity, String title, String message, String button,
                                       boolean cancelable, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, listener)
                .setCancelable(cancelable)
                .show();
    }
}
