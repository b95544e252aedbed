/*
 * Reads the number, Thai and English names, dates, gender, issuer, address and photo from a
 * smartcard in a USB reader, then starts CheckDopaActivity with them. onCreate asks for USB
 * permission for each supported reader; mReceiver gets the answer and OpenTask opens the reader.
 * The Read button runs a chain of AsyncTasks, each started from the previous one's main-thread
 * callback: PowerTask, then SetProtocolTask, then one TransmitTask per command. onProgressUpdate
 * decodes each reply into the card_ fields and picks the next command from type_apdu. A read's
 * start resets outputStream, type_apdu and the ID, name and address fields.
 */
package th.co.torlario.thaiidpass.ui.login;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.acs.smartcard.Reader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import th.co.torlario.thaiidpass.R;

/**
 * Activity whose views, reader handle and card fields are shared by its nested tasks and its
 * receiver. Views are only changed on the main thread: in AsyncTask onPostExecute and
 * onProgressUpdate, in the broadcast receiver, or through runOnUiThread.
 */
public class USBCardReaderActivity extends AppCompatActivity {

    /**
     * Labels indexed by the card state the reader reports. The state listener clamps values
     * outside CARD_UNKNOWN..CARD_SPECIFIC to CARD_UNKNOWN before indexing, and only the "Present"
     * entry is ever tested.
     */
    private static final String[] stateStrings = { "Unknown", "Absent", "Present", "Swallowed", "Powered", "Negotiable", "Specific" };
    private static final String[] powerActionStrings = { "Power Down", "Cold Reset", "Warm Reset" };
    /**
     * Line budget for logMsg: once the response view holds more lines than this, it is scrolled so
     * that only the last MAX_LINES lines stay in view.
     */
    private static final int MAX_LINES = 25;
    /**
     * Action of the permission broadcast. The PendingIntent and the receiver's filter both use
     * this same string, so the system's permission reply is delivered to mReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Reader handle created in onCreate. OpenTask opens it, while CloseTask and onDestroy close
     * it. The power, protocol and transmit calls on it are made from background threads.
     */
    private Reader mReader;
    private UsbManager mManager;
    /**
     * Device from the last permission, attach or detach broadcast. The loops in the receiver
     * declare a local with this same name, so only the assignments after those loops write this
     * field.
     */
    private UsbDevice device;
    /**
     * Broadcast the system sends with the permission answer. It is created mutable so that the
     * system can add the device and permission-granted extras to it.
     */
    private PendingIntent mPermissionIntent;

    /**
     * Model key taken from the launching intent. Only "acr39u_nd" and "acr39u_nf" change the
     * pictures; any other value, including this empty default, leaves the image as the layout set
     * it.
     */
    private String device_model = "";
    /**
     * Name of a supported reader found in the device list, or the initial empty literal when none
     * has been found. The != "" tests compare references, so they treat only that initial literal
     * as unset.
     */
    private String deviceName = "";
    /**
     * Current step of the read chain. Every step is assigned from a string literal, and
     * onProgressUpdate matches steps with ==, which works because equal literals share one
     * interned instance.
     */
    private String type_apdu = "";


    /**
     * Filled by onProgressUpdate and sent as extras only when the whole chain finishes. The ID and
     * names are cleared at each read start; the dates, gender, issuer and reference number are
     * overwritten whenever their step is reached.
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
     * Only card_address is cleared at read start. The moo through province fields are set only by
     * an eight-part address split. An empty card_address at the end blocks the hand-off, so parts
     * left from an earlier card are never sent.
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
    String card_reference_number = "";

    /**
     * Collects the photo as 20 chunks of 255 bytes in step order, 5100 bytes in all, which
     * BitmapFactory decodes at the end. SetProtocolTask replaces the stream at each read start.
     */
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

    private ImageButton imageButton;

    private Button mOpenButton;
    private Button mReadButton;

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for permission again whenever a reader name is known, so coming back to this screen
        // reopens the reader. On first launch, onCreate's loop has already asked once before this
        // runs.
        if(this.deviceName != ""){
            startAuthen(this.deviceName);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device);

        // Launch extras. device_model keeps its empty default when the key is absent.
        Bundle dataBundle = getIntent().getExtras();

        if(dataBundle.getString("device_model") != null){
            device_model = dataBundle.getString("device_model");
        }

        if(dataBundle.getString("title") != null){
            dataBundle.getString("title");
        }


        // Until a reader is open, the picture shows the scan-device state. Every later state
        // change picks its picture with the same two-model test.
        imageButton = findViewById(R.id.imageButton);

