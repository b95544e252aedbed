/*
 * Screen that lets the user pick Thai or English before login. Each button stores the choice under
 * "language" in the default shared preferences, commits it, and opens LoginActivity without
 * animation. NfcIntroActivity reads that same key to set its locale. When the THAIIDPASS
 * preferences hold rememberme as true, onCreate opens LoginActivity right after wiring the
 * buttons, without waiting for a tap.
 */
package th.co.torlario.thaiidpass.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import th.co.torlario.thaiidpass.R

class LanguageActivity : AppCompatActivity() {
    override fun onResume() {
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Below API 16 the window is made full screen with the legacy FLAG_FULLSCREEN flag; newer
        // versions keep the default window.
        if (Build.VERSION.SDK_INT < 16) {
            val flagsWindow: Int = WindowManager.LayoutParams.FLAG_FULLSCREEN
            window.setFlags(flagsWindow, flagsWindow)
        }
        setContentView(R.layout.activity_language)
        val context: Context = this
        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val edit: SharedPreferences.Editor = pref.edit()
        val textViewver: TextView = findViewById<TextView>(R.id.version)
        // Builds the label from fixed parts, giving "version 1.2.2 (37) " with a trailing space.
        textViewver.setText(
            StringBuilder().append("version ").append("1.2.2")
                .append(" (").append(37).append(") ").toString()
        )
        val activity: Activity = this
        val buttonthai: Button = findViewById<Button>(R.id.button_th)
        buttonthai.setOnClickListener { v: View? ->
            edit.putString("language", "th")
            // commit() writes synchronously, so the value is stored before the next screen starts.
            edit.commit()
            val loginIntent: Intent = Intent(activity, LoginActivity::class.java)
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            activity.startActivity(loginIntent)
        }
        val buttonen: Button = findViewById<Button>(R.id.button_en)
        buttonen.setOnClickListener { v: View? ->
            edit.putString("language", "en")
            edit.commit()
            val loginIntent: Intent = Intent(activity, LoginActivity::class.java)
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            activity.startActivity(loginIntent)
        }
        // Remember-me is read from a separate file, THAIIDPASS, not from the default preferences
        // that hold the language; a missing key counts as false.
        val sharedPref: SharedPreferences = getSharedPreferences("THAIIDPASS", MODE_PRIVATE)
        val remember: Boolean = sharedPref.getBoolean("rememberme", false)
        if (remember) {
            val loginIntent: Intent = Intent(context, LoginActivity::class.java)
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // This activity is not finished here, so it stays under LoginActivity in the task.
            startActivity(loginIntent)
        }
    }

    /**
     * Opens LoginActivity when a language is already stored; the empty default for a missing key
     * means no choice yet.
     */
    fun autoTest() {
        val context: Context = this
        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val language: String? = pref.getString("language", "")
        if (language != "") {
            val loginIntent: Intent = Intent(context, LoginActivity::class.java)
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(loginIntent)
        }
    }
}
