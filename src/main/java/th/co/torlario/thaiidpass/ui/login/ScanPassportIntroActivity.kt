/*
 * Shows an intro screen that applies the saved language, registers a BouncyCastleProvider, then
 * hands off to MRZReaderActivity. The scan button starts the reader without a transition animation
 * and closes this screen, so backing out of the reader skips it. autoTest starts the same activity
 * but leaves this screen open.
 */
package th.co.torlario.thaiidpass.ui.login

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import java.security.Security
import java.util.Locale
import org.spongycastle.jce.provider.BouncyCastleProvider
import th.co.torlario.thaiidpass.R
import th.co.torlario.thaiidpass.ui.login.passportreader.ui.MRZReaderActivity

class ScanPassportIntroActivity : AppCompatActivity() {

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Change locale
        var prefs = PreferenceManager.getDefaultSharedPreferences(this)
        var currentLang : String? = prefs.getString("language", "")

        val locale = Locale(currentLang)
        var config                = resources.configuration
        var res                   = resources
        var dm                    = res.displayMetrics
        // The locale is set before setContentView so the layout's strings and resources resolve in
        // the saved language.
        config.locale = locale
        res.updateConfiguration(config, dm)




        // Position 1 puts this provider ahead of the platform's own, so later security lookups
        // that name no provider pick it first.
        Security.insertProviderAt(BouncyCastleProvider(), 1)
        setContentView(R.layout.activity_scan_passport_intro)

        val btnScan = findViewById<Button>(R.id.button_scan)
        val btnBack = findViewById<Button>(R.id.button_back)

        btnScan.setOnClickListener {
            val i = Intent(this, MRZReaderActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(i)

            // Finishing here drops this screen from the back stack once the reader has started.
            finish()
        }

        btnBack.setOnClickListener {
            finish()
        }
    }


    /**
     * Unlike the scan button, this does not call finish(), so this screen stays under the reader.
     */
    public fun autoTest(){
        val i = Intent(this, MRZReaderActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(i)
    }
}
