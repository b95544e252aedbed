/*
 * Drives the ID-card reading screens end to end under Robolectric. A card is put in a CardSlots
 * slot keyed by the USB device name or the Bluetooth address, and the reader screen is opened
 * through device selection. A tap on Read must then start CheckDopaActivity with the card's fields
 * as extras. The USB path builds a UsbDevice from a parcel and grants it permission by broadcast,
 * while the Bluetooth path goes scan, pick, connect, bond, open and read. Slots are static and
 * outlive a test, so every test ends by emptying both keys.
 */
package th.co.torlario.thaiidpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.CardSlots;
import stubs.device.SmartCard;
import stubs.device.ThaiIdCard;
import stubs.device.ThaiIdCard.Field;
import th.co.torlario.thaiidpass.ui.login.BluetoothCardReaderActivity;
import th.co.torlario.thaiidpass.ui.login.BluetoothDeviceScanActivity;
import th.co.torlario.thaiidpass.ui.login.CheckDopaActivity;
import th.co.torlario.thaiidpass.ui.login.SelectDeviceActivity;
import th.co.torlario.thaiidpass.ui.login.USBCardReaderActivity;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    /**
     * Slot key for the USB reader; it is also the device name written into the parcel, so the card
     * sits under the name the reader screen sees.
     */
    private static final String USB_NAME = "/dev/bus/usb/001/002";
    /**
     * Used both as the scanned device's address and as that reader's slot key.
     */
    private static final String BT_ADDRESS = "00:11:22:AA:BB:CC";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void emptySlots() {
        // Without this, a card left from one test would stop a later test from seeing "Card not
        // found".
        CardSlots.remove(USB_NAME);
        CardSlots.remove(BT_ADDRESS);
    }

    /**
     * Multi-part fields are joined with '#', and an empty part leaves two '#' side by side. The
     * photo is a real 40 by 50 grey JPEG, so the screen can produce the BitmapImage extra from it.
     */
    static ThaiIdCard card() {
        Bitmap face = Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // "นาย#สมชาย##ใจดี" splits into four parts: title, first name, an empty middle name and
        // last name. The address splits into eight parts, with the third and fourth empty,
        // matching the order of the address extras that CheckDopaTest hands on.
        return new ThaiIdCard()
                .with(Field.ID, "1101700203451")
                .with(Field.THAI_NAME, "นาย#สมชาย##ใจดี")
                .with(Field.ENGLISH_NAME, "Mr.#Somchai##Jaidee")
                .with(Field.BIRTH_DATE, "25300615")
                .with(Field.GENDER, "1")
                .with(Field.REFERENCE_NUMBER, "1234-56-78901234")
                .with(Field.ISSUER, "อำเภอคลองหลวง/ปทุมธานี")
                .with(Field.ISSUE_DATE, "25620110")
                .with(Field.EXPIRY_DATE, "25710614")
                .with(Field.ADDRESS, "99/1#หมู่ที่ 4###ถนนพหลโยธิน#ตำบลคลองหนึ่ง#อำเภอคลองหลวง#จังหวัดปทุมธานี")
                .photo(jpeg.toByteArray());
    }

    /** The card's fields as CheckDopaActivity receives them. */
    static void assertCardHandedOn(Intent check) {
        // Each check pins one split part to its extra; for example, the Thai name's first, second
        // and fourth parts land in title, first name and last name.
        assertEquals(CheckDopaActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("1101700203451", check.getStringExtra("card_id"));
        assertEquals("นาย", check.getStringExtra("card_th_title"));
        assertEquals("สมชาย", check.getStringExtra("card_th_firstname"));
        // Last name, province and reference number are trimmed, so these checks hold whether or
        // not the screen pads those values.
        assertEquals("ใจดี", check.getStringExtra("card_th_lastname").trim());
        assertEquals("Somchai", check.getStringExtra("card_en_firstname"));
        assertEquals("99/1", check.getStringExtra("card_address"));
        assertEquals("หมู่ที่ 4", check.getStringExtra("card_address_moo"));
        assertEquals("ถนนพหลโยธิน", check.getStringExtra("card_address_road"));
        assertEquals("จังหวัดปทุมธานี", check.getStringExtra("card_address_province").trim());
        assertEquals("25300615", check.getStringExtra("card_birth_date"));
        assertEquals("25620110", check.getStringExtra("card_issue_date"));
        assertEquals("25710614", check.getStringExtra("card_expire_date"));
        assertEquals("1234-56-78901234", check.getStringExtra("card_reference_number").trim());
        assertNotNull(check.getParcelableExtra("BitmapImage"));
    }

    /** Another registered person's card: its Thai name gives two parts, not four. */
    static ThaiIdCard secondCard() {
        // The English name is left unchanged, which is why the second reads still expect Somchai.
        return card().with(Field.ID, "3100600456782").with(Field.THAI_NAME, "นางสาว#สมหญิง");
    }

    /** The card whose photo reads fail: the chip answers them with a status word alone. */
    static SmartCard withUnreadablePhoto(ThaiIdCard card) {
        return new SmartCard() {
            @Override
            public byte[] atr() {
                return card.atr();
            }

            @Override
            public byte[] transmit(byte[] apdu) {
                // The offset comes from P1 and P2, high byte first: P1 0x01 and P2 0x7B give
                // 0x017B, the first offset that gets an error.
                int offset = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
                // Only READ BINARY commands (instruction byte 0xB0) with an offset in this
                // half-open range fail. Every other command, including the reads of the other
                // fields, reaches the wrapped card.
                boolean photo = apdu[1] == (byte) 0xB0 && offset >= 0x017B && offset < 0x1579;
                // The failing reply is just the two bytes 6F 00 with no data.
                return photo ? new byte[]{0x6F, 0x00} : card.transmit(apdu);
            }
        };
    }

    /** Taps Read and returns the screen the read opens. */
    private static Intent read(Activity reader) throws InterruptedException {
        reader.findViewById(R.id.readButton).performClick();
        // A one-slot array lets the lambda store the intent it found, since a lambda cannot assign
        // a local variable.
        Intent[] next = new Intent[1];
        // The start does not follow the click at once, so the test polls until a started activity
        // shows up.
        TestSupport.waitFor(() -> (next[0] = shadowOf(reader).getNextStartedActivity()) != null);
        return next[0];
    }

    /** An ACS reader on the USB bus, as the USB service lists it. */
    private UsbDevice usbReader() {
        // Values are written in the order UsbDevice.CREATOR reads them: the name, five ints, three
        // strings, a binder, an empty configuration array, then five more zero ints.
        Parcel parcel = Parcel.obtain();
        parcel.writeString(USB_NAME);
        parcel.writeInt(0x072F);
        parcel.writeInt(0xB100);
        parcel.writeInt(0);
        parcel.writeInt(0);
        parcel.writeInt(0);
        parcel.writeString("ACS");
        parcel.writeString("ACR39U ICC Reader");
        parcel.writeString("1.00");
        parcel.writeStrongBinder(new Binder());
        parcel.writeParcelableArray(new UsbConfiguration[0], 0);
        for (int i = 0; i < 5; i++) {
            parcel.writeInt(0);
        }
        // Rewinds so createFromParcel reads from the first value written.
        parcel.setDataPosition(0);
        UsbDevice device = UsbDevice.CREATOR.createFromParcel(parcel);
        // Passing true registers the device with permission already held, so the USB service lists
        // it to the reader screen.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Device selection's button for a model, and the screen it opens. */
    private Intent selectDevice(int button) {
        // A fresh SelectDeviceActivity each call means the returned intent is the one this click
        // produced.
        SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        select.findViewById(button).performClick();
        return shadowOf(select).getNextStartedActivity();
    }

    private USBCardReaderActivity openUsbReader(UsbDevice device) throws InterruptedException {
        Intent intent = selectDevice(R.id.imageButton1);
        assertEquals("acr39u_nd", intent.getStringExtra("device_model"));
        USBCardReaderActivity reader = Robolectric.buildActivity(USBCardReaderActivity.class, intent).setup().get();
        // The granted-permission broadcast carries the device. The screen opens the reader only
        // after it, and the Open button going away marks that opening has finished.
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        TestSupport.waitFor(() -> reader.findViewById(R.id.openButton).getVisibility() == android.view.View.GONE);
        return reader;
    }

    /**
     * Status line where the reader screen reports progress and errors.
     */
    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.responseTextView)).getText().toString();
    }

    @Test
    public void usbReaderReadsTheCardAndOpensTheDopaCheck() throws Exception {
        UsbDevice device = usbReader();
        CardSlots.insert(USB_NAME, card());
        USBCardReaderActivity reader = openUsbReader(device);
        // Read is tapped directly, not through read(), so the button's state can be checked while
        // the read is still running.
        reader.findViewById(R.id.readButton).performClick();
        // One read at a time: Read waits until this one ends.
        assertFalse(reader.findViewById(R.id.readButton).isEnabled());
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(reader).getNextStartedActivity()) != null);
        assertCardHandedOn(next[0]);
        // The status text and the re-enabled button together show that the read has ended.
        assertEquals("The card has been read", status(reader));
        assertTrue(reader.findViewById(R.id.readButton).isEnabled());

        // The next card's unsplit name is left empty, not taken from the card before.
        CardSlots.insert(USB_NAME, secondCard());
        // The slot's card is swapped with no reopen; the same screen reads the new card.
        Intent second = read(reader);
        assertEquals("3100600456782", second.getStringExtra("card_id"));
        // With only two name parts, the screen leaves both the title and the first name empty.
        assertEquals("", second.getStringExtra("card_th_firstname"));
        assertEquals("", second.getStringExtra("card_th_title"));
        assertEquals("Somchai", second.getStringExtra("card_en_firstname"));
    }

    @Test
    public void usbReaderWithoutCardSaysCardNotFound() throws Exception {
        // No card is inserted before Read, so the first status must be "Card not found".
        USBCardReaderActivity reader = openUsbReader(usbReader());
        reader.findViewById(R.id.readButton).performClick();
        TestSupport.waitFor(() -> status(reader).equals("Card not found"));
        // The card is inserted with no further tap, yet the status still turns to "Card found", so
        // the screen goes on watching after a failed read.
        CardSlots.insert(USB_NAME, card());
        TestSupport.waitFor(() -> status(reader).equals("Card found"));
    }

    @Test
    public void deviceSelectionOpensEachReaderScreen() {
        // The NF model reuses the USB screen with its own title, while S1 goes to the Bluetooth
        // scan.
        Intent nf = selectDevice(R.id.imageButton2);
        assertEquals(USBCardReaderActivity.class.getName(), nf.getComponent().getClassName());
        assertEquals("acr39u_nf", nf.getStringExtra("device_model"));
        assertEquals("ACR39U-NF", nf.getStringExtra("title"));
        Intent s1 = selectDevice(R.id.imageButton3);
        assertEquals(BluetoothDeviceScanActivity.class.getName(), s1.getComponent().getClassName());
        assertEquals("acr3901u_s1", s1.getStringExtra("device_model"));
    }

    @Test
    public void bluetoothScanPicksReaderThatIsBondedAuthenticatedAndRead() throws Exception {
        // These three runtime permissions are granted up front; without them the scan screen asks
        // for them instead, as the last test shows.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(BT_ADDRESS);
        shadowOf(device).setName("ACR3901U-S1");
        // The scanner hands back this single result with RSSI -50, so row 0 of the list is this
        // device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
        CardSlots.insert(BT_ADDRESS, card());

        BluetoothDeviceScanActivity scan = Robolectric.buildActivity(BluetoothDeviceScanActivity.class,
                selectDevice(R.id.imageButton3)).setup().get();
        // Idling lets the queued scan callbacks fill the list before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = scan.findViewById(R.id.device_list);
        // Each row reads the name, a newline, then the address.
        assertEquals("ACR3901U-S1\n" + BT_ADDRESS, list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(scan).getNextStartedActivity();
        assertEquals(BT_ADDRESS, open.getStringExtra(BluetoothCardReaderActivity.EXTRAS_DEVICE_ADDRESS));
        assertEquals("acr3901u_s1", open.getStringExtra("device_model"));

        BluetoothCardReaderActivity reader = Robolectric.buildActivity(BluetoothCardReaderActivity.class, open)
                .setup().get();
        // The connection comes first and the bond second. Idling in between delivers the
        // connection callback before the bond broadcast arrives.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The ready status appears only after both the connection and the bond.
        TestSupport.waitFor(() -> status(reader).equals("The card reader is ready"));

        // Open starts the reader session; read() then taps Read on this same screen.
        reader.findViewById(R.id.openButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertCardHandedOn(read(reader));

        // The next card's photo reads fail and its Thai name is unsplit: its own fields go on,
        // without a photo and without the card before's name.
        CardSlots.insert(BT_ADDRESS, withUnreadablePhoto(secondCard()));
        // The second card's failing photo reads must not stop its other fields from being handed
        // on.
        Intent second = read(reader);
        assertEquals("3100600456782", second.getStringExtra("card_id"));
        assertEquals("", second.getStringExtra("card_th_firstname"));
        // When the photo cannot be read there is no BitmapImage extra at all, rather than the
        // previous card's picture.
        assertNull(second.getParcelableExtra("BitmapImage"));
    }

    @Test
    public void refusedBluetoothPermissionsLeadToTheSettingsDialog() throws Exception {
        // Nothing is granted here, so the scan screen requests its permissions as soon as it is
        // set up.
        BluetoothDeviceScanActivity scan = Robolectric.buildActivity(BluetoothDeviceScanActivity.class,
                selectDevice(R.id.imageButton3)).setup().get();
        String[] permissions = shadowOf(scan).getLastRequestedPermission().requestedPermissions;
        // Three denials answer that request.
        scan.onRequestPermissionsResult(shadowOf(scan).getLastRequestedPermission().requestCode, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A refusal closes the scan screen and sets need_permission in the default preferences.
        assertTrue(scan.isFinishing());
        shadowOf(scan).getNextStartedActivity(); // the permission request
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("need_permission", false));

        // On the next visit, the S1 button finds that flag and shows a dialog instead of starting
        // any screen.
        SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        select.findViewById(R.id.imageButton3).performClick();
        assertEquals(null, shadowOf(select).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
