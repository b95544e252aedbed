/*
 * Connects over Bluetooth LE to an ACS card reader whose address comes with the launching intent,
 * brings the reader to a usable state, and reads a Thai ID card through a long chain of APDU
 * exchanges before handing the results to CheckDopaActivity. Setup runs as a chain of callbacks:
 * connectGatt with the shared GATT callback, reader detection once connected, bonding, enabling
 * notifications when the bond receiver sees BOND_BONDED, and then authentication with the reader
 * master key. Reading starts from the read button and then continues inside the response listener,
 * where type_apdu names the step just sent and each response sends the next command. The card
 * fields, the photo buffer and the views are shared by the listeners, and most listener work is
 * posted through runOnUiThread. The activity connects in onCreate and onResume and disconnects in
 * onPause.
 */
package th.co.torlario.thaiidpass.ui.login;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.acs.bluetooth.Acr3901us1Reader;
import com.acs.bluetooth.BluetoothReader;
import com.acs.bluetooth.BluetoothReaderGattCallback;
import com.acs.bluetooth.BluetoothReaderManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import th.co.torlario.thaiidpass.R;

/**
 * Card data from the last read stays in the fields of this instance until the next press of the
 * read button resets part of it, so one instance serves any number of reads against the same
 * reader connection.
 */
public class BluetoothCardReaderActivity extends AppCompatActivity {

    public static final String TAG = "BluetoothCardReaderActivity";

    /**
     * Key of the intent extra read in onCreate into mDeviceName.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";

    /**
     * Key of the intent extra read in onCreate into mDeviceAddress, which every connect and every
     * bond check looks the device up by.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /* Master Key of ACR3901U-S1. */
    private static final String DEFAULT_3901_MASTER_KEY = "FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF";

    /* Each photo read asks for a full chunk of this many bytes (Le FF). */
    private static final int PHOTO_CHUNK_LENGTH = 255;

    /* Plugged in device. */
    private String mDeviceName;
    /**
     * Looked up again on each connectReader call and on each bond state broadcast, so it must hold
     * the same device for the whole life of the activity.
     */
    private String mDeviceAddress;
    private int mConnectState = BluetoothProfile.STATE_DISCONNECTED;

    /* Bluetooth connectivity */
    private BluetoothGatt mBluetoothGatt;

    /* ACR3901U-S1 */
    private BluetoothReader mBluetoothReader;
    /**
     * Created in onCreate before the first connectReader call, so the connection callback can
     * already call detectReader on it; its detection listener hands the found reader to
     * setListener.
     */
    private BluetoothReaderManager mBluetoothReaderManager;
    /**
     * The one callback object passed to every connectGatt call and to detectReader, so a reconnect
     * keeps the same connection state listener.
     */
    private BluetoothReaderGattCallback mGattCallback;

    /* UI */
    private Button mReadButton;
    private TextView mTxtResponseApdu;
    /**
     * The single status line; connection, bonding, card, progress and error texts all overwrite
     * one another here, so whichever listener writes last decides what is shown.
     */
    private TextView mTxtCardStatus;
    /**
     * Powers the card on and is also the only control that makes the read button visible.
     */
    private Button openButton;
    /**
     * Set by the bond receiver while bonding is in progress and dismissed on any other bond state
     * or in onResume, then cleared to null so it is not dismissed twice.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Shows the reader picture that goes with the status line; it is changed together with the
     * status text in most branches.
     */
    private ImageButton imageButton;

    /**
     * Last card status reported by either card status listener; the read button starts a read only
     * when it equals CARD_STATUS_PRESENT. The change listener stores only ABSENT and PRESENT,
     * while the availability listener stores any status it receives.
     */
    private int mCardStatus;

    /**
     * Name of the step whose response is expected next, and so the state of the read chain; the
     * empty string means no read is in progress. The read button sets it to SELECT and the last
     * photo step sets it back to empty.
     */
    private String type_apdu = "";
    /**
     * Text of the command most recently sent; each step overwrites it just before turning it into
     * bytes with Utils.getStringinHexBytes and transmitting it.
     */
    private String code_apdu = "";

    /**
     * Card values filled by the response listener and sent as intent extras when a read finishes;
     * each text value comes through getResponseString, so it is decoded as TIS-620.
     */
    String card_id = "";
    String card_th_title = "";
    String card_th_firstname = "";
    String card_th_middlename = "";
    String card_th_lastname = "";
    String card_en_title = "";
    String card_en_firstname = "";
    String card_en_middlename = "";
    String card_en_lastname = "";
    /**
     * Also serves as the success test of a read: the chain ends in an error when this is still
     * empty, because the read button clears it and only an eight-part address sets it.
     */
    String card_address = "";
    String card_address_moo = "";
    String card_address_lane = "";
    String card_address_soi = "";
    String card_address_road = "";
    String card_address_tumbol = "";
    String card_address_amphur = "";
    String card_address_province = "";
    String card_address_zipcode = "";
    String card_issuer = "";
    String card_birth_date = "";
    String card_issue_date = "";
    String card_expire_date = "";
    String card_gender = "";

    /**
     * Filled from the 20-byte reference number step, the last text step before the address.
     */
    String card_reference_number = "";

