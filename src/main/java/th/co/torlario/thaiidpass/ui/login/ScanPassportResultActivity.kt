/*
 * Shows the passport data passed in the starting Intent and lets the user continue to chip reading
 * only while the passport has not expired. Birth and expiry dates arrive as six-digit YYMMDD
 * strings. Each is split, its month turned into a three-letter name and its year widened to four
 * digits for display. The expiry is also parsed and compared with the current time. If the
 * passport is unexpired, Next forwards the raw strings and image bytes to NFCReaderActivity
 * through doMrzScan; otherwise Next is hidden and a dialog is shown.
 */
package th.co.torlario.thaiidpass.ui.login

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.icu.text.SimpleDateFormat
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.Calendar
import java.util.Date
import java.util.Locale
import th.co.torlario.thaiidpass.R
import th.co.torlario.thaiidpass.ui.login.passportreader.ui.NFCReaderActivity

class ScanPassportResultActivity : AppCompatActivity() {

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Change locale
        var prefs = PreferenceManager.getDefaultSharedPreferences(this)
        var currentLang : String? = prefs.getString("language", "")

        // The locale is applied before setContentView so the inflated layout uses the saved
        // language.
        val locale = Locale(currentLang)
        var config                = resources.configuration
        var res                   = resources
        var dm                    = res.displayMetrics
        config.locale = locale
        res.updateConfiguration(config, dm)


        setContentView(R.layout.activity_scan_result)

        //find all views
        val btnNext = findViewById<Button>(R.id.button_next)
        val btnBack = findViewById<Button>(R.id.button_back)

        val tvDocNum = findViewById<TextView>(R.id.doc_num_val)
        val tvDob = findViewById<TextView>(R.id.dob_val)
        val tvDoe = findViewById<TextView>(R.id.doe_val)
        val imgPassport = findViewById<ImageView>(R.id.passport_img)
        val tvMrz_info = findViewById<TextView>(R.id.mrz_info)


