/*
 * Offers two ways to go on: the ID card button opens SelectDeviceActivity to choose a reader, and
 * the passport button opens ScanPassportIntroActivity. Both start without a transition animation.
 */
package th.co.torlario.thaiidpass.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import th.co.torlario.thaiidpass.R

class SelectionMethodActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_selection_method)
        val idCardButton = findViewById<Button>(R.id.button_id)
        val passportButton = findViewById<Button>(R.id.button_passport)
        idCardButton.setOnClickListener() {
            val intent = Intent(this, SelectDeviceActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }

        passportButton.setOnClickListener() {
            val intent = Intent(this, ScanPassportIntroActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }
    }
    /**
     * Starts the passport intro screen exactly as the passport button does, but can be called
     * directly without a tap on any view.
     */
    fun autoTest(){
        val intent = Intent(this, ScanPassportIntroActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
    }
}