    /**
     * Collects the photo chunks in the order they arrive; the read button replaces it with a new
     * stream, so bytes from an earlier read never mix into the next image.
     */
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    /**
     * Registers every reader listener on mBluetoothReader, which onReaderDetection has set just
     * before the call; the listeners run in the reader library's callbacks and post their view
     * updates to the UI thread. The notification-complete listener drives authentication and the
     * response listener drives the whole card read, so this must run before bonding starts.
     */
    private void setListener(BluetoothReader bluetoothReader) {
        /*
         *  Set the listeners for ACR3901U-S1 Reader.
         */
        if (mBluetoothReader instanceof Acr3901us1Reader) {
            ((Acr3901us1Reader) mBluetoothReader).setOnBatteryStatusChangeListener(new Acr3901us1Reader.OnBatteryStatusChangeListener() {

                @Override
                public void onBatteryStatusChange(BluetoothReader bluetoothReader, final int batteryStatus) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }
            });
        }
        // Reacts to cards being inserted or removed while connected. Only ABSENT and PRESENT
        // change anything; on ABSENT the read button is hidden, while on PRESENT it stays hidden
        // until the open button shows it.
        mBluetoothReader.setOnCardStatusChangeListener(new BluetoothReader.OnCardStatusChangeListener() {

            @Override
            public void onCardStatusChange(BluetoothReader bluetoothReader, final int cardStatus) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (cardStatus == BluetoothReader.CARD_STATUS_ABSENT) {
                            mCardStatus = cardStatus;
                            mTxtCardStatus.setText(R.string.insert_card);
                            imageButton.setImageResource(R.drawable.acr3901u_s1_insert_card);
                            mReadButton.setVisibility(View.INVISIBLE);
                        } else if (cardStatus == BluetoothReader.CARD_STATUS_PRESENT) {
                            mCardStatus = cardStatus;
                            mTxtCardStatus.setText(R.string.card_reader_ready);
                            imageButton.setImageResource(R.drawable.acr3901u_s1_ready);
                        }
                    }
                });
            }
        });
        // Only a failed authentication changes the view; on success the status line keeps its last
        // text until a card status arrives.
        mBluetoothReader.setOnAuthenticationCompleteListener(new BluetoothReader.OnAuthenticationCompleteListener() {

            @Override
            public void onAuthenticationComplete(BluetoothReader bluetoothReader, final int errorCode) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (errorCode != BluetoothReader.ERROR_SUCCESS) {
                            mTxtCardStatus.setText("Authentication Failed!");
                            imageButton.setImageResource(R.drawable.acr3901u_s1_scan_device);
                        }
                    }
                });
            }
        });
        // Only a null ATR is reported, as the error text for its code; a successful power-on shows
        // nothing here.
        mBluetoothReader.setOnAtrAvailableListener(new BluetoothReader.OnAtrAvailableListener() {

            @Override
            public void onAtrAvailable(BluetoothReader bluetoothReader, final byte[] atr, final int errorCode) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (atr == null) {
                            mTxtCardStatus.setText(getErrorString(errorCode));
                        }
                    }
                });
            }
        });
        // getErrorString maps success to an empty string, so a successful power-off blanks the
        // status line.
        mBluetoothReader.setOnCardPowerOffCompleteListener(new BluetoothReader.OnCardPowerOffCompleteListener() {

            @Override
            public void onCardPowerOffComplete(BluetoothReader bluetoothReader, final int result) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mTxtCardStatus.setText(getErrorString(result));
                    }
                });
            }
        });
        // Drives the card read as a state machine. Each text field takes two exchanges: a command
        // whose last byte is the wanted length, then a 00 C0 GET RESPONSE (ISO 7816-4) asking for
        // the same count, whose reply is decoded. The photo follows the same pattern for twenty
        // 255-byte chunks, and the last chunk starts CheckDopaActivity.
        mBluetoothReader.setOnResponseApduAvailableListener(new BluetoothReader.OnResponseApduAvailableListener() {
            @Override
            public void onResponseApduAvailable(BluetoothReader bluetoothReader, final byte[] apdu, final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set before the dispatch on every response; later branches may overwrite
                        // it, and a response that arrives while type_apdu is empty matches no
                        // branch, so this text stays.
                        mTxtCardStatus.setText(R.string.card_reading);

                        // type_apdu is only ever assigned string literals, and Java interns equal
                        // literals into one object, so these == tests match the values set by the
                        // previous step.
                        if (type_apdu == "SELECT"){
                            type_apdu = "CID";
                            // The last byte 0x0D asks for 13 bytes, the same count the GET
                            // RESPONSE below asks for and getResponseString then decodes.
                            code_apdu = "80 B0 00 04 02 00 0D";
                            // A false return only changes the status text. type_apdu has already
                            // moved on, and no branch resends the command, so the read stalls
                            // until the read button is pressed again.
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "CID"){
                            type_apdu = "GET CID";
                            code_apdu = "00 C0 00 00 0D";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET CID"){
                            // Decodes exactly 13 bytes; a shorter reply makes getResponseString
                            // return an empty string, and on an error code card_id holds the error
                            // text.
                            card_id = getResponseString(apdu, errorCode, 13);

                            // Only this step checks the error code and stops on any failure. Later
                            // steps store the error text as the field value and continue.
                            if(errorCode != BluetoothReader.ERROR_SUCCESS){
                                mTxtCardStatus.setText(R.string.card_error);
                            } else {
                                type_apdu = "TH";
                                // The two bytes after 80 B0 are 0x0011 = 17, which is the ID
                                // step's 0x0004 plus its 13 bytes; 0x64 asks for 100 bytes.
                                code_apdu = "80 B0 00 11 02 00 64";
                                if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                    mTxtCardStatus.setText(R.string.card_reader_not_ready);
                                }
                            }
                        } else if(type_apdu == "TH"){
                            type_apdu = "GET TH";
                            code_apdu = "00 C0 00 00 64";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET TH"){
                            // If the reply holds fewer than 100 bytes the decode fails and the
                            // text is empty; splitting an empty string yields one part, so the
                            // Thai name fields stay empty.
                            String text = getResponseString(apdu, errorCode, 100);

                            // Fields are separated by #. For example, A#B##C gives four parts with
                            // an empty middle part, but a trailing empty field is dropped by
                            // split, so A#B#C# gives three parts and assigns nothing.
                            String[] parts = text.split("#");

                            // When the part count is wrong, the name fields stay empty, as the
                            // read button set them.
                            if(parts.length == 4){
                                card_th_title = parts[0];
                                card_th_firstname = parts[1];
                                card_th_middlename = parts[2];
                                card_th_lastname = parts[3];
                            }

                            type_apdu = "EN";
                            // 0x0075 = 117 is the Thai name step's 17 plus its 100 bytes; the
                            // English names are also read as 100 bytes.
                            code_apdu = "80 B0 00 75 02 00 64";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "EN"){
                            type_apdu = "GET EN";
                            code_apdu = "00 C0 00 00 64";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET EN"){
                            String text = getResponseString(apdu, errorCode, 100);

                            String[] parts = text.split("#");

                            // Same four-part rule as the Thai names; any other count leaves the
                            // English name fields as the read button cleared them.
                            if(parts.length == 4){
                                card_en_title = parts[0];
                                card_en_firstname = parts[1];
                                card_en_middlename = parts[2];
                                card_en_lastname = parts[3];
                            }

                            type_apdu = "BIRTH DATE";
                            // 0x00D9 = 217 is the English step's 117 plus 100; the date is read as
                            // 8 bytes.
                            code_apdu = "80 B0 00 D9 02 00 08";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "BIRTH DATE"){
                            type_apdu = "GET BIRTH DATE";
                            code_apdu = "00 C0 00 00 08";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET BIRTH DATE"){
                            // The 8 decoded bytes are stored as they come, with no date parsing or
                            // check.
                            String text = getResponseString(apdu, errorCode, 8);

                            card_birth_date = text;

                            type_apdu = "GENDER";
                            // 0x00E1 = 225 is the birth date's 217 plus 8, and only one byte is
                            // asked for.
                            code_apdu = "80 B0 00 E1 02 00 01";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GENDER"){
                            type_apdu = "GET GENDER";
                            code_apdu = "00 C0 00 00 01";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET GENDER"){
                            // Decodes the single byte as one TIS-620 character.
                            String text = getResponseString(apdu, errorCode, 1);

                            card_gender = text;

                            type_apdu = "CARD ISSUER";
                            // Reads 100 bytes for the issuer text.
                            code_apdu = "80 B0 00 F6 02 00 64";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "CARD ISSUER"){
                            type_apdu = "GET CARD ISSUER";
                            code_apdu = "00 C0 00 00 64";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET CARD ISSUER"){
                            // Stored whole, with no # splitting, unlike the name and address
                            // steps.
                            String text = getResponseString(apdu, errorCode, 100);

                            card_issuer = text;

                            type_apdu = "ISSUE DATE";
                            // Reads 8 bytes for the issue date.
                            code_apdu = "80 B0 01 67 02 00 08";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "ISSUE DATE"){
                            type_apdu = "GET ISSUE DATE";
                            code_apdu = "00 C0 00 00 08";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET ISSUE DATE"){
                            String text = getResponseString(apdu, errorCode, 8);

                            card_issue_date = text;

                            type_apdu = "EXPIRE DATE";
                            // 0x016F = 367 is the issue date's 0x0167 = 359 plus 8.
                            code_apdu = "80 B0 01 6F 02 00 08";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "EXPIRE DATE"){
                            type_apdu = "GET EXPIRE DATE";
                            code_apdu = "00 C0 00 00 08";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET EXPIRE DATE"){
                            String text = getResponseString(apdu, errorCode, 8);

                            card_expire_date = text;

                            type_apdu = "REFERENCE NUMBER";
                            // 0x14 asks for 20 bytes.
                            code_apdu = "80 B0 00 E2 02 00 14";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "REFERENCE NUMBER"){
                            type_apdu = "GET REFERENCE NUMBER";
                            code_apdu = "00 C0 00 00 14";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET REFERENCE NUMBER"){
                            // Stored as decoded; not split or trimmed.
                            String text = getResponseString(apdu, errorCode, 20);

                            card_reference_number = text;

                            type_apdu = "ADDRESS";
                            // Reads 100 bytes for the address, which is split on # below.
                            code_apdu = "80 B0 15 79 02 00 64";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "ADDRESS"){
                            type_apdu = "GET ADDRESS";
                            code_apdu = "00 C0 00 00 64";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET ADDRESS"){
                            String text = getResponseString(apdu, errorCode, 100);

                            // A reply shorter than 100 bytes decodes to an empty string, which
                            // splits into one part, so card_address stays empty and the final step
                            // reports a card error.
                            String[] parts = text.split("#");

                            // Exactly eight parts are needed; with any other count every address
                            // field keeps its earlier value, and card_address stays empty after
                            // the read button cleared it.
                            if(parts.length == 8){
                                card_address = parts[0];
                                card_address_moo = parts[1];
                                card_address_lane = parts[2];
                                card_address_soi = parts[3];
                                card_address_road = parts[4];
                                card_address_tumbol = parts[5];
                                card_address_amphur = parts[6];
                                card_address_province = parts[7];
                            }

                            type_apdu = "PHOTO1";
                            // First of twenty photo chunks, each asking for 0xFF = 255 bytes, so a
                            // complete photo is at most 20 × 255 = 5100 bytes.
                            code_apdu = "80 B0 01 7B 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO1"){
                            type_apdu = "GET PHOTO1";
                            // Asks for the same 255 bytes the chunk command above requested.
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO1"){
                            // Only the first 255 bytes of each response are appended. A null
                            // response, or one shorter than a chunk such as a bare status word,
                            // appends nothing, and the chain still moves on to the next chunk.
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                // Writes bytes 0 to 254 only; any further bytes in the reply are
                                // not kept.
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO2";
                            // 0x027A = 634 is the first chunk's 0x017B = 379 plus 255; each later
                            // chunk adds another 255.
                            code_apdu = "80 B0 02 7A 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO2"){
                            type_apdu = "GET PHOTO2";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO2"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO3";
                            // 0x0379 = 889 is 634 plus 255, keeping the chunks back to back.
                            code_apdu = "80 B0 03 79 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO3"){
                            type_apdu = "GET PHOTO3";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO3"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO4";
                            code_apdu = "80 B0 04 78 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO4"){
                            type_apdu = "GET PHOTO4";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO4"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO5";
                            code_apdu = "80 B0 05 77 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO5"){
                            type_apdu = "GET PHOTO5";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO5"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO6";
                            code_apdu = "80 B0 06 76 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO6"){
                            type_apdu = "GET PHOTO6";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO6"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO7";
                            code_apdu = "80 B0 07 75 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO7"){
                            type_apdu = "GET PHOTO7";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO7"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO8";
                            code_apdu = "80 B0 08 74 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO8"){
                            type_apdu = "GET PHOTO8";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO8"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO9";
                            code_apdu = "80 B0 09 73 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO9"){
                            type_apdu = "GET PHOTO9";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO9"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO10";
                            code_apdu = "80 B0 0A 72 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO10"){
                            type_apdu = "GET PHOTO10";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO10"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO11";
                            code_apdu = "80 B0 0B 71 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO11"){
                            type_apdu = "GET PHOTO11";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO11"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO12";
                            code_apdu = "80 B0 0C 70 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO12"){
                            type_apdu = "GET PHOTO12";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO12"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO13";
                            code_apdu = "80 B0 0D 6F 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO13"){
                            type_apdu = "GET PHOTO13";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO13"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO14";
                            code_apdu = "80 B0 0E 6E 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO14"){
                            type_apdu = "GET PHOTO14";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO14"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO15";
                            code_apdu = "80 B0 0F 6D 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO15"){
                            type_apdu = "GET PHOTO15";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO15"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO16";
                            code_apdu = "80 B0 10 6C 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO16"){
                            type_apdu = "GET PHOTO16";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO16"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO17";
                            code_apdu = "80 B0 11 6B 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO17"){
                            type_apdu = "GET PHOTO17";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO17"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO18";
                            code_apdu = "80 B0 12 6A 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO18"){
                            type_apdu = "GET PHOTO18";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO18"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO19";
                            code_apdu = "80 B0 13 69 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO19"){
                            type_apdu = "GET PHOTO19";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO19"){
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);
                            }

                            type_apdu = "PHOTO20";
                            // 0x1468 = 5224 = 379 + 19 × 255, the twentieth and last chunk.
                            code_apdu = "80 B0 14 68 02 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "PHOTO20"){
                            type_apdu = "GET PHOTO20";
                            code_apdu = "00 C0 00 00 FF";
                            if (!mBluetoothReader.transmitApdu(Utils.getStringinHexBytes(code_apdu))) {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        } else if(type_apdu == "GET PHOTO20"){
                            // The intent is built before the null check. When the last chunk is
                            // null or short, the photo extra is left out, but the text fields are
                            // still sent.
                            Intent intent = new Intent(BluetoothCardReaderActivity.this, CheckDopaActivity.class);
                            // The last chunk is written before decoding, so the image spans all
                            // chunks that passed the length check.
                            if (apdu != null && apdu.length >= PHOTO_CHUNK_LENGTH) {
                                outputStream.write(apdu, 0, 255);

                                // decodeByteArray returns null when the collected bytes do not
                                // form a supported image, for example when some chunks were
                                // skipped.
                                Bitmap bitmap = BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.toByteArray().length);

                                // Bitmap is Parcelable, so the decoded image travels inside the
                                // intent as an extra.
                                intent.putExtra("BitmapImage", bitmap);
                            }

                            // Back to idle, so a stray response after this one matches no branch
                            // and cannot restart the chain.
                            type_apdu = "";

                            // Re-enabled on both outcomes, so a failed read can be retried at
                            // once.
                            mReadButton.setEnabled(true);

                            // An empty card_address means the address step did not yield eight
                            // parts, and the whole read is reported as a card error with no intent
                            // started.
                            if(card_address == ""){
                                mTxtCardStatus.setText(R.string.card_error);
                            } else {
                                mTxtCardStatus.setText(R.string.card_read_finish);

                                mReadButton.setEnabled(true);

                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // The extra names repeat the field names, and the receiving
                                // activity has to use the same strings to read them.
                                intent.putExtra("card_id", card_id);
                                intent.putExtra("card_th_title", card_th_title);
                                intent.putExtra("card_th_firstname", card_th_firstname);
                                intent.putExtra("card_th_middlename", card_th_middlename);
                                intent.putExtra("card_th_lastname", card_th_lastname);
                                intent.putExtra("card_en_title", card_en_title);
                                intent.putExtra("card_en_firstname", card_en_firstname);
                                intent.putExtra("card_en_middlename", card_en_middlename);
                                intent.putExtra("card_en_lastname", card_en_lastname);
                                intent.putExtra("card_address", card_address);
                                intent.putExtra("card_address_moo", card_address_moo);
                                intent.putExtra("card_address_lane", card_address_lane);
                                intent.putExtra("card_address_soi", card_address_soi);
                                intent.putExtra("card_address_road", card_address_road);
                                intent.putExtra("card_address_tumbol", card_address_tumbol);
                                intent.putExtra("card_address_amphur", card_address_amphur);
                                intent.putExtra("card_address_province", card_address_province);
                                intent.putExtra("card_gender", card_gender);
                                intent.putExtra("card_birth_date", card_birth_date);
                                intent.putExtra("card_issue_date", card_issue_date);
                                intent.putExtra("card_expire_date", card_expire_date);
                                intent.putExtra("card_reference_number", card_reference_number);

                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // No finish call follows, so coming back from CheckDopaActivity
                                // returns here through onResume, which reconnects to the reader.
                                startActivity(intent);
                            }
                        }
                    }
                });
            }
        });
        // Shows a piece of device information in the status line; on a failed GATT status the
        // toast and early return skip the switch.
        mBluetoothReader.setOnDeviceInfoAvailableListener(new BluetoothReader.OnDeviceInfoAvailableListener() {

            @Override
            public void onDeviceInfoAvailable(BluetoothReader bluetoothReader, final int infoId, final Object o,
                                              final int status) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            Toast.makeText(BluetoothCardReaderActivity.this,
                                    "Failed to read device info!",
                                    Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }

                        // Device information characteristic ids.
                        switch (infoId) {
                            // This id delivers a byte array shown in hex; the other listed ids are
                            // cast to String, and unlisted ids are ignored.
                            case 10787:
                                mTxtCardStatus.setText(Utils.toHexString((byte[]) o));
                                break;

                            case 10788:
                                mTxtCardStatus.setText((String) o);
                                break;

                            case 10789:
                                mTxtCardStatus.setText((String) o);
                                break;

                            case 10790:
                                mTxtCardStatus.setText((String) o);
                                break;

                            case 10791:
                                mTxtCardStatus.setText((String) o);
                                break;

                            case 10793:
                                mTxtCardStatus.setText((String) o);
                                break;

                            default:
                                break;
                        }
                    }
                });
            }
        });

        /*
         *  Set the listeners for ACR3901U-S1 Reader.
         */
        if (mBluetoothReader instanceof Acr3901us1Reader) {
            ((Acr3901us1Reader) mBluetoothReader).setOnBatteryStatusAvailableListener(new Acr3901us1Reader.OnBatteryStatusAvailableListener() {

                @Override
                public void onBatteryStatusAvailable(BluetoothReader bluetoothReader,
                                                     final int batteryStatus, final int errorCode) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }
            });
        }

        // Unlike the change listener, this one stores whatever status arrives and lets
        // getCardStatusString update the picture and read button as well as the text.
        mBluetoothReader.setOnCardStatusAvailableListener(new BluetoothReader.OnCardStatusAvailableListener() {

            @Override
            public void onCardStatusAvailable(BluetoothReader bluetoothReader, final int cardStatus,
                                              final int errorCode) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // On an error the stored card status is left as it was, so the read button
                        // keeps deciding on the last good value.
                        if (errorCode != BluetoothReader.ERROR_SUCCESS) {
                            mTxtCardStatus.setText(getErrorString(errorCode));
                        } else {
                            mCardStatus = cardStatus;
                            mTxtCardStatus.setText(getCardStatusString(cardStatus));
                        }
                    }
                });
            }
        });
        // The step between bonding and authentication: the bond receiver requests notifications,
        // and their completion arrives here.
        mBluetoothReader.setOnEnableNotificationCompleteListener(new BluetoothReader.OnEnableNotificationCompleteListener() {

            @Override
            public void onEnableNotificationComplete(BluetoothReader bluetoothReader, final int result) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Without notifications no replies could reach the listeners, so
                        // authentication is not attempted.
                        if (result != BluetoothGatt.GATT_SUCCESS) {
                            Toast.makeText(BluetoothCardReaderActivity.this,
                                    "The device is unable to set notification!",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The reader can be null here when a disconnect cleared it before this
                            // callback ran.
                            if (mBluetoothReader != null) {
                                // Authenticate the reader with the master key.
                                byte[] masterKey = Utils.getStringinHexBytes(DEFAULT_3901_MASTER_KEY);

                                // Guards against Utils.getStringinHexBytes returning null or an
                                // empty array for the key text.
                                if (masterKey != null && masterKey.length > 0) {
                                    // A false return means the request was not sent; the result of
                                    // a sent request arrives in the authentication-complete
                                    // listener.
                                    if (!mBluetoothReader.authenticate(masterKey)) {
                                        mTxtCardStatus.setText(R.string.card_reader_not_ready);
                                    } else {
                                        mTxtCardStatus.setText("Authenticating...");
                                    }
                                }
                            } else {
                                mTxtCardStatus.setText(R.string.card_reader_not_ready);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Wires the views and buttons, creates the GATT callback and the reader manager, and only then
     * calls connectReader, so the first connection event already finds both objects set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth_reader);

        final Intent intent = getIntent();
        // Both values come from the launching intent; mDeviceAddress is used by every later
        // connect and bond check.
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

        mTxtResponseApdu = findViewById(R.id.textView);
        mTxtCardStatus = findViewById(R.id.responseTextView);
        imageButton = findViewById(R.id.imageButton);

        openButton = findViewById(R.id.openButton);
        openButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Null before a reader is detected and again after a disconnect cleared it.
                if (mBluetoothReader == null) {
                    mTxtCardStatus.setText(R.string.card_reader_not_ready);
                    return;
                }
                // The read button is shown below whether or not the power-on request was accepted.
                if(!mBluetoothReader.powerOnCard()) {
                    mTxtCardStatus.setText(R.string.card_reader_not_ready);
                }
                mReadButton.setVisibility(View.VISIBLE);
            }
        });

        mReadButton = findViewById(R.id.readButton);
        mReadButton.setVisibility(View.INVISIBLE);
        // Starts a read by sending SELECT; the rest of the chain runs in the response listener.
        mReadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mBluetoothReader == null) {
                    mTxtCardStatus.setText(R.string.card_reader_not_ready);
                    imageButton.setImageResource(R.drawable.acr3901u_s1_scan_device);
                    return;
                }
                // mCardStatus comes from the card status listeners, so a read is only started
                // after the reader has reported a card as present.
                if (mCardStatus == BluetoothReader.CARD_STATUS_PRESENT) {
                    mTxtCardStatus.setText(R.string.card_reading);
                    imageButton.setImageResource(R.drawable.reading);

                    // A fresh stream for this read, so photo bytes from an earlier card are
                    // dropped.
                    outputStream = new ByteArrayOutputStream();

                    type_apdu = "SELECT";
                    // SELECT by name (00 A4 04 00) with Lc 08 followed by exactly eight data
                    // bytes; its reply moves the chain to the ID step.
                    code_apdu = "00 A4 04 00 08 A0 00 00 00 54 48 00 01";

                    // The ID, the names and the address are cleared, so a field whose parse fails
                    // on this read stays empty rather than keeping an earlier card's value.
                    card_id = "";
                    card_address = "";
                    card_th_title = card_th_firstname = card_th_middlename = card_th_lastname = "";
                    card_en_title = card_en_firstname = card_en_middlename = card_en_lastname = "";

                    // Dates, gender, issuer and reference number are not cleared here, because
                    // each step that reaches them assigns them.
                    byte[] command = Utils.getStringinHexBytes(code_apdu);

                    // On failure type_apdu stays SELECT, so a later reply would be handled as the
                    // reply to SELECT.
                    if (!mBluetoothReader.transmitApdu(command)) {
                        mTxtCardStatus.setText(R.string.card_reader_not_ready);
                        imageButton.setImageResource(R.drawable.acr3901u_s1_scan_device);
                    }
                } else {
                    // No card is known to be present, so the read button is hidden again and the
                    // user is asked to insert one.
                    mTxtCardStatus.setText(R.string.insert_card);
                    imageButton.setImageResource(R.drawable.acr3901u_s1_insert_card);
                    mReadButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        final Button button = findViewById(R.id.backButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves through the normal back handling, which pauses this activity and so
                // disconnects the reader.
                onBackPressed();
            }
        });

        // Set up mGattCallback
        mGattCallback = new BluetoothReaderGattCallback();

        // Connection state listener
        mGattCallback.setOnConnectionStateChangeListener(new BluetoothReaderGattCallback.OnConnectionStateChangeListener() {

            // state is the GATT status of the operation and newState is the resulting connection
            // state; failures are reported through state.
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int state, final int newState) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (state == BluetoothGatt.GATT_SUCCESS) {
                            // Runs only on success, so the status line and read button follow the
                            // new connection state.
                            updateConnectionState(newState);

                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                if (mBluetoothReaderManager != null) {
                                    // detectReader uses the same callback object; its result
                                    // arrives in the manager's reader detection listener.
                                    mBluetoothReaderManager.detectReader(gatt, mGattCallback);
                                }
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                // Release resources occupied by Bluetooth
                                // GATT client.
                                mBluetoothReader = null;
                                // Closing releases the GATT client; the field is nulled so
                                // connectReader and onDestroy do not close it a second time.
                                if (mBluetoothGatt != null) {
                                    mBluetoothGatt.close();
                                    mBluetoothGatt = null;
                                }
                            }
                        } else {
                            // On a failed status the state is forced to disconnected and a failure
                            // text is shown; the client is not closed in this branch.
                            mConnectState = BluetoothProfile.STATE_DISCONNECTED;
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                mTxtCardStatus.setText(R.string.connect_fail);
                                imageButton.setImageResource(R.drawable.acr3901u_s1_scan_device);
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                mTxtCardStatus.setText(R.string.disconnect_fail);
                                imageButton.setImageResource(R.drawable.acr3901u_s1_scan_device);
                            }
                            // Rebuilds the options menu for the new connection state.
                            invalidateOptionsMenu();
                        }
                    }
                });
            }
        });

        // Set up mBluetoothReaderManager
        mBluetoothReaderManager = new BluetoothReaderManager();
        // Runs once a reader type has been detected; the reader is stored and its listeners are
        // registered before bonding starts.
        mBluetoothReaderManager.setOnReaderDetectionListener(new BluetoothReaderManager.OnReaderDetectionListener() {

            @Override
            public void onReaderDetection(BluetoothReader bluetoothReader) {
                if (bluetoothReader instanceof Acr3901us1Reader) {
                    Log.v(TAG, "On Acr3901us1Reader Detected.");
                }

                // Stored before setListener, because setListener registers on this field rather
                // than on its argument.
                mBluetoothReader = bluetoothReader;
                setListener(mBluetoothReader);

                // ACR3901U-S1 reader.
                if (bluetoothReader instanceof Acr3901us1Reader) {
                    // Only this reader type is bonded; any other detected reader gets its
                    // listeners but no bonding and therefore no authentication.
                    Acr3901us1Reader reader = (Acr3901us1Reader) mBluetoothReader;

                    // ACR3901U-S1 supports bonding. Start bonding; once bonded, the bond state
                    // receiver calls enableNotification().
                    reader.startBonding();
                }
            }
        });

        // First connection attempt; onResume follows onCreate and calls connectReader again, which
        // releases this client first.
        connectReader();

        // Automatically hide software keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Registers the bond receiver and reconnects each time the activity comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Paired with the unregisterReceiver call in onPause, so bond changes are handled only
        // while the activity is resumed.
        registerReceiver(mBroadcastReceiver, filter);

        // Clears a bonding dialog left over from before the pause.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // The status is reset before reconnecting; the connection listeners then replace it.
        mTxtCardStatus.setText(R.string.card_reader_not_ready);
        imageButton.setImageResource(R.drawable.acr3901u_s1_insert_card);

        // On a first start this follows the connect in onCreate, and connectReader disconnects and
        // closes that earlier client before opening a new one.
        connectReader();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Matches the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two must stay paired.
        unregisterReceiver(mBroadcastReceiver);

        // Only requests the disconnect; the connection callback closes the client and clears the
        // reader when the disconnect arrives.
        disconnectReader();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A GATT client that no disconnect callback closed, as after a failed connect, is closed
        // here.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Returns true once a connection request has been issued, not when the link is up; the result
     * arrives later in the connection state listener. Returns false and issues nothing when the
     * manager, the adapter or the device is missing.
     */
    private boolean connectReader() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.w(TAG, "Unable to initialize BluetoothManager.");
            // Marks the state disconnected, which hides the read button.
            updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            return false;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.w(TAG, "Unable to obtain a BluetoothAdapter.");
            updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            return false;
        }

        // Release the previous Bluetooth GATT client before connecting again.
        if (mBluetoothGatt != null) {
            // The earlier client is disconnected and closed before a new connectGatt call, so two
            // clients never hold the device at once.
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        // Looks the device up by the saved address each time rather than keeping a BluetoothDevice
        // object.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }

        // Connect directly to the device, so autoConnect is false.

        updateConnectionState(BluetoothProfile.STATE_CONNECTING);
        // connectGatt returns the client right away; connection changes arrive later on
        // mGattCallback.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return true;
    }

    /**
     * With no client there is nothing to disconnect, so the state is only marked disconnected;
     * otherwise the state becomes disconnecting until the callback reports the result.
     */
    private void disconnectReader() {
        if (mBluetoothGatt == null) {
            updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            return;
        }

        updateConnectionState(BluetoothProfile.STATE_DISCONNECTING);
        // close is not called here; the connection callback does that on STATE_DISCONNECTED.
        mBluetoothGatt.disconnect();
    }

    /**
     * Returns the status text and also updates the picture and the read button, so it must be
     * called on the UI thread. Statuses 3 and 255 return fixed Thai texts; any other unknown
     * status changes no view and returns the generic text.
     */
    private String getCardStatusString(int cardStatus) {
        if (cardStatus == BluetoothReader.CARD_STATUS_ABSENT) {
            imageButton.setImageResource(R.drawable.acr3901u_s1_insert_card);
            mReadButton.setVisibility(View.INVISIBLE);
            return getString(R.string.insert_card);
        } else if (cardStatus == BluetoothReader.CARD_STATUS_PRESENT) {
            imageButton.setImageResource(R.drawable.acr3901u_s1_ready);
            return getString(R.string.card_reader_ready);
        } else if (cardStatus == 3) {
            imageButton.setImageResource(R.drawable.acr3901u_s1_scan_device);
            mReadButton.setVisibility(View.INVISIBLE);
            return "เปิดเครื่องอ่านแล้ว";
        } else if (cardStatus == 255) {
            imageButton.setImageResource(R.drawable.acr3901u_s1_scan_device);
            return "โหมดประหยัดพลังงาน";
        }
        // Reached for any status other than the four checked above; no view is changed on this
        // path.
        return "The card status is unknown.";
    }

    /**
     * Decodes the first length bytes of response as TIS-620. For example, a 15-byte reply with
     * length 13 keeps only bytes 0 to 12. A null or empty reply on success gives an empty string,
     * and a failed code gives its error text instead.
     */
    private String getResponseString(byte[] response, int errorCode, int length) {
        String message = "";

        // Only a successful code reaches the decode; the response bytes are ignored when the code
        // is an error.
        if (errorCode == BluetoothReader.ERROR_SUCCESS) {
            if (response != null && response.length > 0) {
                try {
                    // Throws when length is larger than the reply, for example a 10-byte reply
                    // with length 13, and the catch below turns that into an empty string.
                    message = new String(response, 0, length, Charset.forName("tis-620"));
                } catch (Exception e) {
                    // Any failure, including a missing TIS-620 charset, yields an empty string,
                    // which the callers treat as no data.
                    message = "";
                }
            }
        } else {
            // The error text is returned as the value, so the caller stores it in the card field.
            message = getErrorString(errorCode);
        }

        return message;
    }

    /**
     * Stores the state and adjusts the views; every branch hides the read button, so after any
     * connection change the open button must be pressed again before a read.
     */
    private void updateConnectionState(final int connectState) {
        /*
         * Update connection state
         */
        mConnectState = connectState;

        // Connecting and connected both show the scan picture; only the text differs.
        if (connectState == BluetoothProfile.STATE_CONNECTING) {
            mTxtCardStatus.setText(R.string.connecting);
            imageButton.setImageResource(R.drawable.acr3901u_s1_scan_device);
            mReadButton.setVisibility(View.INVISIBLE);
        } else if (connectState == BluetoothProfile.STATE_CONNECTED) {
            mTxtCardStatus.setText(R.string.connected);
            imageButton.setImageResource(R.drawable.acr3901u_s1_scan_device);
            mReadButton.setVisibility(View.INVISIBLE);
        } else if (connectState == BluetoothProfile.STATE_DISCONNECTING) {
            // Disconnecting and any other state leave the status text untouched and only hide the
            // read button.
            mReadButton.setVisibility(View.INVISIBLE);
        } else {
            mReadButton.setVisibility(View.INVISIBLE);
        }

        // Called on every state change so the options menu is rebuilt for the new state.
        invalidateOptionsMenu();
    }

    private String getBatteryStatusString(int batteryStatus) {
        String status;

        if (batteryStatus == 0) {
            status = "No battery.";
        } else if (batteryStatus == 254) {
            status = "Full.";
        } else if (batteryStatus == 255) {
            status = "Charging.";
        } else {
            status = "The battery is low.";
        }

        return status;
    }

    /**
     * Gives the text the bond receiver shows for a bond state; values other than the three checked
     * give the unknown text.
     */
    private String getBondingStatusString(int bondingStatus) {
        if (bondingStatus == BluetoothDevice.BOND_BONDED) {
            return "BOND BONDED";
        } else if (bondingStatus == BluetoothDevice.BOND_NONE) {
            return "BOND NONE";
        } else if (bondingStatus == BluetoothDevice.BOND_BONDING) {
            return "BOND BONDING";
        }
        return "BOND UNKNOWN.";
    }

    /**
     * Maps reader error codes to fixed English texts. ERROR_SUCCESS maps to an empty string, so
     * callers that show the result on success blank the status line, and any code not listed gives
     * the unknown error text.
     */
    private String getErrorString(int errorCode) {
        String message = "";

        switch (errorCode) {
            case BluetoothReader.ERROR_SUCCESS:
                message = "";
                break;

            case 1:
                message = "The checksum is invalid.";
                break;

            case 2:
                message = "The data length is invalid.";
                break;

            case 3:
                message = "The command is invalid.";
                break;

            case 4:
                message = "The command ID is unknown.";
                break;

            case BluetoothReader.ERROR_CARD_NOT_FOUND:
                message = "ID Card not found.";
                break;

            case BluetoothReader.ERROR_AUTHENTICATION_REQUIRED:
                message = "Authentication is required.";
                break;

            case 7:
                message = "The battery is low.";
                break;

            case 1000:
                message = "Error characteristic is not found.";
                break;

            case 1001:
                message = "Write command to reader is failed.";
                break;

            case 1002:
                message = "Timeout.";
                break;

            case BluetoothReader.ERROR_AUTHENTICATION_FAILED:
                message = "Authentication is failed.";
                break;

            case 1005:
                message = "Undefined error.";
                break;

            case 1006:
                message = "Received data error.";
                break;

            // Codes not listed above, including any added to the library later, fall here.
            default:
                message = "Unknown error.";
                break;
        }

        return message;
    }

    /**
     * Handles bond state changes for the reader; a BOND_BONDED state is what continues setup by
     * requesting notifications.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Before a reader is detected, or for a reader of another type, bond broadcasts are
            // ignored, since bonding is only started for this type.
            if (!(mBluetoothReader instanceof Acr3901us1Reader)) {
                return;
            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                /* Check the bonding state. */
                if (mBluetoothReaderManager == null) {
                    Log.w(TAG, "Unable to initialize BluetoothReaderManager.");
                    return;
                }

                // The manager and adapter are fetched again on each broadcast instead of being
                // kept from connectReader.
                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Log.w(TAG, "Unable to initialize BluetoothManager.");
                    return;
                }

                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    Log.w(TAG, "Unable to initialize BluetoothAdapter.");
                    return;
                }

                // The device is looked up by the saved address, not taken from the broadcast, so a
                // bond change of any device makes this one's state be checked again.
                final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
                if (device == null) {
                    return;
                }

                // Reads the current bond state of the configured device rather than the new state
                // carried in the broadcast.
                final int bondState = device.getBondState();

                // Requesting notifications continues setup; their completion triggers
                // authentication in the notification-complete listener.
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    if (mBluetoothReader != null) {
                        mBluetoothReader.enableNotification(true);
                    }
                }

                // A dialog is shown only while bonding, and any other state dismisses it.
                if (bondState == BluetoothDevice.BOND_BONDING) {
                    mProgressDialog = ProgressDialog.show(context, "ACR3901U-S1",
                            "Bonding...");
                } else {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }

                // A receiver registered without a handler runs on the main thread, so this
                // runnable runs at once; it shows the bond state in the status line.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mTxtCardStatus.setText(getBondingStatusString(bondState));
                    }
                });
            }
        }
    };
}
