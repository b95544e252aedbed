/*
 * Shows the passport details passed in as intent extras and sends them to a server when the user
 * taps save. onCreate copies the extras into the card_* fields and the views, and turns the birth
 * and expiry dates into a yyyyMMdd number for the server and a day-month-year label for the
 * screen. The save tap runs api_save_dipchip, which posts a form to one of two endpoints chosen by
 * the stored company code. Only when that post is accepted does api_save_dipchip_photo upload the
 * picture as JSON through a Retrofit service. A 401 at either stage clears the stored tokens and
 * leads through a dialog to restartApp; other failures bring the save button back so the user can
 * try again.
 */
package th.co.torlario.thaiidpass.ui.login

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap

import com.google.gson.JsonObject

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import retrofit2.Call
import retrofit2.Callback

import th.co.torlario.thaiidpass.R

class NfcResultActivity : AppCompatActivity() {
    /**
     * Holds the photo decoded from the intent. Both upload paths overwrite it with a bitmap drawn
     * from the ImageView before encoding, so whatever the view shows is what gets sent.
     */
    var bitmap: Bitmap? = null

    /**
     * Each field starts empty and is filled in onCreate from the intent, then read by the save
     * methods. Fields this activity never assigns, such as the address parts, stay empty and reach
     * the second endpoint as empty strings.
     */
    var card_passport_number: String = ""
    var card_personal_id: String = ""
    var card_th_title: String = ""
    var card_th_firstname: String = ""
    var card_th_middlename: String = ""
    var card_th_lastname: String = ""
    /**
     * The en_ fields receive the same values as the th_ fields in onCreate, so both name sets in a
     * request carry identical text.
     */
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
    /**
     * card_gender holds a code derived from card_gender_text. The forms below post
     * card_gender_text, not the code.
     */
    var card_gender: String = ""
    var card_gender_text: String = ""
    var card_birth_date: String = ""
    var card_issuer: String = ""
    var card_expire_date: String = ""
    var card_issue_date: String = ""
    var card_laser: String = ""
    var card_reference_number: String = ""
    var mTokenID_Access: String = ""
    var card_nationality: String = ""
    var card_issuer_authority: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // Reads the saved language from the default preferences and forces it into the
            // resources before the layout is inflated, so the layout's strings resolve in that
            // language. setContentView has to stay after updateConfiguration for this to work.
            val langIntent = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "")

            // Set Language
            val myLocale = Locale(langIntent)
            val res = resources
            val dm = res.displayMetrics
            val conf = res.configuration
            conf.locale = myLocale
            res.updateConfiguration(conf, dm)

            setContentView(R.layout.activity_nfc_result)

            val fullNameText: TextView = findViewById(R.id.full_name_val)
            val firstNameText: TextView = findViewById(R.id.first_name_val)
            val lastNameText: TextView = findViewById(R.id.last_name_val)
            val genderText: TextView = findViewById(R.id.gender_val)
            val nationalityText: TextView = findViewById(R.id.nationality_val)
            val idNumberText: TextView = findViewById(R.id.id_number_val)
            val docTypeText: TextView = findViewById(R.id.doc_code_val)
            val docNumberText: TextView = findViewById(R.id.doc_num_val)
            val dobText: TextView = findViewById(R.id.dob_val)
            val expiryDateText: TextView = findViewById(R.id.doe_val)

            val imageView: ImageView = findViewById(R.id.imageView)
            try {
                // The photo arrives as encoded image bytes. A missing extra leaves the view as the
                // layout defines it. Bytes that don't decode make decodeByteArray return null and
                // clear the view. A thrown error only shows a toast and doesn't stop the rest of
                // onCreate.
                val byteArray = intent.getByteArrayExtra("IMAGE")
                if (byteArray != null) {
                    val bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                    imageView.setImageBitmap(bmp)
                    bitmap = bmp
                }
            } catch (ex: Exception) {
                Toast.makeText(this, ex.message.toString(), Toast.LENGTH_SHORT).show()
            }

            // Every extra read here except DOC_TYPE is asserted non-null below. A missing one
            // throws, and the outer catch turns that into a toast, leaving the screen partly
            // filled.
            val title = intent.getStringExtra("TITLE")
            val name = intent.getStringExtra("NAME")
            val surname = intent.getStringExtra("SURNAME")
            val personalNumber = intent.getStringExtra("PERSONAL_NUMBER")
            val gender = intent.getStringExtra("GENDER")
            val card_birth_date_text = intent.getStringExtra("BIRTH_DATE")
            val card_expiry_date_text = intent.getStringExtra("EXPIRY_DATE")
            val serialNumber = intent.getStringExtra("SERIAL_NUMBER")
            val nationality = intent.getStringExtra("NATIONALITY")
            val doc_type = intent.getStringExtra("DOC_TYPE")
            val issuerAuthority = intent.getStringExtra("ISSUER_AUTHORITY")

            // A null title, name or surname would print as the word null here, but the asserts
            // below throw first for any of them.
            fullNameText.text = "$title $name $surname"
            firstNameText.text = name
            lastNameText.text = surname
            genderText.text = gender
            nationalityText.text = nationality
            idNumberText.text = personalNumber
            docTypeText.text = doc_type
            docNumberText.text = serialNumber

            // Each !! throws NullPointerException for a missing extra. The outer handler catches
            // it, which skips the rest of the setup, including the button listeners.
            card_issuer_authority = issuerAuthority!!
            card_passport_number = serialNumber!!
            card_gender_text = gender!!
            card_nationality = nationality!!
            card_personal_id = personalNumber!!
            card_th_title = title!!
            card_th_firstname = name!!
            card_th_lastname = surname!!
            card_en_title = card_th_title
            card_en_firstname = card_th_firstname
            card_en_lastname = card_th_lastname

            // Any gender text other than exactly FEMALE, including a lower-case female, maps to 2.
            card_gender = if (gender == "FEMALE") "1" else "2"

            // date and format conversion
            val birthDateYear: String = card_birth_date_text!!.substring(6, 10)
            // Dates are cut by fixed positions: characters 0-1 are the day, 3-4 the month and 6-9
            // the year (cut just above). Characters 2 and 5 are ignored, whatever they are. Input
            // shorter than ten characters throws StringIndexOutOfBoundsException into the outer
            // catch. For example, text shaped DD/MM/YYYY with month 03 gives card_birth_date
            // YYYY03DD and the label DD MAR YYYY.
            val birthDateMonth: String = card_birth_date_text.substring(3, 5)
            val birthDateDay: String = card_birth_date_text.substring(0, 2)
            var birthDateStrMonth = ""
            // A month outside 01 to 12 matches no branch and leaves the label's month empty. The
            // numeric card_birth_date keeps the two digits as they were.
            when (birthDateMonth) {
                "01" -> birthDateStrMonth = "JAN"
                "02" -> birthDateStrMonth = "FEB"
                "03" -> birthDateStrMonth = "MAR"
                "04" -> birthDateStrMonth = "APR"
                "05" -> birthDateStrMonth = "MAY"
                "06" -> birthDateStrMonth = "JUN"
                "07" -> birthDateStrMonth = "JUL"
                "08" -> birthDateStrMonth = "AUG"
                "09" -> birthDateStrMonth = "SEP"
                "10" -> birthDateStrMonth = "OCT"
                "11" -> birthDateStrMonth = "NOV"
                "12" -> birthDateStrMonth = "DEC"
            }
            // Year, month and day are joined without separators. This is the shape
            // api_save_dipchip parses as an integer before posting.
            card_birth_date = birthDateYear + birthDateMonth + birthDateDay

            // The expiry date is cut the same way. Its numeric form is stored before the
            // month-name lookup, which only feeds the label.
            val expiryDateYear: String = card_expiry_date_text!!.substring(6, 10)
            val expiryDateMonth: String = card_expiry_date_text.substring(3, 5)
            val expiryDateDay: String = card_expiry_date_text.substring(0, 2)
            card_expire_date = expiryDateYear + expiryDateMonth + expiryDateDay
            var expiryDateStrMonth = ""
            when (expiryDateMonth) {
                "01" -> expiryDateStrMonth = "JAN"
                "02" -> expiryDateStrMonth = "FEB"
                "03" -> expiryDateStrMonth = "MAR"
                "04" -> expiryDateStrMonth = "APR"
                "05" -> expiryDateStrMonth = "MAY"
                "06" -> expiryDateStrMonth = "JUN"
                "07" -> expiryDateStrMonth = "JUL"
                "08" -> expiryDateStrMonth = "AUG"
                "09" -> expiryDateStrMonth = "SEP"
                "10" -> expiryDateStrMonth = "OCT"
                "11" -> expiryDateStrMonth = "NOV"
                "12" -> expiryDateStrMonth = "DEC"
            }
            // The labels use the three-letter month names, while the fields keep the numeric
            // forms.
            dobText.text = "$birthDateDay $birthDateStrMonth $birthDateYear"
            expiryDateText.text = "$expiryDateDay $expiryDateStrMonth $expiryDateYear"


            val buttonSave: Button = findViewById(R.id.button_save)
            val buttonBack: Button = findViewById(R.id.button_back)
            // Hiding the button stops a second tap from starting another save while one is in
            // flight. Every outcome below, including refreshToken and onSaveFailed, shows it again
            // at full alpha.
            buttonSave.setOnClickListener {
                buttonSave.visibility = View.GONE
                buttonSave.alpha = 0.5F
                api_save_dipchip()
            }

            // Starts the selection screen without finishing this one, so this result stays on the
            // back stack beneath it.
            buttonBack.setOnClickListener {
                val intent = Intent(this, SelectionMethodActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
            }


        } catch (ex: Exception) {
            val buttonSave: Button = findViewById(R.id.button_save)
            buttonSave.visibility = View.VISIBLE
            buttonSave.alpha = 1F
            Toast.makeText(this, ex.message.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Posts the card fields as a form and, if the answer is accepted, chains into
     * api_save_dipchip_photo. Both branches log the URL and form, hand the call to
     * enqueueOnMainThread with onSaveFailed for call errors, and handle the response the same way.
     * They differ only in endpoint, field names and which fields are sent.
     */
    private fun api_save_dipchip() {
        val prefs = getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE)
        // Missing keys read as empty strings. The token is given to AuthInterceptor, which is
        // added to this client and so sees every request it makes.
        val access_token = prefs.getString("access_token", "").toString()
        val userRefNo = prefs.getString("userRefNo", "").toString()

        val httpClient = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(access_token))
            .build()

        // Today's date as yyyyMMdd in the default locale. Only the second branch sends it, as
        // verifyDipChip_Date.
        val calendar: Calendar = Calendar.getInstance()
        val date: Date = calendar.getTime()
        val format: SimpleDateFormat = SimpleDateFormat(
            "yyyyMMdd",
            // Default language with default locale for Formatting
            Locale.getDefault()
        )
        val str_issue_Date: String = format.format(date)

        var strDateOfBirth: String
        var strDateOfExpiry: String
        // Integer.parseInt requires the stored date to be all digits and otherwise throws
        // NumberFormatException out of this method. An eight-digit YYYYMMDD value fits in an Int
        // and comes back unchanged. An empty date is sent as empty.
        strDateOfBirth = if (this.card_birth_date != "") {
            Integer.parseInt(this.card_birth_date).toString()
        } else {
            ""
        }
        strDateOfExpiry = if (this.card_expire_date != "") {
            Integer.parseInt(this.card_expire_date).toString()
        } else {
            ""
        }

        // Read from the default preferences, unlike the tokens, which live in the THAIIDPASS file.
        val company_code = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("company_code", "")

        val formBody: FormBody.Builder = FormBody.Builder()
        // An empty company code or the value "2564002" takes the second endpoint with its own
        // field names. Any other code posts to Utils.getTORLARIOEndpointURL() with the image
        // included.
        if (company_code != "" && company_code != "2564002") {
            val urlStringEndpoint = Utils.getTORLARIOEndpointURL()
            // The image is taken from the ImageView's current drawable rather than from the intent
            // bytes. It is JPEG-encoded at full quality and Base64-encoded. Base64.DEFAULT breaks
            // lines every 76 characters, so the newlines are stripped before the value goes into
            // the form.
            val imageView: ImageView = findViewById(R.id.imageView)
            imageView.invalidate()
            val drawable = imageView.drawable
            bitmap = drawable.toBitmap()
            var strBase64 = encodeImage(bitmap as Bitmap) as String
            strBase64 = strBase64.replace("\n", "")

            // Read from the same THAIIDPASS file as the tokens and upper-cased before sending. A
            // missing key yields the empty default.
            val fid = getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE).getString("firebase_fid", "")

            // This branch uses lower-case snake_case keys. card_personal_id goes as citizen_id and
            // card_passport_number separately as passport_number. The issuing authority fills both
            // issue_by and place_of_issue. name_full joins the three en_ fields with single
            // spaces.
            formBody
                .add("citizen_id", this.card_personal_id)
                .add(
                    "name_full",
                    "$card_en_title $card_en_firstname $card_en_lastname"
                )
                .add("titleName_th", this.card_th_title)
                .add("firstName_th", this.card_th_firstname)
                .add("lastName_th", this.card_th_lastname)
                .add("titleName_en", this.card_en_title)
                .add("firstName_en", this.card_en_firstname)
                .add("lastName_en", this.card_en_lastname)
                .add("birth_date", strDateOfBirth)
                .add("issue_date", "")
                .add("expire_date", strDateOfExpiry)
                .add(
                    "userRefno",
                    userRefNo
                )
                .add("nationality", this.card_nationality)
                .add("gender", this.card_gender_text)
                .add("place_of_birth", "")
                .add("issue_by", this.card_issuer_authority)
                .add("place_of_issue", this.card_issuer_authority)
                .add("passport_number", this.card_passport_number)
                .add("typeDipchip", 2.toString()) // 2 -> Passport
                .add("images", strBase64)
                .add("register_device_id", fid.toString().uppercase())

            // Both branches append the same path to their own base URL.
            val strUrl: String = "$urlStringEndpoint/api/dipChip/saveDipChip"
            Log.w("Passport api_save_dipchip urlString", strUrl)
            Log.w("Passport api_save_dipchip formBody", formBody.toString())
            // FormBody makes this a form-urlencoded POST. Each added pair is percent-encoded by
            // OkHttp, including the long Base64 image.
            val request = Request.Builder()
                .url(strUrl)
                .post(formBody.build())
                .build()

            // The call runs off the main thread; the block below runs on it once the server answers,
            // and a failed call brings the save button back through onSaveFailed.
            httpClient.newCall(request).enqueueOnMainThread(this, ::onSaveFailed) { response, _ ->
                val progressBar = findViewById<ProgressBar>(R.id.loading)
                Log.w("Passport api_save_dipchip response", response.toString())
                Log.w("Passport api_save_dipchip code", response.code.toString())
                Log.w("Passport api_save_dipchip isSuccessful", response.isSuccessful.toString())
                Log.w("Passport api_save_dipchip message", response.message.toString())
                // For non-2xx answers, a 401 status or an Unauthorized reason goes to
                // refreshToken, which shows the expired-session dialog. Any other failure restores
                // the button and toasts a non-empty reason. A 400 then toasts the reason a second
                // time and stays on this screen. Other codes, for example 500, go back to the
                // selection screen.
                if (!response.isSuccessful) {
                    if (response.message.toString() == "Unauthorized" || response.code.toString() == "401") {
                        // refresh token logout user
                        this.refreshToken()
                    } else {
                        progressBar.visibility = View.GONE
                        val buttonSave: Button = findViewById(R.id.button_save)
                        buttonSave.visibility = View.VISIBLE
                        buttonSave.alpha = 1F

                        if (response.message != "" && response.message != null) {
                            Toast.makeText(
                                this,
                                response.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        if (response.code == 400) {
                            Toast.makeText(
                                this,
                                response.message.toString(),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        } else {
                            goBack()
                        }
                    }
                } else {
                    // A 2xx counts as accepted when the reason is OK, or when it is empty with
                    // code 200, which is how OkHttp reports HTTP/2 answers that carry no reason
                    // phrase. Only then is the photo uploaded. Any other 2xx, such as 201 Created,
                    // restores the button and shows the OK dialog, whose button goes back, so no
                    // photo is sent.
                    if (response.message.toString() == "OK" || (response.message.toString() == "" && response.code.toString() == "200")) {
                        this.api_save_dipchip_photo()
                    } else {
                        progressBar.visibility = View.GONE
                        val buttonSave: Button = findViewById(R.id.button_save)
                        buttonSave.visibility = View.VISIBLE
                        buttonSave.alpha = 1F

                        // AlertDialog creates its buttons only when it is shown, so the font and
                        // colours are applied in the show listener rather than right after create.
                        val mDialogView = this.layoutInflater.inflate(R.layout.alert_dialog_ok, null)
                        val mBuilder = AlertDialog.Builder(this)
                        mBuilder.setView(mDialogView)
                        mBuilder.setPositiveButton(android.R.string.ok) { _, _ ->
                            goBack()
                        }

                        val dialog = mBuilder.create()
                        dialog.setOnShowListener {
                            val typeface = ResourcesCompat.getFont(this, R.font.sukhumvitset_bold)

                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                                resources.getColor(R.color.button_text_color_cancel)
                            )
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface)

                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                resources.getColor(R.color.black)
                            )
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface)
                        }

                        dialog.setCancelable(true)
                        dialog.show()
                    }
                } // if (!response.isSuccessful) {
            } // OKHTTP Response
        } else {
            // The second endpoint uses its own capitalised keys and sends card_passport_number
            // under citizen_ID. It includes today's date and the address fields but no image; the
            // photo goes up only afterwards, through api_save_dipchip_photo.
            val urlStringEndpoint = Utils.getEasyInvestDipChipEndpointURL()

            formBody
                .add(
                    "citizen_ID",
                    this.card_passport_number
                )
                .add("userRefNo", userRefNo)
                .add("titleName_Th", this.card_th_title)
                .add("firstName_Th", this.card_th_firstname)
                .add("lastName_Th", this.card_th_lastname)
                .add("titleName_En", this.card_en_title)
                .add("firstName_En", this.card_en_firstname)
                .add("lastName_En", this.card_en_lastname)
                .add("birth_Date", strDateOfBirth)
                .add("issue_Date", "")
                .add("expire_Date", strDateOfExpiry)
                .add("chip_No", "")
                .add("verifyDipChip_Date", str_issue_Date)
                .add("verifyDOPA_Date", "")
                .add("address", this.card_address)
                .add("moo", this.card_address_moo)
                .add("lane", this.card_address_lane)
                .add("soi", this.card_address_soi)
                .add("road", this.card_address_road)
                .add("tumbol", this.card_address_tumbol)
                .add("amphur", this.card_address_amphur)
                .add("province", this.card_address_province)
                .add("zipCode", "")


            val strUrl: String = "$urlStringEndpoint/api/dipChip/saveDipChip"
            Log.w("Passport api_save_dipchip urlString", strUrl)
            Log.w("Passport api_save_dipchip formBody", formBody.toString())
            val request = Request.Builder()
                .url(strUrl)
                .post(formBody.build())
                .build()

            // The answer is handled as in the first branch. A 401 or Unauthorized goes to
            // refreshToken, other failures restore the button and toast, a 400 stays here, and an
            // accepted answer moves on to the photo upload.
            httpClient.newCall(request).enqueueOnMainThread(this, ::onSaveFailed) { response, _ ->
                val progressBar = findViewById<ProgressBar>(R.id.loading)

                Log.w("Passport api_save_dipchip response", response.toString())
                Log.w("Passport api_save_dipchip code", response.code.toString())
                Log.w("Passport api_save_dipchip isSuccessful", response.isSuccessful.toString())
                Log.w("Passport api_save_dipchip message", response.message.toString())

                if (!response.isSuccessful) {
                    if (response.message.toString() == "Unauthorized" || response.code.toString() == "401") {
                        // refresh token logout user
                        this.refreshToken()
                    } else {
                        progressBar.visibility = View.GONE
                        val buttonSave: Button = findViewById(R.id.button_save)
                        buttonSave.visibility = View.VISIBLE
                        buttonSave.alpha = 1F

                        if (response.message != "" && response.message != null) {
                            Toast.makeText(
                                this,
                                response.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        if (response.code == 400) {
                            Toast.makeText(
                                this,
                                response.message.toString(),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        } else {
                            goBack()
                        }
                    }
                } else {
                    if (response.message.toString() == "OK" || (response.message.toString() == "" && response.code.toString() == "200")) {
                        this.api_save_dipchip_photo()
                    } else {
                        progressBar.visibility = View.GONE
                        val buttonSave: Button = findViewById(R.id.button_save)
                        buttonSave.visibility = View.VISIBLE
                        buttonSave.alpha = 1F

                        val mDialogView = this.layoutInflater.inflate(R.layout.alert_dialog_ok, null)
                        val mBuilder = AlertDialog.Builder(this)
                        mBuilder.setView(mDialogView)
                        mBuilder.setPositiveButton(android.R.string.ok) { _, _ ->
                            goBack()
                        }
                        val dialog = mBuilder.create()
                        dialog.setOnShowListener {
                            val typeface = ResourcesCompat.getFont(this, R.font.sukhumvitset_bold)

                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                                resources.getColor(R.color.button_text_color_cancel)
                            )
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface)

                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                resources.getColor(R.color.black)
                            )
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface)
                        }

                        dialog.setCancelable(true)
                        dialog.show()
                    }
                } // if (!response.isSuccessful) {
            } // OKHTTP Response
        } // if (company_code != "" && company_code != "2564002") {
    } // fun api_save_dipchip() {

    /**
     * Uploads the photo as JSON through the service ServiceBuilderDipChip builds for the stored
     * token and company code, then shows the server's Thai and English result texts in a dialog.
     * Any exception while preparing the call, such as an ImageView with no drawable, goes to
     * onSaveFailed. Retrofit delivers the callbacks on the main thread on Android, so they touch
     * views directly.
     */
    private fun api_save_dipchip_photo() {
        try {
            val prefs = getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE)
            val userRefNo = prefs.getString("userRefNo", "").toString()
            val access_token = prefs.getString("access_token", "").toString()

            val imageView: ImageView = findViewById(R.id.imageView)
            imageView.invalidate()
            val drawable = imageView.drawable
            bitmap = drawable.toBitmap()
            var strBase64 = encodeImage(bitmap as Bitmap) as String
            strBase64 = strBase64.replace("\n", "")

            // The progress bar appears only at this stage, and each Retrofit callback below hides
            // it again.
            findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE

            val company_code = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("company_code", "")
            // The !! can't throw for a missing key, because the default is an empty string.
            val uploadService = ServiceBuilderDipChip.buildService(UploadImage::class.java, access_token, company_code!!)

            val jsonObject = JsonObject()
            // The passport number is used both as citizenID and as the file-name stem: a number N
            // gives the file N.JPG.
            jsonObject.addProperty("citizenID", card_passport_number)
            jsonObject.addProperty("userRefno", userRefNo)
            jsonObject.addProperty("fileName", card_passport_number + ".JPG")
            jsonObject.addProperty("fileExt", "JPG")
            jsonObject.addProperty("fileDescription", "passport profile mobile app - android version code:" + "34")
            jsonObject.addProperty("fileImage", strBase64)

            Log.w("Passport api_save_dipchip_photo company_code", company_code)
            Log.w("Passport api_save_dipchip_photo base64String", strBase64)
            Log.w("Passport api_save_dipchip_photo json", jsonObject.toString())

            uploadService.call(jsonObject).enqueue(object : Callback<SaveDipChipResponse> {
                override fun onResponse(
                    call: Call<SaveDipChipResponse>,
                    response: retrofit2.Response<SaveDipChipResponse>
                ) {
                    findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    val buttonSave: Button = findViewById(R.id.button_save)
                    buttonSave.visibility = View.VISIBLE
                    buttonSave.alpha = 1F

                    Log.w("Passport api_save_dipchip_photo raw", response.raw().toString())
                    Log.w("Passport api_save_dipchip_photo message", response.message().toString())
                    Log.w("Passport api_save_dipchip_photo body", response.body().toString())

                    // Retrofit leaves body() null for non-2xx answers. In that case these texts
                    // are null and the dialog views below show nothing.
                    val resultDesc_EN = response.body()?.resultDesc_EN
                    val resultDesc_TH = response.body()?.resultDesc_TH

                    var errorDesc_EN = ""
                    // Only the first error detail is read; an empty list or a missing text counts
                    // as no error.
                    if (response.body()?.errorDetails != null) {
                        errorDesc_EN = response.body()?.errorDetails?.firstOrNull()?.errorDesc_EN ?: ""
                    }
                    var errorDesc_TH = ""
                    if (response.body()?.errorDetails != null) {
                        errorDesc_TH = response.body()?.errorDetails?.firstOrNull()?.errorDesc_TH ?: ""
                    }

                    // A 401 clears the same three keys that refreshToken clears, then shows the
                    // result texts in the error layout. OK leads to restartApp, and the return
                    // skips the code checks below.
                    if (response.code() == 401) {
                        // Clear Token
                        val editor: SharedPreferences.Editor =
                            getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE).edit()
                        editor.remove("access_token")
                        editor.remove("refresh_token")
                        editor.remove("userRefNo")
                        // commit writes synchronously, so the keys are gone before the dialog can
                        // trigger a restart.
                        editor.commit()

                        val mDialogView = layoutInflater.inflate(R.layout.alert_dialog_error, null)
                        val mBuilder = AlertDialog.Builder(this@NfcResultActivity)
                        mBuilder.setView(mDialogView)
                        mDialogView.findViewById<TextView>(R.id.title).text = resultDesc_TH
                        mDialogView.findViewById<TextView>(R.id.detail).text = resultDesc_EN
                        mBuilder.setPositiveButton(android.R.string.ok) { _, _ ->
                            restartApp()
                        }
                        val dialog = mBuilder.create()
                        dialog.setOnShowListener {
                            val typeface = ResourcesCompat.getFont(this@NfcResultActivity, R.font.sukhumvitset_bold)

                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                                resources.getColor(R.color.button_text_color_cancel)
                            )
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface)

                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                resources.getColor(R.color.black)
                            )
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface)
                        }

                        dialog.setCancelable(true)
                        dialog.show()
                        return
                    }

                    // On 200, the dialog's title is the Thai result. The detail is the English
                    // result when no error detail came back, and the Thai error text otherwise. In
                    // the error case, OK just closes the dialog and the user stays here with the
                    // save button already restored.
                    if (response.code() == 200) {
                        val mDialogView = layoutInflater.inflate(R.layout.alert_dialog_ok, null)
                        val mBuilder = AlertDialog.Builder(this@NfcResultActivity)
                        mBuilder.setView(mDialogView)
                        mBuilder.setPositiveButton(R.string.ok) { _, _ ->
                            // only leave the screen when the server reported no error
                            if (errorDesc_TH == "" && errorDesc_EN == "") {
                                goBack()
                            }
                        }
                        val titleText = mDialogView.findViewById<TextView>(R.id.title)
                        val detailText = mDialogView.findViewById<TextView>(R.id.detail)
                        if (errorDesc_TH == "" && errorDesc_EN == "") {
                            titleText.text = resultDesc_TH
                            detailText.text = resultDesc_EN
                        } else {
                            titleText.text = resultDesc_TH
                            detailText.text = errorDesc_TH
                        }
                        val dialog = mBuilder.create()
                        dialog.setOnShowListener {
                            val typeface = ResourcesCompat.getFont(this@NfcResultActivity, R.font.sukhumvitset_bold)

                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                                resources.getColor(R.color.button_text_color_cancel)
                            )
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface)

                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                resources.getColor(R.color.black)
                            )
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface)
                        }

                        dialog.setCancelable(true)
                        dialog.show()
                    } else {
                        // Any code other than 200 or 401, including other 2xx codes and server
                        // errors, shows the result texts in the error layout with no buttons. The
                        // user dismisses it by cancelling and stays on this screen.
                        val mDialogView = layoutInflater.inflate(R.layout.alert_dialog_error, null)
                        mDialogView.findViewById<TextView>(R.id.title).text = resultDesc_TH
                        mDialogView.findViewById<TextView>(R.id.detail).text = resultDesc_EN
                        val mBuilder = AlertDialog.Builder(this@NfcResultActivity)
                        mBuilder.setView(mDialogView)
                        val dialog = mBuilder.create()
                        dialog.setOnShowListener {
                            val typeface = ResourcesCompat.getFont(this@NfcResultActivity, R.font.sukhumvitset_bold)

                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                                resources.getColor(R.color.button_text_color_cancel)
                            )
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface)

                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                resources.getColor(R.color.black)
                            )
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface)
                        }

                        dialog.setCancelable(true)
                        dialog.show()
                    }
                }

                // Called for failures that produce no HTTP response, such as network errors, not
                // for error status codes. It restores the button and shows a fixed message instead
                // of the exception text.
                override fun onFailure(call: Call<SaveDipChipResponse>, t: Throwable) {
                    findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    val buttonSave: Button = findViewById(R.id.button_save)
                    buttonSave.visibility = View.VISIBLE
                    buttonSave.alpha = 1F
                    Log.e("Passport Upload", "Upload Image Failed")
                    Toast.makeText(this@NfcResultActivity, "Upload Image Failed", Toast.LENGTH_SHORT).show()
                }
            })
        } catch (ex: Exception) {
            // Exceptions thrown while preparing the upload end up here and restore the button,
            // just as a failed call does.
            onSaveFailed(ex)
        }
    }

    /**
     * Logs the user out and returns to LoginActivity. It removes the access token, userRefNo and
     * the rememberme flag; both callers have already removed refresh_token. finishAffinity then
     * closes this activity and those beneath it in the task.
     */
    private fun restartApp() {
        val editor: SharedPreferences.Editor =
            getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE).edit()
        editor.remove("access_token")
        editor.remove("userRefNo")
        editor.remove("rememberme")
        editor.commit()
        finish()
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        finishAffinity()
    }

    /**
     * Compresses at JPEG quality 100 and returns Base64 with the DEFAULT flags, which wrap lines,
     * so callers strip the newlines. The return type is nullable, which is why callers cast the
     * result to String.
     */
    private fun encodeImage(bm: Bitmap): String? {
        val baos = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val b = baos.toByteArray()
        return Base64.encodeToString(b, Base64.DEFAULT)
    }

    /** A save or upload that failed before an answer: the save button comes back for a retry. */
    private fun onSaveFailed(ex: Exception) {
        findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
        val buttonSave: Button = findViewById(R.id.button_save)
        buttonSave.visibility = View.VISIBLE
        buttonSave.alpha = 1F
        // A null exception message turns into the text null in the toast.
        Toast.makeText(this, ex.message.toString(), Toast.LENGTH_SHORT).show()
    }

    /**
     * Used after a save that needs no retry. It sends the same intent as the back button and
     * leaves this activity on the stack.
     */
    private fun goBack() {
        val intent = Intent(this, SelectionMethodActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
    }

    /**
     * Handles an expired session from the form post. It shows the save button again, synchronously
     * clears access_token, refresh_token and userRefNo, and shows the token-expired dialog, whose
     * OK leads to restartApp. The dialog can be cancelled, which leaves the user on this screen
     * with the tokens already removed.
     */
    fun refreshToken() {
        val buttonSave: Button = findViewById(R.id.button_save)
        buttonSave.visibility = View.VISIBLE
        buttonSave.alpha = 1F

        val prefs = getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE)
        // Clear Token
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.remove("access_token")
        editor.remove("refresh_token")
        editor.remove("userRefNo")
        editor.commit()

        // Alert Dialog Error
        val mDialogView =
            this.layoutInflater.inflate(R.layout.alert_dialog_token_expired, null)
        val mBuilder = AlertDialog.Builder(this)
        mBuilder.setView(mDialogView)
        mBuilder.setPositiveButton(android.R.string.ok) { _, _ ->
            restartApp()
        }
        val dialog = mBuilder.create()
        dialog.setOnShowListener {
            val typeface = ResourcesCompat.getFont(this, R.font.sukhumvitset_bold)

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                resources.getColor(R.color.button_text_color_cancel)
            )
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface)

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                resources.getColor(R.color.black)
            )
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface)
        }

        dialog.setCancelable(true)
        dialog.show()
    }//fun refreshToken() {

    private fun api_save_dipchip_log_only() {
    }
}
