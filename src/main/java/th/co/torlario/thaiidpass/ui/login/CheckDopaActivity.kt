/*
 * Shows an ID card record passed in by the launching Intent, asks for the 12-character laser code
 * in a dialog, then runs a chain of asynchronous calls, each started from the previous one's
 * success callback. The order is api_dopa_token, then api_check_dopa, then api_save_dipchip, which
 * posts the card as a form, then api_save_dipchip_photo, which uploads the displayed photo. The
 * card_* fields, mTokenID_Access and bitmap are the state shared along the chain. The check button
 * is hidden when the chain starts and is shown again on its failure paths. 401 answers and token
 * failures clear stored credentials and return to LoginActivity through restartApp.
 */
package th.co.torlario.thaiidpass.ui.login

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import th.co.torlario.thaiidpass.R

/**
 * Card data lives in mutable fields so each step of the chain reads the values onCreate set, plus
 * the laser code entered in the dialog.
 */
class CheckDopaActivity : AppCompatActivity() {

    /**
     * Card fields are filled in onCreate from Intent extras or from sample values, then read by
     * the display code, api_check_dopa and api_save_dipchip.
     */
    var card_id: String = ""
    var card_th_title: String = ""
    var card_th_firstname: String = ""
    var card_th_middlename: String = ""
    var card_th_lastname: String = ""
    var card_en_title: String = ""
    var card_en_firstname: String = ""
    var card_en_middlename: String = ""
    var card_en_lastname: String = ""
    var card_address: String = ""
    var card_address_moo: String = ""
    var card_address_lane: String = ""
    var card_address_soi: String = ""
    var card_address_road: String = ""
    var card_address_tumbol: String = ""
    var card_address_amphur: String = ""
    var card_address_province: String = ""
    var card_address_zipcode: String = ""
    var card_gender: String = ""
    /**
     * Dates are Buddhist-era yyyyMMdd strings such as 25300101. onCreate displays them as
     * dd-MM-yyyy, and api_save_dipchip converts them to Gregorian before sending.
     */
    var card_birth_date: String = ""
    /**
     * Set only by the fallback branch of onCreate.
     */
    var card_issuer: String = ""
    /**
     * The value 99999999 is matched before any parsing. It is shown with a fixed label and sent as
     * an empty date.
     */
    var card_expire_date: String = ""
    var card_issue_date: String = ""
    /**
     * Pre-fills the laser dialog and is overwritten by the text the user confirms. The Intent
     * branch never sets it, so with real card data the dialog opens blank.
     */
    var card_laser: String = ""
    /**
     * Shown at the top of the screen; it is not sent by any call in this class.
     */
    var card_reference_number: String = ""
    /**
     * Written by api_dopa_token when the status code is 00 and sent by api_check_dopa as
     * P_API_TokenID. It keeps its earlier value when a response carries no token.
     */
    var mTokenID_Access: String = ""

