/*
 * Lets the user pick one of three card readers and opens the matching reader screen. Before
 * inflating the layout, onCreate applies the stored "language" preference to the resources'
 * configuration, so the button labels appear in that language. Two USB reader buttons start
 * USBCardReaderActivity. The Bluetooth reader button starts BluetoothDeviceScanActivity. Each
 * button passes a model key under "device_model" and its visible label under "title". When the
 * "need_permission" preference is true, the Bluetooth button instead shows a dialog that leads to
 * the app's settings page.
 */
package th.co.torlario.thaiidpass.ui.login

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import th.co.torlario.thaiidpass.R

class SelectDeviceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Apply the language chosen in the preferences before inflating the layout
        val language = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "")
        val locale = Locale(language)
        val dm = getResources().displayMetrics
        val conf: Configuration = getResources().configuration
        conf.locale = locale
        // updateConfiguration changes this activity's resources in place. It runs before
        // setContentView so that strings in the inflated layout resolve in the chosen locale.
        getResources().updateConfiguration(conf, dm)

        setContentView(R.layout.activity_select_device)
        val acr39uNdButton = findViewById<ImageButton>(R.id.imageButton1)
        val acr39uNfButton = findViewById<ImageButton>(R.id.imageButton2)
        val acr3901uS1Button= findViewById<ImageButton>(R.id.imageButton3)
        val acr39uNdName = findViewById<TextView>(R.id.textView1)
        val acr39uNfName = findViewById<TextView>(R.id.textDetail)
        val acr3901uS1Name= findViewById<TextView>(R.id.textView3)
        val closeButton= findViewById<Button>(R.id.buttonInfo)
        // Both USB readers open the same screen and differ only in the device_model key. The title
        // is copied from the label under the button, so it follows the locale set above.
        acr39uNdButton.setOnClickListener() {
            val intent = Intent(this, USBCardReaderActivity::class.java)
            intent.putExtra("device_model", "acr39u_nd")
            intent.putExtra("title", acr39uNdName.text.toString())
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }
        acr39uNfButton.setOnClickListener() {
            val intent = Intent(this, USBCardReaderActivity::class.java)
            intent.putExtra("device_model", "acr39u_nf")
            intent.putExtra("title", acr39uNfName.text.toString())

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }
        acr3901uS1Button.setOnClickListener() {
            // The flag is read from default preferences at click time, so a change made elsewhere
            // takes effect on the next tap without recreating this screen.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("need_permission", false) ) {
               showRationalDialogForPermissions()
            }
            else{
            val intent = Intent(this, BluetoothDeviceScanActivity::class.java)
            intent.putExtra("device_model", "acr3901u_s1")
            intent.putExtra("title", acr3901uS1Name.text.toString())

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)}
        }

        closeButton.setOnClickListener() {
            finish()
        }
        val sharedPreferences = getSharedPreferences("THAIIDPASS", 0)
        var checkBox = sharedPreferences.getBoolean("checkBox", false);
    }

    /**
     * Sends the user to this app's system details page, addressed by a package URI built from
     * packageName. If no activity handles that action, the exception is only printed and nothing
     * opens.
     */
    private fun showRationalDialogForPermissions() {
        AlertDialog.Builder(this)
            .setMessage("You have turned off permissions required for these features. It can be enabled under applications settings")
            .setPositiveButton("GO TO SETTINGS"){_,_ ->
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package",packageName,null)
                    intent.data = uri
                    startActivity(intent)
                }
                catch (e: ActivityNotFoundException){
                    e.printStackTrace()
                }
            }
            .setNegativeButton("Cancel"){dialog,_ ->
                dialog.dismiss()
            }
            .show()
    }

}
