/*
 * Intro screen shown before NFC reading. onCreate applies the locale from the "language" default
 * preference and inflates the layout. It then takes the serial number, birth date, expiry date and
 * MRZ data from the launching intent. The scan button passes these four strings through doScan to
 * NFCReaderActivity under the same extra keys, and the back button finishes the screen.
 */
package th.co.torlario.thaiidpass.ui.login

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import th.co.torlario.thaiidpass.R
import th.co.torlario.thaiidpass.ui.login.passportreader.ui.NFCReaderActivity

class NfcIntroActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this
        val activity: NfcIntroActivity = this
        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // !! throws only if null was stored under the key; a missing key gives the empty default
        // instead.
        val language: String = pref.getString("language", "")!!
        val locale: Locale = Locale(language)
        val resources: Resources = this.resources
        val dm: DisplayMetrics = resources.getDisplayMetrics()
        val conf: Configuration = resources.getConfiguration()
        conf.locale = locale
        // The locale has to be set before setContentView so that the layout inflates with strings
        // in the chosen language.
        resources.updateConfiguration(conf, dm)
        setContentView(R.layout.activity_nfc_intro)
        val buttonscan: Button = findViewById<Button>(R.id.button_scan)
        val buttonback: Button = findViewById<Button>(R.id.button_back)

        // Any of these extras may be absent; missing ones arrive as null and are passed on
        // unchanged.
        val serialNumber: String? = intent.getStringExtra("SERIAL_NUMBER")
        val birthDate: String? = intent.getStringExtra("BIRTH_DATE")
        val expiryDate: String? = intent.getStringExtra("EXPIRY_DATE")
        val mrzInfo: String? = intent.getStringExtra("MRZ_INFO")
        buttonscan.setOnClickListener { v: View? -> activity.doScan(serialNumber, birthDate, expiryDate, mrzInfo) }
        buttonback.setOnClickListener { v: View? -> activity.finish() }
    }

    fun doScan(SERIAL_NUMBER: String?, BIRTH_DATE: String?, EXPIRY_DATE: String?, MRZ_INFO: String?) {
        val i: Intent = Intent(this, NFCReaderActivity::class.java)
        i.putExtra("BIRTH_DATE", BIRTH_DATE)
        i.putExtra("EXPIRY_DATE", EXPIRY_DATE)
        i.putExtra("SERIAL_NUMBER", SERIAL_NUMBER)
        i.putExtra("MRZ_INFO", MRZ_INFO)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(i)
    }
}