        //Get passport image
        val imageByte = intent.getByteArrayExtra("IMAGE")
        if(imageByte != null) {
            val bitmap: Bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.size)
            imgPassport.setImageBitmap(bitmap)
        }

        //Get all attributes
        var serialNumber = intent.getStringExtra("SERIAL_NUMBER")
        var dob = intent.getStringExtra("BIRTH_DATE")
        var doe = intent.getStringExtra("EXPIRY_DATE")
        var mrzInfo = intent.getStringExtra("MRZ_INFO")
        // When both extras are present, PASSPORT_IMAGE is decoded after IMAGE and replaces it in
        // the same ImageView.
        var passportImage = intent.getByteArrayExtra("PASSPORT_IMAGE")

        //display passport image in result form (if not error)
        if(passportImage != null) {
            val bitmap: Bitmap = BitmapFactory.decodeByteArray(passportImage, 0, passportImage.size)
            imgPassport.setImageBitmap(bitmap)
        }


        // The !! throws if BIRTH_DATE is missing, and substring throws if it is shorter than six
        // characters; the layout is YYMMDD.
        var birthDate_yy = dob!!.substring(0,2)
        var birthDate_mm = dob!!.substring(2,4)
        var birthDate_dd = dob!!.substring(4,6)

        //mm
        if(birthDate_mm == "01"){
            birthDate_mm = "JAN"
        }
        if(birthDate_mm == "02"){
            birthDate_mm = "FEB"
        }
        if(birthDate_mm == "03"){
            birthDate_mm = "MAR"
        }
        if(birthDate_mm == "04"){
            birthDate_mm = "APR"
        }
        if(birthDate_mm == "05"){
            birthDate_mm = "MAY"
        }
        if(birthDate_mm == "06"){
            birthDate_mm = "JUN"
        }
        if(birthDate_mm == "07"){
            birthDate_mm = "JUL"
        }
        if(birthDate_mm == "08"){
            birthDate_mm = "AUG"
        }
        if(birthDate_mm == "09"){
            birthDate_mm = "SEP"
        }
        if(birthDate_mm == "10"){
            birthDate_mm = "OCT"
        }
        if(birthDate_mm == "11"){
            birthDate_mm = "NOV"
        }
        if(birthDate_mm == "12"){
            birthDate_mm = "DEC"
        }

        //yy
        //check year valid to add 20 or 19: a year not later than this one is 20xx
        if(birthDate_yy.toInt() <= Calendar.getInstance().get(Calendar.YEAR) % 100){
            birthDate_yy = "20" + birthDate_yy
        }else{
            birthDate_yy = "19" + birthDate_yy
        }

        // Like the birth date, the expiry needs at least six characters, or the !! and substring
        // calls throw.
        var doe_yy = doe!!.substring(0,2)
        var doe_mm = doe!!.substring(2,4)
        var doe_dd = doe!!.substring(4,6)


        // The expiry year is always taken as 20xx; for example, "300115" becomes "2030/01/15".
        var doeFormat = "20"+doe_yy+"/"+doe_mm+"/"+doe_dd

        val date: Date = Date(System.currentTimeMillis())

        var sdf: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd")
        // The parsed date is midnight of the expiry day in the default time zone.
        val doeParsed = sdf.parse(doeFormat)
        // A negative or zero result means now is not after that midnight. On the expiry day
        // itself, the current time is already past midnight, so the result is positive and the
        // passport counts as expired.
        val res_doe = date.compareTo(doeParsed)

        //mm
        if(doe_mm == "01"){
            doe_mm = "JAN"
        }
        if(doe_mm == "02"){
            doe_mm = "FEB"
        }
        if(doe_mm == "03"){
            doe_mm = "MAR"
        }
        if(doe_mm == "04"){
            doe_mm = "APR"
        }
        if(doe_mm == "05"){
            doe_mm = "MAY"
        }
        if(doe_mm == "06"){
            doe_mm = "JUN"
        }
        if(doe_mm == "07"){
            doe_mm = "JUL"
        }
        if(doe_mm == "08"){
            doe_mm = "AUG"
        }
        if(doe_mm == "09"){
            doe_mm = "SEP"
        }
        if(doe_mm == "10"){
            doe_mm = "OCT"
        }
        if(doe_mm == "11"){
            doe_mm = "NOV"
        }
        if(doe_mm == "12"){
            doe_mm = "DEC"
        }

        //yy
        //check year valid to add 20 or 19
        if(doe_yy.toInt() <= 21){
            doe_yy = "20" + doe_yy
        }else{
            doe_yy = "20" + doe_yy
        }


        // show scanned values
        tvDocNum.text = serialNumber
        // The birth date is shown day first, for example "07 MAR 1985".
        tvDob.text = birthDate_dd+" "+birthDate_mm+" "+birthDate_yy
        tvDoe.text = doe_dd+" "+doe_mm+" "+doe_yy
        tvMrz_info.text = "กรุณาตรวจสอบและยืนยันว่าหมายเลขหนังสือเดินทางตรงกับบนเอกสารจริง"

        // validate passport doe
        if(res_doe <= 0){//Date is valid

            //Click on [next]
            btnNext.setOnClickListener {
                // The image is read from the Intent again at click time; it is the same extra that
                // was decoded above.
                doMrzScan(dob, doe, serialNumber, mrzInfo, intent.getByteArrayExtra("PASSPORT_IMAGE"))
            }

        }

        //validate passport doe
        if (res_doe > 0) {//Date is expired
            //hide next button
            btnNext.visibility = View.GONE

            // inflate dialog layout
            val dialogLayout = layoutInflater.inflate(R.layout.alert_dialog_passport_expired, null)

            // create builder object
            val builder = AlertDialog.Builder(this).apply {

                // set content view
                setView(dialogLayout)

                // set button
                setPositiveButton(android.R.string.yes) { _, _ ->

                }
            }

            // show dialog
            builder.show()
        }





        btnBack.setOnClickListener {
            finish()
        }
    }

    /**
     * The dates are passed on as the original YYMMDD strings, not the formatted display text. The
     * image bytes travel under the key PASSPORT_IMAGE3.
     */
    fun doMrzScan(dob:String?, doe:String?, documentNumber:String?, mrzInfo: String?, passportImage: ByteArray?) {

        val i = Intent(this, NFCReaderActivity::class.java)
        i.putExtra("BIRTH_DATE", dob)
        i.putExtra("EXPIRY_DATE", doe)
        i.putExtra("SERIAL_NUMBER", documentNumber)
        i.putExtra("MRZ_INFO", mrzInfo)
        i.putExtra("PASSPORT_IMAGE3", passportImage)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(i)
    }
}
