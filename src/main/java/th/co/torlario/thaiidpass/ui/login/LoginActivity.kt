/*
 * Signs a user in against one of two back ends, chosen by a company picker, and then opens
 * SelectionMethodActivity. The login button calls api_token_principal when company_code is
 * "2564002" and api_token_torlario otherwise. Each of these posts a password grant to a token
 * endpoint. On a non-empty access_token it hands off to the matching verify-login call, which
 * stores the token, the returned userRefNo and the remember-me flag in the THAIIDPASS preferences.
 * The shared progressDialog is shown before each network step and dismissed by that step's
 * callback or by onCallFailed, while the default preferences hold the language and the chosen
 * company_code.
 */
package th.co.torlario.thaiidpass.ui.login

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.icu.text.SimpleDateFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.google.gson.GsonBuilder

import java.util.Date
import java.util.Locale
import java.util.UUID

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import th.co.torlario.thaiidpass.R

class LoginActivity : AppCompatActivity() {
    /**
     * Shared by every network step. Each step assigns a new dialog before its request, and
     * onCallFailed dismisses whatever is current, so it must be assigned before any call that can
     * reach onCallFailed.
     */
    lateinit var progressDialog: ProgressDialog
    /**
     * Empty until a company is picked in the dialog. The login button refuses to proceed while it
     * is empty, and its value decides between the principal and torlario token paths.
     */
    var company_code: String = ""
    /**
     * Closes the soft keyboard through the window token of the given view; used when either text
     * field loses focus.
     */
    fun hideKeyboard(view: View) {
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context : Context = this
        // Applies the saved language to this activity's resources before setContentView, so the
        // layout is inflated with strings for that locale.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val getLangLocale = sharedPreferences.getString("language","")
        val locale = Locale(getLangLocale)
        val resources = this.resources
        val displayMetrics = resources.displayMetrics
        val configuration = resources.configuration
        configuration.locale = locale
        resources.updateConfiguration(configuration, displayMetrics)

        setContentView(R.layout.activity_login)

        // Labels shown in the picker. The item index, not the text, decides the company code in
        // the listener below.
        val company_list_array = arrayOf<CharSequence>(
            "- Example Partner One" ,"- Example Partner Two")

        var editor_company = sharedPreferences.edit()
        var mBuilder_company = AlertDialog.Builder(context)
        val tx_select_company = findViewById<TextView>(R.id.select_company)
        mBuilder_company.setTitle("Please choose company / กรุณาเลือกบริษัท")
        // Index 0 maps to "2564002" and index 1 to "2565001". The choice is kept in the field and
        // committed synchronously to the default preferences, where both verify-login calls read
        // it back to pick their endpoint.
        mBuilder_company.setItems(company_list_array) { dialogInterface, i ->
            if(i == 0){
                tx_select_company.text = company_list_array[i]
                company_code = "2564002"
                editor_company.putString("company_code",company_code)
                editor_company.commit()
            }else if(i == 1){
                tx_select_company.text = company_list_array[i]
                company_code = "2565001"
                editor_company.putString("company_code",company_code)
                editor_company.commit()

            }
        }
        // The dialog is built once and shown again on every tap of the company label.
        val mDialog_company = mBuilder_company.create()
        tx_select_company.setOnClickListener {
            mDialog_company.show()  }


        val txt_username = findViewById<EditText>(R.id.username)
        // Hides the keyboard when focus leaves the field (b is false), for example when the user
        // moves from username to password.
        txt_username.setOnFocusChangeListener { view, b ->
            if (!b) {
                hideKeyboard(view)
            }
        }
        val txt_password = findViewById<EditText>(R.id.password)
        txt_password.setOnFocusChangeListener { view, b ->
            if (!b) {
                hideKeyboard(view)
            }
        }
        val txt_forgetpassword = findViewById<TextView>(R.id.forgotPassword)
        // Opens the forgot-password page in whatever app handles the link.
        txt_forgetpassword.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/forgot-password"))
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(browserIntent)
        }