    /**
     * Hides the soft keyboard attached to the window of the given view; flags 0 puts no condition
     * on hiding.
     */
    fun hideKeyboard(view: View) {
        val inputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Sets the locale, fills the card fields, shows the photo and the formatted card text, and
     * wires the two buttons. The network chain starts only from the confirm button of the laser
     * dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The language saved under "language" in the default preferences is applied to the
        // resource configuration before setContentView, so the layout inflates with resources for
        // that locale.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val lang = prefs.getString("language", "")
        val locale = Locale(lang)
        val dm = resources.displayMetrics
        val conf = resources.configuration
        conf.locale = locale
        resources.updateConfiguration(conf, dm)

        setContentView(R.layout.activity_check_dopa)
        // Output format for every displayed date. The year is kept as stored, so 25300101 parsed
        // with yyyyMMdd is shown as 01-01-2530.
        val format = SimpleDateFormat("dd-MM-yyyy")
        // Only the presence of card_id picks the branch. When it is present, each extra read below
        // is asserted with !!, so the caller must send all of them or onCreate throws
        // NullPointerException.
        if (intent.getStringExtra("card_id") != null) {
            card_id = intent.getStringExtra("card_id")!!
            card_th_title = intent.getStringExtra("card_th_title")!!
            card_th_firstname = intent.getStringExtra("card_th_firstname")!!
            card_th_middlename = intent.getStringExtra("card_th_middlename")!!
            card_th_lastname = intent.getStringExtra("card_th_lastname")!!
            card_en_title = intent.getStringExtra("card_en_title")!!
            card_en_firstname = intent.getStringExtra("card_en_firstname")!!
            card_en_middlename = intent.getStringExtra("card_en_middlename")!!
            card_en_lastname = intent.getStringExtra("card_en_lastname")!!
            card_address = intent.getStringExtra("card_address")!!
            card_address_moo = intent.getStringExtra("card_address_moo")!!
            card_address_lane = intent.getStringExtra("card_address_lane")!!
            card_address_soi = intent.getStringExtra("card_address_soi")!!
            card_address_road = intent.getStringExtra("card_address_road")!!
            card_address_tumbol = intent.getStringExtra("card_address_tumbol")!!
            card_address_amphur = intent.getStringExtra("card_address_amphur")!!
            card_address_province = intent.getStringExtra("card_address_province")!!
            card_gender = intent.getStringExtra("card_gender")!!
            card_birth_date = intent.getStringExtra("card_birth_date")!!
            card_issue_date = intent.getStringExtra("card_issue_date")!!
            card_expire_date = intent.getStringExtra("card_expire_date")!!
            card_reference_number = intent.getStringExtra("card_reference_number")!!
        } else {
            // Sample card data used when no card was passed in
            card_id = "1234567890123"
            card_th_title = ""
            card_th_firstname = "สมมติ"
            card_th_lastname = "ตัวอย่าง"
            card_en_title = ""
            card_en_firstname = "SAMPLE"
            card_en_lastname = "PERSON"
            card_address = "99/9"
            card_address_moo = ""
            card_address_lane = ""
            card_address_soi = ""
            card_address_road = "ถนนตัวอย่าง"
            card_address_tumbol = "แขวงตัวอย่าง"
            card_address_amphur = "เขตตัวอย่าง"
            card_address_province = "กรุงเทพมหานคร"
            card_gender = "1"
            // Sample dates use the same Buddhist-era yyyyMMdd form as real card data, so display
            // and conversion treat them alike.
            card_birth_date = "25300101"
            card_issue_date = "25300101"
            card_expire_date = "25300101"
            // card_issuer and card_laser are assigned only here, so with sample data the laser
            // dialog opens pre-filled with a 12-character code.
            card_issuer = "กรุงเทพมหานคร"
            card_laser = "AA0000000000"
            card_reference_number = "00000000000/00000000"
        }

        // The photo passed as the BitmapImage extra is shown when present. Reading it with !!
        // throws when the extra is absent, and the catch then builds bitmap from the drawable the
        // layout already holds.
        try {
            bitmap = intent.getParcelableExtra<Bitmap>("BitmapImage")!!
            if (bitmap != null) {
                findViewById<ImageView>(R.id.imageView).setImageBitmap(bitmap)
            } else {
                val imageView: ImageView = findViewById(R.id.imageView)
                imageView.invalidate()
                val drawable = imageView.drawable
                bitmap = drawable.toBitmap()
            }
        } catch (e: Exception) {
            val imageView: ImageView = findViewById(R.id.imageView)
            imageView.invalidate()
            val drawable = imageView.drawable
            bitmap = drawable.toBitmap()
        }

        // Each text field gets a fixed label followed by the card value. Names join title, first,
        // middle and last with single spaces, so empty parts leave doubled spaces.
        findViewById<TextView>(R.id.card_reference_number).setText(card_reference_number)
        findViewById<EditText>(R.id.card_id).setText("เลขบัตรประชาชน " + card_id)
        findViewById<EditText>(R.id.card_th).setText(
                "ชื่อไทย " + card_th_title + " " + card_th_firstname + " " + card_th_middlename + " " + card_th_lastname
        )
        findViewById<EditText>(R.id.card_en).setText(
                "ชื่ออังกฤษ " + card_en_title + " " + card_en_firstname + " " + card_en_middlename + " " + card_en_lastname
        )
        // Builds the address from the non-empty parts, each prefixed by a space. For example,
        // house number 99/9 with only road R and province P set gives "99/9 R P". A blank house
        // number with a moo set gives a leading space.
        var address = ""
        if (card_address != "") {
            address += card_address
        }
        if (card_address_moo != "") {
            address += " " + card_address_moo
        }
        if (card_address_lane != "") {
            address += " " + card_address_lane
        }
        if (card_address_soi != "") {
            address += " " + card_address_soi
        }
        if (card_address_road != "") {
            address += " " + card_address_road
        }
        if (card_address_tumbol != "") {
            address += " " + card_address_tumbol
        }
        if (card_address_amphur != "") {
            address += " " + card_address_amphur
        }
        if (card_address_province != "") {
            address += " " + card_address_province
        }
        findViewById<EditText>(R.id.card_address).setText("ทีี่อยู่ : " + address)
        // Each date line is written only for a non-empty value; otherwise the layout's own text
        // stays.
        if (card_birth_date != "") {
            val sdf = SimpleDateFormat("yyyyMMdd")
            val date = sdf.parse(card_birth_date)

            findViewById<EditText>(R.id.card_birth_date).setText("เกิดวันที่ : " + format.format(date))
        }
        if (card_issue_date != "") {
            val sdf = SimpleDateFormat("yyyyMMdd")
            val date = sdf.parse(card_issue_date)

            findViewById<EditText>(R.id.card_issue_date).setText("วันออกบัตร : " + format.format(date))
        }
        if (card_expire_date != "") {
            // The 99999999 value is checked before parsing, so it never reaches SimpleDateFormat.
            if (card_expire_date == "99999999") {
                findViewById<EditText>(R.id.card_expire_date).setText("วันบัตรหมดอายุ : ตลอดชีพ")
            } else {
                val sdf = SimpleDateFormat("yyyyMMdd")
                val date = sdf.parse(card_expire_date)

                findViewById<EditText>(R.id.card_expire_date).setText("วันบัตรหมดอายุ : " + format.format(date))
            }
        }

        // Gender is read from the Intent but its field is hidden, so card_gender is never
        // displayed.
        findViewById<EditText>(R.id.card_gender).visibility = View.GONE

        val buttonCheckDopa = findViewById<Button>(R.id.buttonCheckDopa)
        val loading = findViewById<ProgressBar>(R.id.loading)

        // The back button goes through onBackPressed, so it behaves the same as the system back
        // key.
        findViewById<Button>(R.id.buttonBack).setOnClickListener {
            onBackPressed()
        }
        // Hiding the button on tap prevents a second chain from starting while one is pending. The
        // cancel button, a rejected laser code and the chain's failure callbacks make it visible
        // again.
        buttonCheckDopa.setOnClickListener {
            buttonCheckDopa.visibility = View.GONE

            val dialogView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_laser, null)
            val builder =
                AlertDialog.Builder(this)
            builder.setView(dialogView)

            val editTextLaser = dialogView.findViewById<EditText>(R.id.editTextLaser)
            // The dialog's field starts with the current card_laser, so a previously confirmed
            // code is offered again after a failed check.
            editTextLaser.setText(card_laser)

            // Confirm stores the text in card_laser and checks only its length before any network
            // call. Empty text shows one toast, and any other length than 12 shows another (AA000,
            // with 5 characters, is rejected). Only 12 characters, such as AA0000000000, reach
            // api_dopa_token; letter case is fixed later by api_check_dopa.
            builder
                    .setPositiveButton(R.string.confirm) { dialog, id ->
                        card_laser = editTextLaser.text.toString()
                        if (card_laser.length == 0) {
                            loading.visibility = View.GONE
                            Toast.makeText(this, "โปรดกรอกรหัสหลังบัตร", Toast.LENGTH_SHORT)
                                    .show()
                            buttonCheckDopa.visibility = View.VISIBLE
                            buttonCheckDopa.alpha = 1f
                        } else if (card_laser.length != 12) {
                            Toast.makeText(this, "โปรดกรอกรหัสหลังบัตรให้ถูกต้อง", Toast.LENGTH_SHORT)
                                    .show()
                            buttonCheckDopa.visibility = View.VISIBLE
                            buttonCheckDopa.alpha = 1f
                        } else {
                            api_dopa_token()
                        }
                    }
                    .setNegativeButton(R.string.cancel
                    ) { dialog, id ->
                        buttonCheckDopa.visibility = View.VISIBLE
                        buttonCheckDopa.alpha = 1f
                    }
            // Colours and the bold font are applied in the show listener because an AlertDialog
            // builds its buttons only when it is shown. The same styling block is repeated for
            // each dialog in this class.
            val dialog = builder.create()
            dialog.setOnShowListener { dialogInterface ->
                val font = ResourcesCompat.getFont(this,R.font.sukhumvitset_bold)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(this.getColor(R.color.button_text_color_cancel))
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(this.getColor(R.color.black))
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font)
            }
            dialog.setCancelable(true)
            dialog.show()

        }
    }


    /**
     * Photo shown in imageView; set in onCreate and rebuilt from the image view before each
     * upload.
     */
    var bitmap: Bitmap? = null

    /**
     * Uploads the displayed photo as JSON through the UploadImage service from
     * ServiceBuilderDipChip. In the shown code it is called only after api_save_dipchip's form was
     * accepted.
     */
    private fun api_save_dipchip_photo() {
        try {
            val sharedPref = this.getSharedPreferences(
                    "THAIIDPASS", Context.MODE_PRIVATE
            )
            // Credentials are read from the THAIIDPASS preferences, the same file the 401 branch
            // below clears.
            var userRefNo: String = "${sharedPref.getString("userRefNo", "")}"
            var accessToken: String = "${sharedPref.getString("access_token", "")}"
            // The bitmap is rebuilt from the image view's current drawable, so the upload sends
            // whichever photo onCreate placed there: the passed one or the layout's own image.
            val imageView: ImageView = findViewById(R.id.imageView)
            imageView.invalidate()
            val drawable = imageView.drawable
            bitmap = drawable.toBitmap()

            // encodeImage compresses to JPEG at quality 100 and Base64-encodes with the DEFAULT
            // flag, which breaks lines every 76 characters. The replace removes those breaks so
            // fileImage is one continuous string.
            val fileImage = encodeImage(bitmap!!) as String
            var fileImageFixed = fileImage.replace("\n", "")

            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            var company_code = prefs.getString("company_code", "")
            // company_code!! asserts the stored preference is non-null. The service is built with
            // both the access token and that code.
            val service = ServiceBuilderDipChip.buildService(UploadImage::class.java, accessToken, company_code!!)
            val jsonObject = JsonObject()
            jsonObject.addProperty("citizenID", card_id)
            jsonObject.addProperty("userRefno", userRefNo)
            // The file name is the card number plus .JPG, for example 1234567890123.JPG for the
            // sample card.
            jsonObject.addProperty("fileName", card_id + ".JPG")
            jsonObject.addProperty("fileExt", "JPG")
            jsonObject.addProperty(
                    "fileDescription",
                    "citizen profile mobile app" + " - " + "android version code:" + "34"
            )
            jsonObject.addProperty("fileImage", fileImageFixed)
            // Retrofit delivers these callbacks on the main thread, so they update views directly.
            // Both callbacks hide the progress bar and show the check button again.
            service.call(jsonObject).enqueue(object : Callback<SaveDipChipResponse> {
                override fun onFailure(call: Call<SaveDipChipResponse>, t: Throwable) {
                    findViewById<ProgressBar>(R.id.loading).setVisibility(View.GONE)
                    val buttonCheckDopa = findViewById<Button>(R.id.buttonCheckDopa)
                    buttonCheckDopa.visibility = View.VISIBLE
                    buttonCheckDopa.alpha = 1f
                    Toast.makeText(this@CheckDopaActivity, "Upload Image Failed", Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(
                        call: Call<SaveDipChipResponse>,
                        response: Response<SaveDipChipResponse>
                ) {
                    findViewById<ProgressBar>(R.id.loading).setVisibility(View.GONE)
                    val buttonCheckDopa = findViewById<Button>(R.id.buttonCheckDopa)
                    buttonCheckDopa.visibility = View.VISIBLE
                    // Retrofit's body() is null for non-2xx statuses, so both descriptions are
                    // null in the 401 and error branches; only a 200 can carry server text.
                    val Result_EN = response.body()?.resultDesc_EN
                    val Result_TH = response.body()?.resultDesc_TH
                    // A 401 removes access_token, refresh_token and userRefNo before the dialog
                    // appears. Its OK button then calls restartApp, which also removes rememberme.
                    if (response.code() == 401) {
                        val sharedPref =
                                this@CheckDopaActivity.getSharedPreferences(
                                        "THAIIDPASS",
                                        Context.MODE_PRIVATE
                                )
                        // commit() writes synchronously, so the keys are already gone when the
                        // dialog appears.
                        with(sharedPref.edit()) {
                            remove("access_token")
                            remove("refresh_token")
                            remove("userRefNo")
                            commit()
                        }
                        val dialogView =
                                this@CheckDopaActivity.layoutInflater.inflate(R.layout.alert_dialog_error, null)
                        val builder =
                            AlertDialog.Builder(this@CheckDopaActivity)
                        builder.setView(dialogView)
                        dialogView.findViewById<TextView>(R.id.title).setText(Result_TH)
                        dialogView.findViewById<TextView>(R.id.detail).setText(Result_EN)

                        builder
                                .setPositiveButton(android.R.string.ok
                                ) { dialog, id ->
                                    restartApp()
                                }
                        val dialog = builder.create()
                        dialog.setOnShowListener { dialogInterface ->
                            val font = ResourcesCompat.getFont(this@CheckDopaActivity,R.font.sukhumvitset_bold)
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .setTextColor(getColor(R.color.button_text_color_cancel))
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font)
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(getColor(R.color.black))
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font)
                        }
                        dialog.setCancelable(true)
                        dialog.show()
                        // Returning here keeps the status checks below from handling the 401 a
                        // second time.
                        return
                    }

                    // A 200 shows the success dialog, whose OK leaves the screen through
                    // onBackPressed. Every other status except 401, including other 2xx codes,
                    // shows the error layout with no button, which is closed only by cancelling.
                    if (response.code() == 200) {
                        val dialogView =
                                this@CheckDopaActivity.layoutInflater.inflate(R.layout.alert_dialog_ok, null)
                        val builder =
                            AlertDialog.Builder(this@CheckDopaActivity)
                        builder.setView(dialogView)
                        builder
                                .setPositiveButton(R.string.ok
                                ) { dialog, id ->
                                    onBackPressed()
                                }
                        val dialog = builder.create()

                        // The checks compare only against the empty string, so only empty-string
                        // descriptions keep the layout's own title and detail.
                        if (Result_EN != "" && Result_TH != "") {
                            dialogView.findViewById<TextView>(R.id.title).setText(Result_TH)
                            dialogView.findViewById<TextView>(R.id.detail).setText(Result_EN)
                        }

                        dialog.setOnShowListener { dialogInterface ->
                            val font = ResourcesCompat.getFont(this@CheckDopaActivity,R.font.sukhumvitset_bold)
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .setTextColor(getColor(R.color.button_text_color_cancel))
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font)
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(getColor(R.color.black))
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font)
                        }
                        dialog.setCancelable(true)
                        dialog.show()

                    } else {
                        val dialogView =
                                this@CheckDopaActivity.layoutInflater.inflate(R.layout.alert_dialog_error, null)
                        // Falls back to the HTTP reason phrase and appends the card number. For
                        // example, an HTTP/1.1 500 with no body shows "Internal Server Error :
                        // 1234567890123".
                        dialogView.findViewById<TextView>(R.id.title).setText((Result_TH ?: response.message()) + " : " + card_id)
                        dialogView.findViewById<TextView>(R.id.detail).setText((Result_EN ?: response.message()) + " : " + card_id)
                        val builder =
                            AlertDialog.Builder(this@CheckDopaActivity)
                        builder.setView(dialogView)

                        val dialog = builder.create()
                        dialog.setOnShowListener { dialogInterface ->
                            val font = ResourcesCompat.getFont(this@CheckDopaActivity,R.font.sukhumvitset_bold)
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .setTextColor(getColor(R.color.button_text_color_cancel))
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font)
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(getColor(R.color.black))
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font)
                        }
                        dialog.setCancelable(true)
                        dialog.show()
                    }
                }
            })
        } catch (ex: Exception) {
            // Covers only the work up to enqueue; exceptions thrown later inside the callbacks are
            // not caught here.
            Toast.makeText(applicationContext, "${ex.message}", Toast.LENGTH_SHORT)
                    .show()
            val buttonCheckDopa = findViewById<Button>(R.id.buttonCheckDopa)
            buttonCheckDopa.visibility = View.VISIBLE
            buttonCheckDopa.alpha = 1f
        }
    }

    /**
     * First step of the chain: requests a token from the TokenGetNewDopa service. On status code
     * 00 it stores the token and calls api_check_dopa; any other code shows a dialog whose OK
     * calls restartApp.
     */
    private fun api_dopa_token() {
        try {
            // The progress bar shown here stays on through the later steps until one of them ends
            // or fails.
            findViewById<ProgressBar>(R.id.loading).setVisibility(View.VISIBLE)
            val service = ServiceBuilderDopa.buildService(TokenGetNewDopa::class.java)

            val jsonObject = JsonObject()
            jsonObject.addProperty("P_API_User", "YOUR_DOPA_API_USER")
            jsonObject.addProperty("P_API_Password", "YOUR_DOPA_API_PASSWORD")
            jsonObject.addProperty("P_API_System", "DOPA")
            jsonObject.addProperty("P_API_AD", "N")

            service.call(jsonObject).enqueue(object : Callback<ServiceBuilderTokenDopaResponse> {
                // A transport failure is reported as an expired token, and its OK button sends the
                // user to LoginActivity through restartApp with credentials removed.
                override fun onFailure(call: Call<ServiceBuilderTokenDopaResponse>, t: Throwable) {
                    findViewById<ProgressBar>(R.id.loading).setVisibility(View.GONE)
                    val buttonCheckDopa = findViewById<Button>(R.id.buttonCheckDopa)
                    buttonCheckDopa.visibility = View.VISIBLE
                    buttonCheckDopa.alpha = 1f

                    Log.e("DOPA", "DOPA Token Failed")
                    val dialogView =
                            this@CheckDopaActivity.layoutInflater.inflate(R.layout.alert_dialog, null)
                    val builder =
                        AlertDialog.Builder(this@CheckDopaActivity)
                    builder.setTitle("Token has been expired")
                    builder.setMessage("Please login again.")
                    builder.setView(dialogView)
                    builder
                            .setPositiveButton(android.R.string.ok
                            ) { dialog, id ->
                                restartApp()
                            }
                    val dialog = builder.create()
                    dialog.setOnShowListener {
                        val font = ResourcesCompat.getFont(this@CheckDopaActivity,R.font.sukhumvitset_bold)
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(getColor(R.color.button_text_color_cancel))
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font)
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(getColor(R.color.black))
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font)
                    }
                    dialog.setCancelable(true)
                    dialog.show()
                }

                override fun onResponse(
                        call: Call<ServiceBuilderTokenDopaResponse>,
                        response: Response<ServiceBuilderTokenDopaResponse>
                ) {
                    // All four values come from the first entry of Data. A null body or null Data
                    // leaves them null, and a null Code_Status takes the failure branch.
                    val errorDescription = response.body()?.Data?.get(0)?.Code_Status
                    val errorCodeDescription = response.body()?.Data?.get(0)?.Code_DesTH
                    val tokenID_Access = response.body()?.Data?.get(0)?.TokenID_Access
                    val token_Refresh = response.body()?.Data?.get(0)?.Token_Refresh
                    if (errorDescription == "00") {
                        // Without a token in the response, api_check_dopa sends the earlier
                        // mTokenID_Access.
                        if (tokenID_Access != null) {
                            mTokenID_Access = tokenID_Access
                        }
                        api_check_dopa()
                    } else {
                        val dialogView =
                                this@CheckDopaActivity.layoutInflater.inflate(R.layout.alert_dialog, null)
                        val builder =
                            AlertDialog.Builder(this@CheckDopaActivity)
                        builder.setTitle("Login Failed")
                        // Code_DesTH from the same entry becomes the dialog message.
                        builder.setMessage(errorCodeDescription)
                        builder.setView(dialogView)
                        builder
                                .setPositiveButton(android.R.string.ok
                                ) { dialog, id ->
                                    restartApp()
                                }

                        val dialog = builder.create()

                        dialog.setOnShowListener {
                            val font = ResourcesCompat.getFont(this@CheckDopaActivity,R.font.sukhumvitset_bold)
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .setTextColor(getColor(R.color.button_text_color_cancel))
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font)
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(getColor(R.color.black))
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font)
                        }
                        dialog.setCancelable(true)
                        dialog.show()
                    }
                    // Only a failed token brings the button back here; a started card check
                    // keeps it hidden until that check or the save after it ends.
                    if (errorDescription != "00") {
                        findViewById<ProgressBar>(R.id.loading).setVisibility(View.GONE)
                        val buttonCheckDopa = findViewById<Button>(R.id.buttonCheckDopa)
                        buttonCheckDopa.visibility = View.VISIBLE
                        buttonCheckDopa.alpha = 1f
                    }

                }
            })
        } catch (ex: Exception) {
            Toast.makeText(applicationContext, "${ex.message}", Toast.LENGTH_SHORT)
                    .show()
            val buttonCheckDopa = findViewById<Button>(R.id.buttonCheckDopa)
            buttonCheckDopa.visibility = View.VISIBLE
            buttonCheckDopa.alpha = 1f
        }
    }

    /**
     * Second step: sends the token, card number, card_th first and last names, birth date and
     * laser code. A Check_Pass of Y continues to api_save_dipchip; any other value shows the
     * returned descriptions and restores the button.
     */
    fun api_check_dopa() {
        findViewById<ProgressBar>(R.id.loading).setVisibility(View.VISIBLE)
        try {
            val service = ServiceBuilderDopa.buildService(CheckDopa::class.java)
            val jsonObject = JsonObject()
            jsonObject.addProperty("P_API_TokenID", mTokenID_Access)
            jsonObject.addProperty("P_API_System", "DOPA")
            jsonObject.addProperty("P_ID", card_id)
            jsonObject.addProperty("P_FirstName", card_th_firstname)
            jsonObject.addProperty("P_LastName", card_th_lastname)
            // The birth date is sent unconverted, for example 25300101, unlike api_save_dipchip,
            // which subtracts 5430000 first.
            jsonObject.addProperty("P_Birth25YYMMDD", card_birth_date)
            // Uppercasing with Locale.ROOT avoids locale-specific case rules, so a typed
            // aa0000000000 is sent as AA0000000000.
            var laser: String = card_laser.uppercase(Locale.ROOT)
            jsonObject.addProperty("P_Laser", laser)
            service.call(jsonObject).enqueue(object : Callback<CheckDopaResponse> {
                // On a transport failure the dialog shows the action_check_dopa and dopa_failed
                // strings, and its OK only closes it.
                override fun onFailure(call: Call<CheckDopaResponse>, t: Throwable) {
                    findViewById<ProgressBar>(R.id.loading).setVisibility(View.GONE)
                    findViewById<Button>(R.id.buttonCheckDopa).visibility = View.VISIBLE
                    val dialogView =
                            this@CheckDopaActivity.layoutInflater.inflate(R.layout.alert_dialog_error, null)
                    val builder =
                        AlertDialog.Builder(this@CheckDopaActivity)
                    builder.setView(dialogView)
                    dialogView.findViewById<TextView>(R.id.title).setText(R.string.action_check_dopa)
                    dialogView.findViewById<TextView>(R.id.detail).setText(R.string.dopa_failed)
                    builder
                            .setPositiveButton(R.string.ok
                            ) { dialog, id ->
                            }
                    val dialog = builder.create()
                    dialog.setOnShowListener {
                        val font = ResourcesCompat.getFont(this@CheckDopaActivity,R.font.sukhumvitset_bold)
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(getColor(R.color.button_text_color_cancel))
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font)
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(getColor(R.color.black))
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font)
                    }
                    dialog.setCancelable(true)
                    dialog.show()
                }

                override fun onResponse(
                        call: Call<CheckDopaResponse>,
                        response: Response<CheckDopaResponse>
                ) {
                    // A null body or null CheckCardByLaser leaves Check_Pass null, which takes the
                    // not-passed branch.
                    val Check_Pass = response.body()?.CheckCardByLaser?.Check_Pass
                    val Code = response.body()?.CheckCardByLaser?.Code
                    val DescriptionTH =
                        response.body()?.CheckCardByLaser?.DescriptionTH
                    val DescriptionEN =
                        response.body()?.CheckCardByLaser?.DescriptionEN

                    if (Check_Pass == "Y") {
                        // The progress bar stays visible because api_save_dipchip shows it again
                        // and hides it when its own call ends.
                        api_save_dipchip();
                    } else {
                        findViewById<ProgressBar>(R.id.loading).setVisibility(View.GONE)
                        val buttonCheckDopa = findViewById<Button>(R.id.buttonCheckDopa)
                        buttonCheckDopa.visibility = View.VISIBLE
                        buttonCheckDopa.alpha = 1f

                        val dialogView =
                                this@CheckDopaActivity.layoutInflater.inflate(R.layout.alert_dialog_error, null)
                        val builder =
                            AlertDialog.Builder(this@CheckDopaActivity)
                        builder.setView(dialogView)
                        // The error layout's scroll area is hidden. DescriptionEN becomes the
                        // title and DescriptionTH the detail, the reverse of the order
                        // api_save_dipchip_photo uses.
                        dialogView.findViewById<ScrollView>(R.id.scroll).setVisibility(View.GONE)
                        dialogView.findViewById<TextView>(R.id.title).setText(DescriptionEN)
                        dialogView.findViewById<TextView>(R.id.detail).setText(DescriptionTH)
                        if (DescriptionEN == "Card and DOPA not match") {
                            builder
                                    .setPositiveButton(R.string.ok
                                    ) { dialog, id ->
                                    }
                        } else {
                            builder
                                    .setPositiveButton(R.string.ok
                                    ) { dialog, id ->
                                    }
                        }
                        val dialog = builder.create()
                        dialog.setOnShowListener {
                            val font = ResourcesCompat.getFont(this@CheckDopaActivity,R.font.sukhumvitset_bold)
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .setTextColor(getColor(R.color.button_text_color_cancel))
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font)
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(getColor(R.color.black))
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font)
                        }
                        dialog.setCancelable(true)
                        dialog.show()
                    }
                }
            })
        } catch (ex: Exception) {
            // The try only guards building and enqueueing; the callbacks end the progress shown
            // while the check is pending.
            findViewById<ProgressBar>(R.id.loading).setVisibility(View.GONE)
            findViewById<Button>(R.id.buttonCheckDopa).visibility = View.VISIBLE
        }
    }

    /**
     * Removes access_token, userRefNo and rememberme, then finishes this activity and starts
     * LoginActivity. finishAffinity then finishes the activities below it in this task that share
     * its affinity.
     */
    private fun restartApp() {
        val sharedPref =
                this@CheckDopaActivity.getSharedPreferences(
                        "THAIIDPASS",
                        Context.MODE_PRIVATE
                )
        // refresh_token is not removed here; the 401 paths remove it before they call this method.
        // commit() is synchronous, so the keys are gone before LoginActivity starts.
        with(sharedPref.edit()) {
            remove("access_token")
            remove("userRefNo")
            remove("rememberme")
            commit()
        }

        finish()
        val i = Intent(this, LoginActivity::class.java)
        // FLAG_ACTIVITY_NO_ANIMATION skips the transition when the login screen opens.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(i)
        finishAffinity()
    }

    /**
     * Compresses to JPEG at quality 100 and encodes with the DEFAULT Base64 flag, so the result
     * contains line breaks. encodeImage does the same steps and is the one the upload calls.
     */
    private fun bitmapToBase64(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Declared with a nullable return type; api_save_dipchip_photo casts the result to String and
     * strips its line breaks.
     */
    private fun encodeImage(bm: Bitmap): String? {
        val baos = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val b = baos.toByteArray()
        return Base64.encodeToString(b, Base64.DEFAULT)
    }

    /**
     * Keeps the aspect ratio: a 400x300 source resized to width 200 has a ratio of 1.333 and a
     * height of round(200 / 1.333) = 150. filter false means no bilinear filtering.
     */
    private fun resizeByWidth(source: Bitmap, width: Int): Bitmap {
        val ratio = source.width.toFloat() / source.height.toFloat()
        val height = Math.round(width / ratio)

        val result = Bitmap.createScaledBitmap(source, width, height, false)
        return result
    }

    /**
     * Posts the card record as a form with OkHttp off the main thread. Dates are converted to
     * Gregorian and today's date is stamped as both the dip-chip and DOPA verification date.
     */
    private fun api_save_dipchip() {

        // Any exception up to enqueueing, such as NumberFormatException from a non-numeric date in
        // toInt, is caught at the end, where its message is toasted and the button shown again.
        try {
            val loading = findViewById<ProgressBar>(R.id.loading)
            loading.setVisibility(View.VISIBLE)

            val sharedPref = this.getSharedPreferences(
                    "THAIIDPASS", Context.MODE_PRIVATE
            )
            var accessToken: String = "${sharedPref.getString("access_token", "")}"
            var userRefNo: String = "${sharedPref.getString("userRefNo", "")}"

            // Each request from this client passes through AuthInterceptor, built with the stored
            // access token.
            val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor(accessToken))
                .build()

            // Today's date, formatted yyyyMMdd with the device locale, is sent as both
            // verification dates.
            val calendar: Calendar = Calendar.getInstance()
            val today: Date = calendar.getTime()
            val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            val todayDate = dateFormat.format(today)

            // Card dates are Buddhist era (yyyyMMdd); subtracting 543 years gives the Gregorian date
            var birthDateSubtractBuddhist: String
            if (card_birth_date != "") {
                // Subtracting 5430000 lowers only the year digits of yyyyMMdd by 543, so 25300101
                // becomes 19870101 with month and day unchanged. Eight digits fit in an Int.
                birthDateSubtractBuddhist = (card_birth_date.toInt() - 5430000).toString()
            } else {
                birthDateSubtractBuddhist = ""
            }
            var issueDateSubtractBuddhist: String
            if (card_issue_date != "") {
                issueDateSubtractBuddhist = (card_issue_date.toInt() - 5430000).toString()
            } else {
                issueDateSubtractBuddhist = ""
            }
            var expireDateSubtractBuddhist: String
            if (card_expire_date != "") {
                // 99999999 is sent as empty instead of being shifted to 94569999.
                if (card_expire_date == "99999999") {
                    expireDateSubtractBuddhist = ""
                } else {
                    expireDateSubtractBuddhist = (card_expire_date.toInt() - 5430000).toString()
                }
            } else {
                expireDateSubtractBuddhist = ""
            }

            var mRequest: Request
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            var company_code = prefs.getString("company_code", "")
            // An empty company_code or this one code sends the EasyInvest form, which uses
            // capitalised field names and title fields. Every other code goes to the TORLARIO
            // endpoint with lowercase names plus typeDipchip and register_device_id.
            if (company_code == "" || company_code == "2564002") {
                    // Both forms post to /api/dipChip/saveDipChip on different base URLs from
                    // Utils. Chip number and zip code are sent empty in both, and
                    // card_address_zipcode is not used.
                    val formBody: RequestBody = FormBody.Builder()
                        .add("citizen_ID", card_id)
                        .add("userRefNo", userRefNo)
                        .add("titleName_Th", card_th_title)
                        .add("firstName_Th", card_th_firstname)
                        .add("lastName_Th", card_th_lastname)
                        .add("titleName_En", card_en_title)
                        .add("firstName_En", card_en_firstname)
                        .add("lastName_En", card_en_lastname)
                        .add("birth_Date", birthDateSubtractBuddhist)
                        .add("issue_Date", issueDateSubtractBuddhist)
                        .add("expire_Date", expireDateSubtractBuddhist)
                        .add("chip_No", "")
                        .add("verifyDipChip_Date", todayDate)
                        .add("verifyDOPA_Date", todayDate)
                        .add("address", card_address)
                        .add("moo", card_address_moo)
                        .add("lane", card_address_lane)
                        .add("soi", card_address_soi)
                        .add("road", card_address_road)
                        .add("tumbol", card_address_tumbol)
                        .add("amphur", card_address_amphur)
                        .add("province", card_address_province)
                        .add("zipCode", "")
                        .build()

                    Log.w("Dipchip api_save_dipchip formBody", "${formBody}")
                    mRequest = Request.Builder()
                        .url("${Utils.getEasyInvestDipChipEndpointURL()}" + "/api/dipChip/saveDipChip")
                        .post(formBody)
                        .build()
                } else {

                val TORLARIOEndpointURL = Utils.getTORLARIOEndpointURL()
                val sharedPref = this.getSharedPreferences(
                    "THAIIDPASS", Context.MODE_PRIVATE
                )
                // firebase_fid from THAIIDPASS is uppercased with Locale.ROOT and sent as
                // register_device_id.
                val firebase_fid: String = "${sharedPref.getString("firebase_fid", "")}"

                // This form leaves out the title fields and uses lowercase date and citizen keys.
                // Its other values are the same as in the first form.
                val formBody: RequestBody = FormBody.Builder()
                        .add("citizen_id", card_id)
                        .add("userRefno", userRefNo)
                        .add("firstName_th", card_th_firstname)
                        .add("lastName_th", card_th_lastname)
                        .add("firstName_en", card_en_firstname)
                        .add("lastName_en", card_en_lastname)
                        .add("birth_date", birthDateSubtractBuddhist)
                        .add("issue_date", issueDateSubtractBuddhist)
                        .add("expire_date", expireDateSubtractBuddhist)
                        .add("chip_no", "")
                        .add("verify_dipchip_date", todayDate)
                        .add("verify_dopa_date", todayDate)
                        .add("address", card_address)
                        .add("moo", card_address_moo)
                        .add("lane", card_address_lane)
                        .add("soi", card_address_soi)
                        .add("road", card_address_road)
                        .add("tumbol", card_address_tumbol)
                        .add("amphur", card_address_amphur)
                        .add("province", card_address_province)
                        .add("zipCode", "")
                        .add("typeDipchip", "1")
                        .add("register_device_id", "${firebase_fid}".uppercase(Locale.ROOT))
                        .build()

                Log.w("Dipchip api_save_dipchip formBody", "${formBody}")
                mRequest = Request.Builder()
                        .url("${TORLARIOEndpointURL}" + "/api/dipChip/saveDipChip")
                        .post(formBody)
                        .build()
            }

            // The call runs off the main thread, and the block below runs on it once the server
            // answers. The successful branch always returns, so everything after it handles only
            // non-2xx responses.
            okHttpClient.newCall(mRequest).enqueueOnMainThread(this, { ex ->
                loading.visibility = View.GONE
                // The failure lambda restores the button so the user can restart the whole chain
                // from the laser dialog.
                Toast.makeText(applicationContext, "${ex.message}", Toast.LENGTH_SHORT).show()
                findViewById<Button>(R.id.buttonCheckDopa).setVisibility(View.VISIBLE)
            }) { response, _ ->
                if (!response.isSuccessful) {

                } else {
                    // HTTP/2 responses have no reason phrase, so OkHttp reports an empty message
                    // and the status code 200 is checked instead. Either way, the photo upload
                    // follows.
                    if (response.message == "OK" || (response.message == "" && response.code == 200)) {
                        api_save_dipchip_photo();
                    } else {
                        // Any other successful status, for example 201 with the message Created,
                        // ends here with the ok dialog whose button leaves the screen, and no
                        // photo is uploaded.
                        val dialogView =
                                this@CheckDopaActivity.layoutInflater.inflate(R.layout.alert_dialog_ok, null)
                        val builder =
                            AlertDialog.Builder(this@CheckDopaActivity)
                        builder.setView(dialogView)
                        builder
                                .setPositiveButton(android.R.string.ok
                                ) { dialog, id ->
                                    onBackPressed();
                                }

                        val dialog = builder.create()
                        dialog.setOnShowListener {
                            val font = ResourcesCompat.getFont(this@CheckDopaActivity,R.font.sukhumvitset_bold)
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .setTextColor(getColor(R.color.button_text_color_cancel))
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font)
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(getColor(R.color.black))
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font)
                        }
                        dialog.setCancelable(true)
                        dialog.show()

                        loading.visibility = View.GONE
                        val buttonCheckDopa = findViewById<Button>(R.id.buttonCheckDopa)
                        buttonCheckDopa.visibility = View.VISIBLE
                    }
                    return@enqueueOnMainThread                }

                // The same message-or-code test matches a 401 over HTTP/1.1 and HTTP/2. Stored
                // tokens are removed, and the expired-token dialog leads to restartApp.
                if (response.message == "Unauthorized" || (response.message == "" && response.code == 401)) {
                    val sharedPref =
                            this@CheckDopaActivity.getSharedPreferences(
                                    "THAIIDPASS",
                                    Context.MODE_PRIVATE
                            )
                    with(sharedPref.edit()) {
                        remove("access_token")
                        remove("refresh_token")
                        remove("userRefNo")
                        commit()
                    }
                    val dialogView =
                            this@CheckDopaActivity.layoutInflater.inflate(R.layout.alert_dialog_token_expired, null)
                    val builder =
                        AlertDialog.Builder(this@CheckDopaActivity)
                            .setView(dialogView)
                            .setPositiveButton(android.R.string.ok
                            ) { dialog, id ->
                                restartApp();
                            }

                    val dialog = builder.create()
                    dialog.setOnShowListener {
                        val font = ResourcesCompat.getFont(this@CheckDopaActivity,R.font.sukhumvitset_bold)
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(getColor(R.color.button_text_color_cancel))
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font)
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(getColor(R.color.black))
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font)
                    }
                    dialog.setCancelable(true)
                    dialog.show()

                    loading.visibility = View.GONE
                    val buttonCheckDopa = findViewById<Button>(R.id.buttonCheckDopa)
                    buttonCheckDopa.visibility = View.VISIBLE
                    buttonCheckDopa.alpha = 1f

                    return@enqueueOnMainThread
                }

                // Remaining non-2xx responses, for example 500 Internal Server Error, hide the
                // progress bar and restore the button.
                loading.visibility = View.GONE
                val buttonCheckDopa = findViewById<Button>(R.id.buttonCheckDopa)
                buttonCheckDopa.visibility = View.VISIBLE
                buttonCheckDopa.alpha = 1f

                // An HTTP/2 error has an empty message, so no toast appears for it.
                if (!(response.message == "" || response.message == null)) {
                    Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()
                }
            }

        } catch
                (ignored: Exception) {
            // Reports exceptions raised before the call was enqueued and shows the button again.
            Toast.makeText(
                    applicationContext,
                    "${ignored.message}",
                    Toast.LENGTH_SHORT
            )
                    .show()
            findViewById<Button>(R.id.buttonCheckDopa).setVisibility(View.VISIBLE)
        }
    }

    /**
     * This sends company_code in the citizen_id field and the fixed name "LOG ONLY" to the
     * TORLARIO endpoint. execute() blocks, and its IOException is passed to the caller.
     */
    @Throws(IOException::class)
    private fun api_save_dipchip_log_only() {
        // Reads the same THAIIDPASS credentials as the other upload methods; the access token is
        // given to AuthInterceptor.
        val sharedPref = this.getSharedPreferences(
                "THAIIDPASS", Context.MODE_PRIVATE
        )
        var accessToken: String = "${sharedPref.getString("access_token", "")}"
        var userRefNo: String = "${sharedPref.getString("userRefNo", "")}"

        // permitAll lets the blocking execute below do network I/O even on the main thread, where
        // the default policy raises NetworkOnMainThreadException. The policy stays in force for
        // that thread afterwards.
        if (Build.VERSION.SDK_INT > 9) {
            val policy =
                    StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)
        }

        val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor(accessToken))
                .build()

        var mRequest: Request
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        var company_code = prefs.getString("company_code", "")
        val sharedPrefFirebase = this.getSharedPreferences(
            "THAIIDPASS", Context.MODE_PRIVATE
        )
        val firebase_fid: String = "${sharedPrefFirebase.getString("firebase_fid", "")}"

        // Only these five fields are sent; there are no dates, address or verification stamps.
        val formBody: RequestBody = FormBody.Builder()
            .add("citizen_id", company_code.toString())
            .add("userRefno", userRefNo)
            .add("firstName_th", "LOG ONLY")
            .add("typeDipchip", "1")
            .add("register_device_id", "${firebase_fid}".uppercase(Locale.ROOT))
            .build()

        val TORLARIOEndpointURL = Utils.getTORLARIOEndpointURL()
        mRequest = Request.Builder()
                .url("${TORLARIOEndpointURL}" + "/api/dipChip/saveDipChip")
                .post(formBody)
                .build()
        // use closes the response after its body is read into responseData, even if reading
        // throws.
        okHttpClient.newCall(mRequest).execute().use { response ->
            val responseData = response.body?.string()
            val gson = GsonBuilder().create()
        }
    }
}