        if(device_model.equals("acr39u_nd")){
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nd_scan_device));
        }else if(device_model.equals("acr39u_nf")){
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nf_scan_device));
        }






        // Get USB manager
        mManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // Initialize reader
        mReader = new Reader(mManager);
        // Called by the reader library when the card state in a slot changes. Views are changed
        // through runOnUiThread, so they are only touched on the main thread.
        mReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {

            @Override
            public void onStateChange(int slotNum, int prevState, int currState) {
                try {
                    // The clamp keeps the index inside stateStrings, so any state past
                    // CARD_SPECIFIC is shown as Unknown.
                    if (currState < Reader.CARD_UNKNOWN || currState > Reader.CARD_SPECIFIC) {
                        currState = Reader.CARD_UNKNOWN;
                    }
                    // Create output string
                    final String outputString = stateStrings[currState];

                    runOnUiThread(() -> {
                        // Only the Present state shows card found; every other state shows card
                        // not found. Both branches leave Read enabled.
                        if(outputString.equals("Present")){
                            mResponseTextView2.setText(R.string.card_found);
                            mResponseTextView.setText(R.string.card_found);
                            mReadButton.setEnabled(true);
                        }else{
                            mResponseTextView2.setText(R.string.card_not_found);
                            mResponseTextView.setText(R.string.card_not_found);
                            mReadButton.setEnabled(true);
                        }
                    });
                } catch (Exception e) {
                    // A failure in the listener is printed and shown briefly as a toast on the
                    // main thread; the status texts keep their earlier values.
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(USBCardReaderActivity.this,e.getMessage(),  Toast.LENGTH_SHORT).show());
                }

            }
        });


        // Register receiver for USB permission
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
        // One receiver handles the permission reply and the attach and detach events. It is
        // registered before the loop below asks for permission, so the reply has a receiver to
        // arrive at.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(mReceiver, filter);
        // The text views are looked up before the loop because startAuthen's no-reader branch and
        // the callbacks that follow write to them.
        mResponseTextView = findViewById(R.id.responseTextView);
        mResponseTextView2 = findViewById(R.id.responseTextView2);
        // Every supported reader in the list gets a permission request. deviceName ends up as the
        // last one found, which the Open button and onResume use afterwards.
        for (UsbDevice device : mManager.getDeviceList().values()) {
            if (mReader.isSupported(device)) {
                deviceName = device.getDeviceName();
                startAuthen(deviceName);
            }
        }

        // Register click listener for open button
        mOpenButton = findViewById(R.id.openButton);
        // Open asks for permission again for the known reader. When no reader is known,
        // startAuthen shows the not-ready state instead.
        mOpenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAuthen(deviceName);
            }

        });

        // Register click listener for read button
        mReadButton = findViewById(R.id.readButton);
        // Read stays enabled here even before a reader is open. A press then fails in PowerTask,
        // which shows card not found and enables Read again.
        mReadButton.setEnabled(true);
        mReadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Create power parameters
                PowerParams params = new PowerParams();
                // Slot 0 is the only slot this screen uses; every params object in the read chain
                // names it.
                params.slotNum = 0;
                // The warm reset powers the card and returns its ATR. PowerTask goes on to the
                // protocol step only when that ATR is not null.
                params.action = Reader.CARD_WARM_RESET;

                // Read stays disabled until this read ends, so that only one chain runs.
                mReadButton.setEnabled(false);
                // Connect to card
                new PowerTask().execute(params);
            }

        });

        // Back closes this screen through the normal back handling; the reader is closed in
        // onDestroy.
        Button back_button = findViewById(R.id.backButton);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Keeps the soft keyboard hidden while this screen is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Requests USB permission for the reader with the given device name,
     * or shows the "reader not ready" state when no reader is known.
     */
    private void startAuthen(String deviceName){
        // Reference test: only the initial empty literal counts as "no reader known".
        if(deviceName != ""){
            for (UsbDevice device : mManager.getDeviceList().values()) {
                // Matches by name against the current device list, because a remembered name may
                // no longer be attached. When nothing matches, no request is made and the UI is
                // left unchanged.
                if (deviceName.equals(device.getDeviceName())) {
                    // The answer comes back later as the ACTION_USB_PERMISSION broadcast handled
                    // by mReceiver. The break stops the loop at the first device with this name.
                    mManager.requestPermission(device, mPermissionIntent);
                    break;
                }
            }
        }else{
            // With no reader known, this shows Open so the user can retry, hides Read, and sets
            // the not-ready text and the insert-card picture for the model.
            mOpenButton.setVisibility(View.VISIBLE);
            mReadButton.setVisibility(View.INVISIBLE);
            mResponseTextView.setText(R.string.card_reader_not_ready);

            if(device_model.equals("acr39u_nd")){
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nd_insert_card));
            }else if(device_model.equals("acr39u_nf")){
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nf_insert_card));
            }
        }
    }

    /**
     * Status text views. The state listener writes both of them; all other code writes only
     * mResponseTextView.
     */
    private TextView mResponseTextView;
    private TextView mResponseTextView2;


    /**
     * Scrolls the output text view when it holds more than the maximum number of lines.
     *
     * @param msg the message (not displayed).
     */
    private void logMsg(String msg) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("[dd-MM-yyyy HH:mm:ss]: ");
            Date date = new Date();

            // The timestamp format, date and current text are computed but not shown; only the
            // scroll step below changes the view.
            String word = mResponseTextView.getText().toString();

            // If the max line was reached, scroll to keep the latest lines visible
            int lineCount = mResponseTextView.getLineCount();
            if (lineCount > MAX_LINES) {
                mResponseTextView.scrollTo(0, (lineCount - MAX_LINES) * mResponseTextView.getLineHeight());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Convert a hex string to a byte array.
     *
     * @param s the string that will be converted.
     * @return the byte array.
     */
    private byte[] toByteArray(String s) {

        try {
            int i, j;
            int len;
            byte[] bytes;

            len = 0;

            // The first pass counts hex digits only. Spaces and all other characters are skipped,
            // so "00 A4 04" counts 6 digits.
            for (i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (((c >= '0') && (c <= '9')) ||
                        ((c >= 'A') && (c <= 'F')) ||
                        ((c >= 'a') && (c <= 'f'))) {
                    len++;
                }
            }

            // (len + 1) / 2 rounds up: 6 digits give 3 bytes, and an odd count of 3 digits gives 2
            // bytes.
            bytes = new byte[(len + 1) / 2];

            i = 0;
            j = 0;

            // nibble 1 means the next digit fills the high half of a new byte. For example, "A4"
            // first stores 0xA0, then ORs in 0x4 to get 0xA4 and moves to the next byte.
            int nibble = 1;
            while (i < s.length()) {
                int digit = -1;

                char c = s.charAt(i);
                if ((c >= '0') && (c <= '9')) {
                    digit = c - '0';
                } else if ((c >= 'A') && (c <= 'F')) {
                    digit = c - 'A' + 10;
                } else if ((c >= 'a') && (c <= 'f')) {
                    digit = c - 'a' + 10;
                }

                if (digit >= 0) {
                    // An odd final digit is left in the high half with a zero low half, so "ABC"
                    // gives 0xAB, 0xC0.
                    if (nibble == 1) {
                        bytes[j] = (byte) (digit << 4);
                        nibble = 0;
                    } else {
                        bytes[j] |= (byte) (digit);
                        j++;
                        nibble = 1;
                    }
                }
                i++;
            }
            return bytes;
        } catch (Exception e) {
            // Any exception, such as a null string failing on length(), returns null to the
            // caller.
            return null;
        }
    }

    /**
     * A BroadcastReceiver that handles USB runtime permission and
     * USB attached/detached intents. When the USB runtime permission is granted,
     * then this receiver will try opening the card reader.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Permission reply: the device extra tells which reader the answer is for.
                if (ACTION_USB_PERMISSION.equals(action)) {
                    // Each branch locks on the receiver object itself.
                    synchronized (this) {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Opening runs in OpenTask, off the main thread. A grant without a device
                        // extra does nothing.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                //call method to set up device communication
                                new OpenTask().execute(device);
                            }
                        } else {
                            // On denial, this brings back the Open button so the user can ask
                            // again, and shows a Thai prompt in the status text.
                            mOpenButton.setVisibility(View.VISIBLE);
                            mReadButton.setVisibility(View.INVISIBLE);
                            mResponseTextView.setText("โปรดอนุญาตการเชื่อมต่อเครื่องอ่าน");
                        }
                    }
                } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                    synchronized (this) {
                        // Refreshes deviceName from the readers still attached. When none are left
                        // it keeps the old name; when several are attached, the last one in the
                        // list wins.
                        for (UsbDevice device : mManager.getDeviceList().values()) {
                            if (mReader.isSupported(device)) {
                                deviceName = device.getDeviceName();
                            }
                        }
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Only the removal of the reader this activity opened resets the UI and
                        // closes the handle. Removing any other device only refreshes deviceName.
                        if (device != null && device.equals(mReader.getDevice())) {
                            mOpenButton.setVisibility(View.VISIBLE);
                            mReadButton.setVisibility(View.INVISIBLE);
                            mResponseTextView.setText(R.string.read_card);
                            if(device_model.equals("acr39u_nd")){
                                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nd_scan_device));
                            }else if(device_model.equals("acr39u_nf")){
                                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nf_scan_device));
                            }
                            // The close runs in the background, like the open.
                            new CloseTask().execute();
                        }
                    }
                }else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                    synchronized (this) {
                        for (UsbDevice device : mManager.getDeviceList().values()) {
                            if (mReader.isSupported(device)) {
                                deviceName = device.getDeviceName();
                            }
                        }
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // The reader is reopened only when the attached device equals the device
                        // the reader handle reports.
                        if (device.equals(mReader.getDevice())) {
                            mOpenButton.setVisibility(View.INVISIBLE);
                            mReadButton.setVisibility(View.VISIBLE);
                            mReadButton.setEnabled(true);
                            mResponseTextView.setText(R.string.read_card);
                            if(device_model.equals("acr39u_nd")){
                                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nd_insert_card));
                            }else if(device_model.equals("acr39u_nf")){
                                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nf_insert_card));
                            }
                            // Reopens in the background. OpenTask's success path sets the same
                            // buttons and picture again.
                            new OpenTask().execute(device);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in the branches above falls back to the Open layout with the
                // insert-card picture, and prints the trace.
                synchronized (this) {
                    mOpenButton.setVisibility(View.VISIBLE);
                    mReadButton.setVisibility(View.INVISIBLE);
                    if(device_model.equals("acr39u_nd")){
                        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nd_insert_card));
                    }else if(device_model.equals("acr39u_nf")){
                        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nf_insert_card));
                    }
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Releases the reader and the receiver registered in onCreate. Each onCreate registration
        // is matched by this single unregister.
        mReader.close();
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Opens the reader on a background thread and returns the exception, or null, so the
     * main-thread callback can pick the UI.
     */
    private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {

        @Override
        protected Exception doInBackground(UsbDevice... params) {
            Exception result = null;
            try {
                // params[0] is the one device passed to execute.
                mReader.open(params[0]);
            } catch (Exception e) {
                result = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Exception result) {
            // Only success changes the UI: the reader's name is shown, Read becomes visible and
            // enabled, and Open is removed from the layout. On failure the screen stays as it was.
            if (result == null) {
                mResponseTextView.setText(mReader.getReaderName());
                mReadButton.setEnabled(true);
                mReadButton.setVisibility(View.VISIBLE);
                mOpenButton.setVisibility(View.GONE);
                if(device_model.equals("acr39u_nd")){
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nd_insert_card));
                }else if(device_model.equals("acr39u_nf")){
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nf_insert_card));
                }
            }
        }

    }

    /**
     * Closes the reader off the main thread and reports nothing back.
     */
    private class CloseTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mReader.close();
            return null;
        }

    }

    /**
     * Slot and power action passed from the Read button to PowerTask.
     */
    private class PowerParams {
        public int slotNum;
        public int action;
    }

    /**
     * Carries either the ATR or the exception from the power call back to the main thread.
     */
    private class PowerResult {
        public byte[] atr;
        public Exception e;
    }


    /**
     * First link of the read chain: it powers the card in the given slot and, when that yields an
     * ATR, starts SetProtocolTask.
     */
    private class PowerTask extends AsyncTask<PowerParams, Void, PowerResult> {

        @Override
        protected PowerResult doInBackground(PowerParams... params) {
            PowerResult result = new PowerResult();
            try {
                // Runs on a background thread; any exception is stored for onPostExecute rather
                // than thrown.
                result.atr = mReader.power(params[0].slotNum, params[0].action);
            } catch (Exception e) {
                result.e = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(PowerResult result) {
            // A power failure shows card not found and re-enables Read, so the user can try the
            // whole chain again.
            if (result.e != null) {
                mResponseTextView.setText(R.string.card_not_found);
                mReadButton.setEnabled(true);
                if(device_model.equals("acr39u_nd")){
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nd_insert_card));
                }else if(device_model.equals("acr39u_nf")){
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nf_insert_card));
                }
            } else {
                // Without an ATR the chain cannot go on to the protocol step.
                if (result.atr != null) {
                    // Create set protocol parameters
                    SetProtocolParams params = new SetProtocolParams();
                    params.slotNum = 0;
                    // Asks for protocol T=0. SetProtocolTask sends commands only if the reader
                    // accepts this.
                    params.preferredProtocols = Reader.PROTOCOL_T0;

                    // Connect to card
                    new SetProtocolTask().execute(params);
                } else {
                    // With no ATR the chain ends here. logMsg only scrolls the view, so the status
                    // text does not change.
                    logMsg("ATR: None");
                    mReadButton.setEnabled(true);
                }
            }
        }

    }

    /**
     * Slot and preferred protocol passed from PowerTask to SetProtocolTask.
     */
    private class SetProtocolParams {
        public int slotNum;
        public int preferredProtocols;
    }

    /**
     * activeProtocol is stored, but only the exception decides the next step.
     */
    private class SetProtocolResult {
        public int activeProtocol;
        public Exception e;
    }

    /**
     * Second link: sets the protocol off the main thread, then on success clears the card data and
     * sends the first command.
     */
    private class SetProtocolTask extends AsyncTask<SetProtocolParams, Void, SetProtocolResult> {

        @Override
        protected SetProtocolResult doInBackground(SetProtocolParams... params) {
            SetProtocolResult result = new SetProtocolResult();
            try {
                // The protocol the reader chose is returned; any failure is kept in result.e
                // instead.
                result.activeProtocol = mReader.setProtocol(params[0].slotNum, params[0].preferredProtocols);
            } catch (Exception e) {
                result.e = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(SetProtocolResult result) {
            if (result.e != null) {
                // A protocol failure shows a Thai read-error text tagged 101 with the scan-device
                // picture, re-enables Read and ends the chain.
                mResponseTextView.setText("เกิดข้อผิดพลาดในการอ่านบัตร [101]!!");
                mReadButton.setEnabled(true);
                if(device_model.equals("acr39u_nd")){
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nd_scan_device));
                }else if(device_model.equals("acr39u_nf")){
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nf_scan_device));
                }
            } else {
                // Each command is one line of spaced hex text, which toByteArray turns into bytes.
                // No command in this file contains a newline, so each TransmitTask sends exactly
                // one command.
                String apdu = "00 A4 04 00 08 A0 00 00 00 54 48 00 01";
                TransmitParams params = new TransmitParams();
                params.slotNum = 0;
                // A negative control code makes TransmitTask call transmit rather than control;
                // every TransmitParams built in this file sets -1.
                params.controlCode = -1;

                // A fresh stream drops photo chunks from an earlier read. The ID, the names and the
                // address are cleared here, so a field this card fails to give stays empty rather
                // than keeping an earlier card's value.
                outputStream = new ByteArrayOutputStream();
                card_id = "";
                card_address = "";
                card_th_title = card_th_firstname = card_th_middlename = card_th_lastname = "";
                card_en_title = card_en_firstname = card_en_middlename = card_en_lastname = "";
                imageButton.setImageResource(R.drawable.reading);

                // 1. SELECT
                type_apdu =  "SELECT";
                // The step was just set to SELECT. That also restarts a chain that stopped midway
                // during an earlier read, since the chain resumes from whatever step type_apdu
                // holds.
                params.commandString = apdu;
                new TransmitTask().execute(params);
            }
        }

    }

    /**
     * Slot and command text, plus controlCode: below zero means a transmit to the card, otherwise
     * a control call with that code.
     */
    private class TransmitParams {
        public int slotNum;
        public int controlCode;
        public String commandString;
    }

    /**
     * One command's bytes and the reply, or the exception that stopped it. response is the task's
     * 300-byte buffer, of which only the first responseLength bytes came from the reader.
     */
    private class TransmitProgress {
        public byte[] command;
        public int commandLength;
        public byte[] response;
        public int responseLength;
        public Exception e;
    }

    /**
     * Sends the newline-separated commands in commandString one by one on a background thread, and
     * publishes each reply to onProgressUpdate on the main thread, which then drives the next
     * step.
     */
    private class TransmitTask extends AsyncTask<TransmitParams, TransmitProgress, Void> {

        @Override
        protected Void doInBackground(TransmitParams... params) {
            TransmitProgress progress = new TransmitProgress();

            byte[] command;
            byte[] response;
            int responseLength;

            // Each task gets a fresh 300-byte buffer, so bytes past a short reply are zero rather
            // than left over from an earlier reply. The size exceeds the largest 255-byte chunk
            // read below.
            response = new byte[300];

            int i = 0;
            int j;
            do {
                // For example, with "A\nB" the first pass sends A and moves i past the newline;
                // the second pass finds no newline and sends B, j is then -1, and the loop ends.
                j = params[0].commandString.indexOf('\n', i);
                if (j >= 0) {
                    command = toByteArray(params[0].commandString.substring(i, j));
                    i = j + 1;
                } else {
                    command = toByteArray(params[0].commandString.substring(i));
                }

                try {
                    // The controlCode sign picks the call; both calls write into the same response
                    // buffer and return the reply length.
                    if (params[0].controlCode < 0) {
                        responseLength = mReader.transmit(params[0].slotNum, command, command.length, response, response.length);
                    } else {
                        responseLength = mReader.control(params[0].slotNum, params[0].controlCode, command, command.length, response, response.length);
                    }
                    progress.command = command;
                    progress.commandLength = command.length;
                    progress.response = response;
                    progress.responseLength = responseLength;
                    progress.e = null;
                } catch (Exception e) {
                    // On failure the progress carries only the exception, which makes
                    // onProgressUpdate end the chain.
                    progress.command = null;
                    progress.commandLength = 0;
                    progress.response = null;
                    progress.responseLength = 0;
                    progress.e = e;
                }

                // The same progress object is published for every command. With one command per
                // task, as here, it is read once.
                publishProgress(progress);
            } while (j >= 0);
            return null;
        }

        @Override
        protected void onProgressUpdate(TransmitProgress... progress) {
            try {
                // An error ends the chain: Read is enabled again and the ready picture is shown.
                // type_apdu keeps the failed step until the next read sets SELECT.
                if (progress[0].e != null) {
                    mResponseTextView.setText(R.string.card_error);
                    mReadButton.setEnabled(true);
                    if(device_model.equals("acr39u_nd")){
                        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nd_ready));
                    }else if(device_model.equals("acr39u_nf")){
                        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nf_ready));
                    }
                } else {
                    // Each branch below matches the current step, sets the next one, starts one
                    // TransmitTask and returns, so each progress moves the chain forward by
                    // exactly one command.
                    mResponseTextView.setText(R.string.card_reading);
                    String apdu = "";
                    TransmitParams params = new TransmitParams();
                    params.slotNum = 0;
                    params.controlCode = -1;

                    // After SELECT, steps come in pairs: a command tagged with a field name, then
                    // one tagged GET plus that name, whose reply is decoded into the field. The
                    // pairs run CID, TH, EN, BIRTH DATE, GENDER, CARD ISSUER, ISSUE DATE, EXPIRE
                    // DATE, REFERENCE NUMBER, ADDRESS, then PHOTO1 to PHOTO20, for 61 commands in
                    // all.
                    if(type_apdu ==  "SELECT"){
                        type_apdu =  "CID";

                        // Card ID
                        apdu = "80 B0 00 04 02 00 0D";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return;
                    }

                    if(type_apdu ==  "CID"){
                        type_apdu =  "GET CID";

                        // Card ID
                        apdu = "00 C0 00 00 0D";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return  ;
                    }

                    if(type_apdu ==  "GET CID"){
                        // The first 13 bytes of the reply are decoded as TIS-620 text. If the
                        // reply is shorter, zero bytes from the fresh buffer end up in the tail of
                        // the string.
                        String aString = new String(progress[0].response, 0, 13, Charset.forName("tis-620"));
                        card_id = aString;
                        type_apdu =  "TH";

                        apdu = "80 B0 00 11 02 00 64";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "TH"){
                        type_apdu =  "GET TH";

                        // fullname TH
                        apdu = "00 C0 00 00 64";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET TH"){
                        String aString = new String(progress[0].response, 0, 100, Charset.forName("tis-620"));
                        // Only a split into exactly four parts (title, first, middle and last
                        // name) updates the Thai name fields. Any other count leaves them empty,
                        // as the read's start set them. Nothing is trimmed, so text after the last
                        // '#' stays in the last name.
                        String[] arrOfStr = aString.split("#");
                        // Java's split drops trailing empty parts. "t#f##l" gives four parts with
                        // an empty middle name, but "t#f#l#" gives three, so in that case the
                        // names stay empty.
                        if(arrOfStr.length ==  4){
                            card_th_title = arrOfStr[0];
                            card_th_firstname = arrOfStr[1];
                            card_th_middlename = arrOfStr[2];
                            card_th_lastname = arrOfStr[3];
                        }
                        type_apdu =  "EN";

                        apdu = "80 B0 00 75 02 00 64";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "EN"){
                        type_apdu =  "GET EN";

                        // fullname EN
                        apdu = "00 C0 00 00 64";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET EN"){
                        String aString = new String(progress[0].response, 0, 100, Charset.forName("tis-620"));
                        // The English name follows the same four-part rule. A different part count
                        // leaves the English fields empty, as the read's start set them.
                        String[] arrOfStr = aString.split("#");
                        if(arrOfStr.length ==  4){
                            card_en_title = arrOfStr[0];
                            card_en_firstname = arrOfStr[1];
                            card_en_middlename = arrOfStr[2];
                            card_en_lastname = arrOfStr[3];
                        }
                        type_apdu =  "BIRTH DATE";

                        apdu = "80 B0 00 D9 02 00 08";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "BIRTH DATE"){
                        type_apdu =  "GET BIRTH DATE";

                        // Birth date
                        apdu = "00 C0 00 00 08";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET BIRTH DATE"){
                        // The birth date is the first 8 bytes of the reply, kept as unparsed text.
                        String aString = new String(progress[0].response, 0, 8, Charset.forName("tis-620"));
                        card_birth_date = aString;
                        type_apdu =  "GENDER";

                        apdu = "80 B0 00 E1 02 00 01";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GENDER"){
                        type_apdu =  "GET GENDER";

                        // Gender
                        apdu = "00 C0 00 00 01";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET GENDER"){
                        // Gender is the first byte of the reply, kept as a one-character string.
                        String aString = new String(progress[0].response, 0, 1, Charset.forName("tis-620"));
                        card_gender = aString;
                        type_apdu =  "CARD ISSUER";

                        apdu = "80 B0 00 F6 02 00 64";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "CARD ISSUER"){
                        type_apdu =  "GET CARD ISSUER";

                        // Card Issuer
                        apdu = "00 C0 00 00 64";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET CARD ISSUER"){
                        // The issuer keeps all 100 decoded bytes, so any bytes after the text,
                        // including zeros past a short reply, stay in the string.
                        String aString = new String(progress[0].response, 0, 100, Charset.forName("tis-620"));
                        card_issuer = aString;
                        type_apdu =  "ISSUE DATE";

                        // Card ISSUE DATE
                        apdu = "80 B0 01 67 02 00 08";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "ISSUE DATE"){
                        type_apdu =  "GET ISSUE DATE";

                        // Card ISSUE DATE
                        apdu = "00 C0 00 00 08";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET ISSUE DATE"){
                        // The issue date is the first 8 bytes of the reply, kept as unparsed text,
                        // like the birth date.
                        String aString = new String(progress[0].response, 0, 8, Charset.forName("tis-620"));
                        card_issue_date = aString;
                        type_apdu =  "EXPIRE DATE";


                        // Card EXPIRE DATE
                        apdu = "80 B0 01 6F 02 00 08";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;

                    }

                    if(type_apdu ==  "EXPIRE DATE"){
                        type_apdu =  "GET EXPIRE DATE";

                        // Card EXPIRE DATE
                        apdu = "00 C0 00 00 08";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET EXPIRE DATE"){
                        // The expiry date is also 8 bytes of unparsed text. Nothing here compares
                        // it with the current date.
                        String aString = new String(progress[0].response, 0, 8, Charset.forName("tis-620"));
                        card_expire_date = aString;
                        type_apdu =  "REFERENCE NUMBER";


                        // Card REFERENCE NUMBER
                        apdu = "80 B0 00 E2 02 00 14";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "REFERENCE NUMBER"){
                        type_apdu =  "GET REFERENCE NUMBER";

                        apdu = "00 C0 00 00 14";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET REFERENCE NUMBER"){
                        // The reference number keeps the first 20 bytes of the reply as text.
                        String aString = new String(progress[0].response, 0, 20, Charset.forName("tis-620"));
                        card_reference_number = aString;
                        type_apdu =  "ADDRESS";


                        // Card ADDRESS
                        apdu = "80 B0 15 79 02 00 64";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);

                        return ;
                    }

                    if(type_apdu ==  "ADDRESS"){
                        type_apdu =  "GET ADDRESS";

                        apdu = "00 C0 00 00 64";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);

                        return ;
                    }

                    if(type_apdu ==  "GET ADDRESS"){
                        String aString = new String(progress[0].response, 0, 100, Charset.forName("tis-620"));
                        // The address is split on '#' like the names, but it needs exactly eight
                        // parts.
                        String[] arrOfStr = aString.split("#");
                        // The first part goes to card_address, which the final check uses to
                        // decide whether the whole read counts as a success.
                        if(arrOfStr.length == 8){
                            card_address = arrOfStr[0];
                            card_address_moo = arrOfStr[1];
                            card_address_lane = arrOfStr[2];
                            card_address_soi = arrOfStr[3];
                            card_address_road = arrOfStr[4];
                            card_address_tumbol = arrOfStr[5];
                            card_address_amphur = arrOfStr[6];
                            card_address_province = arrOfStr[7];
                        }

                        // The photo is read in twenty numbered command pairs, and each GET step
                        // appends one chunk to outputStream.
                        type_apdu =  "PHOTO1";


                        apdu = "80 B0 01 7B 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }
                    if(type_apdu ==  "PHOTO1"){
                        type_apdu =  "GET PHOTO1";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO1"){
                        // Copies the first 255 bytes of the reply buffer whatever responseLength
                        // was, so each chunk always adds 255 bytes.
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO2";

                        apdu = "80 B0 02 7A 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO2"){
                        type_apdu =  "GET PHOTO2";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO2"){
                        // Chunks are appended in step order, so the photo bytes depend on the
                        // steps running in exactly this sequence.
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO3";

                        apdu = "80 B0 03 79 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO3"){
                        type_apdu =  "GET PHOTO3";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO3"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO4";

                        apdu = "80 B0 04 78 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO4"){
                        type_apdu =  "GET PHOTO4";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO4"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO5";

                        apdu = "80 B0 05 77 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO5"){
                        type_apdu =  "GET PHOTO5";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO5"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO6";

                        apdu = "80 B0 06 76 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO6"){
                        type_apdu =  "GET PHOTO6";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO6"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO7";

                        apdu = "80 B0 07 75 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    // From PHOTO7 on, the same pattern repeats; only the command bytes differ from
                    // pair to pair.
                    if(type_apdu ==  "PHOTO7"){
                        type_apdu =  "GET PHOTO7";
                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO7"){
                        outputStream.write(progress[0].response, 0, 255);

                        type_apdu =  "PHOTO8";
                        apdu = "80 B0 08 74 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;

                    }

                    if(type_apdu ==  "PHOTO8"){
                        type_apdu =  "GET PHOTO8";
                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;

                    }

                    if(type_apdu ==  "GET PHOTO8"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO9";

                        apdu = "80 B0 09 73 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;

                    }
                    if(type_apdu ==  "PHOTO9"){
                        type_apdu =  "GET PHOTO9";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO9"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO10";

                        apdu = "80 B0 0A 72 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO10"){
                        type_apdu =  "GET PHOTO10";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO10"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO11";

                        apdu = "80 B0 0B 71 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO11"){
                        type_apdu =  "GET PHOTO11";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO11"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO12";

                        apdu = "80 B0 0C 70 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO12"){
                        type_apdu =  "GET PHOTO12";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO12"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO13";

                        apdu = "80 B0 0D 6F 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO13"){
                        type_apdu =  "GET PHOTO13";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    // After the thirteenth chunk, 13 × 255 = 3315 bytes have been gathered.
                    if(type_apdu ==  "GET PHOTO13"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO14";

                        apdu = "80 B0 0E 6E 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO14"){
                        type_apdu =  "GET PHOTO14";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO14"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO15";

                        apdu = "80 B0 0F 6D 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO15"){
                        type_apdu =  "GET PHOTO15";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO15"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO16";

                        apdu = "80 B0 10 6C 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO16"){
                        type_apdu =  "GET PHOTO16";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    // The sixteenth chunk brings the total to 4080 bytes.
                    if(type_apdu ==  "GET PHOTO16"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO17";

                        apdu = "80 B0 11 6B 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO17"){
                        type_apdu =  "GET PHOTO17";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO17"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO18";

                        apdu = "80 B0 12 6A 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO18"){
                        type_apdu =  "GET PHOTO18";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO18"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO19";

                        apdu = "80 B0 13 69 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO19"){
                        type_apdu =  "GET PHOTO19";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "GET PHOTO19"){
                        outputStream.write(progress[0].response, 0, 255);
                        type_apdu =  "PHOTO20";

                        apdu = "80 B0 14 68 02 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    if(type_apdu ==  "PHOTO20"){
                        type_apdu =  "GET PHOTO20";

                        apdu = "00 C0 00 00 FF";
                        params.commandString = apdu;
                        new TransmitTask().execute(params);
                        return ;
                    }

                    // The last chunk brings the photo to 20 × 255 = 5100 bytes.
                    if(type_apdu ==  "GET PHOTO20"){
                        outputStream.write(progress[0].response, 0, 255);
                        // An empty step matches no branch, so any later progress would only set
                        // the reading text.
                        type_apdu =  "";

                        byte[] outphoto = outputStream.toByteArray();
                        // decodeByteArray returns null when the bytes are not an image it can
                        // decode; a null bitmap is still put into the intent below.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(outphoto,0,outphoto.length);
                        if(device_model.equals("acr39u_nd")){
                            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nd_ready));
                        }else if(device_model.equals("acr39u_nf")){
                            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nf_ready));
                        }

                        // Read is enabled again whether or not the hand-off happens, so another
                        // card can be read.
                        mReadButton.setEnabled(true);

                        // Compares against the literal set at read start, so this is true whenever
                        // the address step kept that value. An error is shown and no activity is
                        // started.
                        if(card_address ==  ""){
                            mResponseTextView.setText(R.string.card_error);
                        }else{
                            mResponseTextView.setText(R.string.card_read_finish);

                            // open the DOPA check screen with the card data
                            Intent intent = new Intent(USBCardReaderActivity.this, CheckDopaActivity.class);
                            // disable the transition animation
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // add data to the intent
                            intent.putExtra("card_id", card_id);
                            intent.putExtra("card_th_title", card_th_title);
                            intent.putExtra("card_th_firstname", card_th_firstname);
                            intent.putExtra("card_th_middlename", card_th_middlename);
                            intent.putExtra("card_th_lastname", card_th_lastname);

                            intent.putExtra("card_en_title", card_en_title);
                            intent.putExtra("card_en_firstname", card_en_firstname);
                            intent.putExtra("card_en_middlename", card_en_middlename);
                            intent.putExtra("card_en_lastname", card_en_lastname);

                            // The decoded Bitmap, possibly null, travels as a Parcelable extra
                            // alongside the text fields.
                            intent.putExtra("BitmapImage", bitmap);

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

                            // The chain ends here. This screen stays under the new one, and the
                            // reader is left open.
                            startActivity(intent);

                        }

                    }

                }
            }catch (Exception e){
                // Any exception while decoding a reply or starting the next step, such as a failed
                // charset lookup or chunk write, ends the chain the same way as a transmit error.
                mResponseTextView.setText(R.string.card_error);
                mReadButton.setEnabled(true);

                if(device_model.equals("acr39u_nd")){
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nd_ready));
                }else if(device_model.equals("acr39u_nf")){
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.acr39u_nf_ready));
                }


            }
        }

    }




}