        val btn_login : Button = findViewById(R.id.button_login)
        // With "2564002" chosen, the principal token path runs and its token request carries no
        // company code. With "2565001" chosen, the torlario path runs and posts the code along
        // with the credentials.
        btn_login.setOnClickListener {
            if(company_code != null && company_code == ""){
                Toast.makeText(this,"Please choose company / กรุณาเลือกบริษัท",Toast.LENGTH_SHORT).show()
            }else{
                if(company_code != null && company_code == "2564002"){
                    api_token_principal(txt_username.text.toString(), txt_password.text.toString())
                }else{
                    api_token_torlario(txt_username.text.toString(), txt_password.text.toString(),company_code)
                }

            }
        }
        btn_login.isEnabled = true

        val txt_register = findViewById<Button>(R.id.button_register)
        // Dismisses the progress dialog only when one has been assigned, since reading the
        // lateinit field before that would throw.
        txt_register.setOnClickListener {
            if (this::progressDialog.isInitialized) {
                progressDialog.dismiss()
            }
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/register"))
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(browserIntent)
        }

        val language = findViewById<TextView>(R.id.language)
        // The language label just performs the back action, returning to whatever screen lies
        // beneath in the back stack.
        language.setOnClickListener {
            onBackPressed()
        }

        // When an earlier login stored rememberme as true in THAIIDPASS, the user goes straight to
        // SelectionMethodActivity. This activity is not finished, so pressing back returns here.
        val spref = getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE)
        val isChecked = spref.getBoolean("rememberme", false)
        if(isChecked){
            val intent = Intent(context, SelectionMethodActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }

    }

    /**
     * Runs the torlario token path directly with fixed credentials and company code "2564001",
     * bypassing the picker and the login button.
     */
    fun autoTest(){
        api_token_torlario("appreview","<AUTOTEST_PASSWORD>","2564001")
    }

    /**
     * Requests a token from the base given by Utils.getEasyInvestDipChipEndpointURL with only
     * username and password, then continues to api_verify_login_principal with the company_code
     * field.
     */
    private fun api_token_principal(username: String, password: String) {
        // The review account skips the server login only where the review password setting is set
        if(username.equals("appreview") && password.equals(Utils.getReviewPassword())){
            // Writes an empty access_token and the remember-me choice, then opens
            // SelectionMethodActivity with no network call at all.
            val spref = getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE)
            val chkRememberme = findViewById<CheckBox>(R.id.checkBox)
            val editor = spref.edit()
            editor.putString("access_token","")
            editor.putBoolean("rememberme",chkRememberme.isChecked)
            editor.commit()

            val intent = Intent(this, SelectionMethodActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }else{
            // The indeterminate dialog stays up until the callback or onCallFailed dismisses it.
            progressDialog = ProgressDialog.show(this@LoginActivity, null, resources.getString(R.string.please_wait), true)
            val client = OkHttpClient()
            val body: RequestBody = FormBody.Builder()
                .add("grant_type", "password")
                .add("username", username)
                .add("password", password)
                .build()

            val request = Request.Builder()
                .url("${Utils.getEasyInvestDipChipEndpointURL()}/token")
                .post(body)
                .build()
            // The callback receives the response and its body text. Any unsuccessful status shows
            // the generic login-failed layout with a single Yes button.
            client.newCall(request).enqueueOnMainThread(this, ::onCallFailed) { response, token ->
                if (!response.isSuccessful) {
                    val view = this.layoutInflater.inflate(R.layout.alert_dialog_login_failed, null)
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                    builder.setView(view)
                    builder.setPositiveButton(android.R.string.yes){dialog,which -> }
                    val dialog = builder.create()
                    // Button styling runs in the show listener because AlertDialog creates its
                    // buttons only when the dialog is shown.
                    dialog.setOnShowListener {
                        val typeface = ResourcesCompat.getFont(this, R.font.sukhumvitset_bold)

                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(
                                resources.getColor(
                                    R.color.button_text_color_cancel
                                )
                            )
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).typeface = typeface
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.black))
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).typeface = typeface
                    }
                    dialog.setCancelable(true)
                    dialog.show()
                    progressDialog.dismiss()
                } else {
                    // Parses the body as TokenResponse. An empty or null access_token ends the
                    // flow with only the dialog dismissed and no message.
                    val tokenResponse = GsonBuilder().create().fromJson(token, TokenResponse::class.java)
                    if(tokenResponse.access_token == "" || tokenResponse.access_token == null) {
                        progressDialog.dismiss()
                    } else{
                        progressDialog.dismiss()
                        // The verify call shows its own progress dialog, so this one is closed
                        // first.
                        api_verify_login_principal(tokenResponse.access_token,username,password,company_code)
                    }
                }
            }
        }
    }

    /**
     * Same shape as api_token_principal, but it posts to /api/token under
     * Utils.getTORLARIOEndpointURL and adds company_code to the form. It also wraps request
     * building and enqueueing in a try block, so a synchronous exception such as an invalid URL
     * reaches onCallFailed.
     */
    private fun api_token_torlario(username: String, password: String, company_code: String) {
        // The review account skips the server login only where the review password setting is set
        if(username.equals("appreview") && password.equals(Utils.getReviewPassword())){
            val spref = getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE)
            val chkRememberme = findViewById<CheckBox>(R.id.checkBox)
            val editor = spref.edit()
            editor.putString("access_token","")
            editor.putBoolean("rememberme",chkRememberme.isChecked)
            editor.commit()

            val intent = Intent(this, SelectionMethodActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }else{
            progressDialog = ProgressDialog.show(this@LoginActivity, null, resources.getString(R.string.please_wait), true)
            try {
                val client = OkHttpClient()
                val body: RequestBody = FormBody.Builder()
                    .add("grant_type", "password")
                    .add("username", username)
                    .add("password", password)
                    .add("company_code", company_code)
                    .build()
                val request = Request.Builder()
                    .url("${Utils.getTORLARIOEndpointURL()}/api/token")
                    .post(body)
                    .build()
                // The surrounding try does not cover code inside this callback, because the
                // callback runs after this method has returned.
                client.newCall(request).enqueueOnMainThread(this, ::onCallFailed) { response, token ->
                    if (!response.isSuccessful) {
                        val view = this.layoutInflater.inflate(R.layout.alert_dialog_login_failed, null)
                        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                        builder.setView(view)
                        builder.setPositiveButton(android.R.string.yes){dialog,which -> }
                        val dialog = builder.create()
                        dialog.setOnShowListener {
                            val typeface = ResourcesCompat.getFont(this, R.font.sukhumvitset_bold)

                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(
                                    resources.getColor(
                                        R.color.button_text_color_cancel
                                    )
                                )
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).typeface = typeface
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.black))
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).typeface = typeface
                        }
                        dialog.setCancelable(true)
                        dialog.show()
                        progressDialog.dismiss()
                    } else {
                        // Same parsing as the principal path: an empty or null token stops here
                        // after dismissing the dialog.
                        val tokenResponse = GsonBuilder().create().fromJson(token, TokenResponse::class.java)
                        if(tokenResponse.access_token == "" || tokenResponse.access_token == null) {
                            progressDialog.dismiss()
                        } else{
                            progressDialog.dismiss()
                            // Passes the company_code parameter, which equals the field when this
                            // is called from the login button.
                            api_verify_login_torlario(tokenResponse.access_token,username,password,company_code)
                        }
                    }
                }
            } catch (ex: Exception) {
                onCallFailed(ex)
            }
        }
    }

    /**
     * Sends the credentials again, together with the company code, to /api/user/verifyLogin. It
     * uses a client built with an AuthInterceptor that holds the new token.
     */
    private fun api_verify_login_principal(access_token: String, username: String, password: String, company_code: String) {
        progressDialog = ProgressDialog.show(this@LoginActivity, null, resources.getString(R.string.please_wait), true)

        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(access_token)).build()

        val body = FormBody.Builder()
            .add("username", username)
            .add("password", password)
            .add("company_code", company_code)
            .build()

        // The endpoint follows the company saved in the default preferences
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val company_code_file = sharedPreferences.getString("company_code","")
        // A stored "2565001" selects the getTORLARIOEndpointURL base, while "2564002" or an empty
        // value selects getEasyInvestDipChipEndpointURL.
        val endpoint = if(company_code_file != "" && company_code_file != "2564002"){
            Utils.getTORLARIOEndpointURL()
        } else {
            Utils.getEasyInvestDipChipEndpointURL()
        }

        val request = Request.Builder()
            .url("${endpoint}/api/user/verifyLogin")
            .post(body)
            .build()

        // The body is parsed before the status check so that error details can be shown, and the
        // dialog is dismissed first in both outcomes.
        okHttpClient.newCall(request).enqueueOnMainThread(this, ::onCallFailed) { response, res ->
            val mRes = GsonBuilder().create().fromJson(res, VerifyLoginResponse::class.java)
            progressDialog.dismiss()
            if (!response.isSuccessful) {
                val view = this.layoutInflater.inflate(R.layout.alert_dialog_error, null)
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setView(view)
                // The first error's Thai text becomes the title and its English text the detail.
                // Missing parts fall back to resultDesc_TH and to the HTTP reason phrase.
                val errorDetail = mRes?.errorDetails?.firstOrNull()
                val textTitle = errorDetail?.errorDesc_TH ?: mRes?.resultDesc_TH
                val textDetails = errorDetail?.errorDesc_EN ?: response.message
                val title = view.findViewById<TextView>(R.id.title)
                val details = view.findViewById<TextView>(R.id.detail)
                title.setText(textTitle)
                details.setText(textDetails)
                val dialog = builder.create()
                dialog.setOnShowListener {
                    val typeface = ResourcesCompat.getFont(this, R.font.sukhumvitset_bold)

                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(
                            resources.getColor(
                                R.color.button_text_color_cancel
                            )
                        )
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).typeface = typeface
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.black))
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).typeface = typeface
                }
                dialog.setCancelable(true)
                dialog.show()
            } else {
                // Only a non-empty resultValue counts as success. Otherwise nothing else happens
                // and the user stays on the form.
                if(mRes.resultValue != "" && mRes.resultValue != null ){
                    val txtUsername = findViewById<EditText>(R.id.username)
                    val txtPassword = findViewById<EditText>(R.id.password)
                    val chkRememberme = findViewById<CheckBox>(R.id.checkBox)
                    // Clearing the fields means the form is empty when the user comes back to this
                    // screen.
                    txtUsername.text.clear()
                    txtPassword.text.clear()

                    val editor = getSharedPreferences("THAIIDPASS", MODE_PRIVATE)
                        .edit()
                    // The token, the user reference from resultValue and the remember-me flag are
                    // committed synchronously before the next activity starts, so it can read them
                    // at once.
                    editor.putString("access_token", access_token)
                    editor.putString("userRefNo", mRes.resultValue)
                    editor.putBoolean("rememberme",chkRememberme.isChecked)
                    editor.commit()

                    val intent = Intent(this, SelectionMethodActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                }

            }
        }
    }

    /**
     * Shared failure handler for request errors and the try blocks. It expects progressDialog to
     * be assigned, and it shows the exception message as a toast, which reads "null" when the
     * message is absent.
     */
    private fun onCallFailed(ex: Exception) {
        progressDialog.dismiss()
        Toast.makeText(this,ex.message.toString(),Toast.LENGTH_SHORT).show()
    }

    /**
     * Formats the current time as year-month-day with 24-hour time and milliseconds in the default
     * time zone; used for registered_at and verify_at.
     */
    fun getCurrentDate() : String {
        val date = Date()
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date)
    }

    /**
     * Posts this install's details to /api/registerdevice under the TORLARIO base. The response is
     * only logged and does not affect navigation.
     */
    private fun api_register_device_torlario(access_token: String, username: String, company_code: String) {
        try {
            val sharedPreferences = getSharedPreferences("THAIIDPASS", Context.MODE_PRIVATE)

            // A random id stands in for the device id until one is stored
            var firebase_fid:String? = sharedPreferences?.getString("firebase_fid","")
            // An id is generated once and saved in uppercase, so later logins reuse the stored
            // value. The form below also uppercases it, so first and later logins send the same
            // form.
            if(firebase_fid.equals("")){
                firebase_fid = UUID.randomUUID().toString()
                val editor = sharedPreferences?.edit()
                editor?.putString("firebase_fid", firebase_fid.uppercase(Locale.ROOT))
                editor?.commit()
            }

            val app_version = "1.2.2"
            // Built from the SDK level and release name, for example "Android 33 (13)".
            val app_platform = "Android ${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})"
            val register_status = "active"
            val registered_at = getCurrentDate()
            val deregistered_at = "1900-01-01 00:00:00"
            val device_name = Build.MODEL
            val verify_type = "device"
            val verify_by = "device"
            val verify_at = getCurrentDate()

            val okHttpClient = OkHttpClient()

            // customer_uuid carries the login username, and user_id is always sent as "1".
            val body = FormBody.Builder()
                .add("customer_uuid", username)
                .add("firebase_fid", firebase_fid?.uppercase(Locale.ROOT).toString())
                .add("app_version", app_version)
                .add("app_platform", app_platform)
                .add("register_status", register_status)
                .add("registered_at", registered_at)
                .add("deregistered_at", deregistered_at)
                .add("device_name", device_name)
                .add("verify_type", verify_type)
                .add("verify_by", verify_by)
                .add("verify_at", verify_at)
                .add("company_code", company_code)
                .add("user_id",  "1")
                .build()

            val request = Request.Builder()
                .url("${Utils.getTORLARIOEndpointURL()}/api/registerdevice")
                .post(body)
                .build()

            // Failures go to onCallFailed. On success the body is written to the log under the tag
            // "registerdevice response".
            okHttpClient.newCall(request).enqueueOnMainThread(this, ::onCallFailed) { _, res ->
                if (res != null) {
                    Log.i("registerdevice response", res)
                }
                progressDialog.dismiss()
            }
        } catch (ex: Exception) {
            onCallFailed(ex)
        }
    }

    /**
     * Mirrors api_verify_login_principal, but parses VerifyLoginTorlarioResponse and shows
     * errorDetails as both the title and the detail on failure. It also registers the device after
     * storing the session.
     */
    private fun api_verify_login_torlario(access_token: String, username: String, password: String, company_code: String) {
        progressDialog = ProgressDialog.show(this@LoginActivity, null, resources.getString(R.string.please_wait), true)

        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(access_token)).build()

        val body = FormBody.Builder()
            .add("username", username)
            .add("password", password)
            .add("company_code", company_code)
            .build()

        // Picks the endpoint from the stored company code in the same way as the principal path.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val company_code_file = sharedPreferences.getString("company_code","")

        val endpoint = if(company_code_file != "" && company_code_file != "2564002"){
            Utils.getTORLARIOEndpointURL()
        } else {
            Utils.getEasyInvestDipChipEndpointURL()
        }

        val request = Request.Builder()
            .url("${endpoint}/api/user/verifyLogin")
            .post(body)
            .build()

        okHttpClient.newCall(request).enqueueOnMainThread(this, ::onCallFailed) { response, res ->
            val mRes = GsonBuilder().create().fromJson(res, VerifyLoginTorlarioResponse::class.java)
            progressDialog.dismiss()
            if (!response.isSuccessful) {
                val view = this.layoutInflater.inflate(R.layout.alert_dialog_error, null)
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setView(view)
                val textTitle = mRes.errorDetails
                val textDetails = mRes.errorDetails
                val title = view.findViewById<TextView>(R.id.title)
                val details = view.findViewById<TextView>(R.id.detail)
                title.setText(textTitle)
                details.setText(textDetails)
                val dialog = builder.create()
                dialog.setOnShowListener {
                    val typeface = ResourcesCompat.getFont(this, R.font.sukhumvitset_bold)

                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(
                            resources.getColor(
                                R.color.button_text_color_cancel
                            )
                        )
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).typeface = typeface
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.black))
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).typeface = typeface
                }
                dialog.setCancelable(true)
                dialog.show()
            } else {
                if(mRes.resultValue != "" && mRes.resultValue != null ){
                    val txtUsername = findViewById<EditText>(R.id.username)
                    val txtPassword = findViewById<EditText>(R.id.password)
                    val chkRememberme = findViewById<CheckBox>(R.id.checkBox)

                    // The remember-me box is hidden after success, but its checked state is still
                    // read and stored below.
                    chkRememberme.visibility = View.GONE

                    txtUsername.text.clear()
                    txtPassword.text.clear()
                    val editor = getSharedPreferences("THAIIDPASS", MODE_PRIVATE)
                        .edit()
                    editor.putString("access_token", access_token)
                    editor.putString("userRefNo", mRes.resultValue)
                    editor.putBoolean("rememberme",chkRememberme.isChecked)
                    editor.commit()
                    // Device registration is only enqueued here, and the next screen starts
                    // without waiting for its response.
                    api_register_device_torlario(access_token, username, company_code)

                    val intent = Intent(this, SelectionMethodActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                }

            }
        }
    }

}
