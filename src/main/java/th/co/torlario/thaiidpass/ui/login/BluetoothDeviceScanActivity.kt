/*
 * On creation, the screen checks that every runtime permission this Android version needs is
 * granted. If so it starts a BLE scan at once; if not it asks for them and starts the scan from
 * the result callback. Scan results are handed to addDevice on the main thread, where devices and
 * adapter grow together, so a list position indexes the same device in both. A tap stops the scan
 * and forwards the device's name and address to the reader screen, along with the device_model and
 * title extras this screen was started with. onDestroy stops the scan too.
 */
package th.co.torlario.thaiidpass.ui.login

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import th.co.torlario.thaiidpass.R

/**
 * Scans for Bluetooth card readers and opens BluetoothCardReaderActivity for the one picked.
 * Refused permissions set need_permission, which SelectDeviceActivity reads, and close the screen.
 */
@SuppressLint("MissingPermission")
class BluetoothDeviceScanActivity : AppCompatActivity() {
    private val devices = ArrayList<BluetoothDevice>()
    private lateinit var adapter: ArrayAdapter<String>
    private var scanner: BluetoothLeScanner? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // addDevice changes the list and its adapter, so each result is posted to the main
            // thread, whatever thread the callback runs on.
            runOnUiThread { addDevice(result.device) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            runOnUiThread { results.forEach { addDevice(it.device) } }
        }
    }

    /**
     * From API 31 (S), scanning and reading a device's name need the newer Bluetooth permissions.
     * Earlier versions ask only for fine location, which BLE scan results require there.
     */
    private val permissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth_scan)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        val list = findViewById<ListView>(R.id.device_list)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> openReader(devices[position]) }

        // All permissions must be granted to scan now; one missing permission sends the whole set
        // to the request dialog.
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            startScan()
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result arrives when the request was interrupted; then nothing happens and the
        // screen stays open with no scan.
        if (requestCode != REQUEST_PERMISSIONS || grantResults.isEmpty()) {
            return
        }
        if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startScan()
        } else {
            // The flag is written before finish, so the screen shown next can read it.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("need_permission", true).apply()
            finish()
        }
    }

    override fun onDestroy() {
        stopScan()
        super.onDestroy()
    }

    private fun startScan() {
        val bluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        // A missing or switched-off adapter leaves scanner null; the user then sees the toast and
        // no scan starts.
        scanner = if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) bluetoothAdapter.bluetoothLeScanner else null
        if (scanner == null) {
            Toast.makeText(this, R.string.card_reader_not_ready, Toast.LENGTH_SHORT).show()
            return
        }
        scanner?.startScan(scanCallback)
    }

    private fun stopScan() {
        // Clearing scanner makes a second call a no-op, such as the one from onDestroy after
        // openReader.
        scanner?.stopScan(scanCallback)
        scanner = null
    }

    private fun addDevice(device: BluetoothDevice) {
        // Readers are unique by address, so repeated advertisements of one reader add a single
        // row. A device with no name shows an empty first line above its address.
        if (devices.none { it.address == device.address }) {
            devices.add(device)
            adapter.add("${device.name ?: ""}\n${device.address}")
        }
    }

    private fun openReader(device: BluetoothDevice) {
        // The scan is stopped before leaving, so it does not keep running behind the reader
        // screen.
        stopScan()
        val intent = Intent(this, BluetoothCardReaderActivity::class.java)
        intent.putExtra(BluetoothCardReaderActivity.EXTRAS_DEVICE_NAME, device.name)
        intent.putExtra(BluetoothCardReaderActivity.EXTRAS_DEVICE_ADDRESS, device.address)
        // device_model and title pass through unchanged from the intent that opened this screen; a
        // missing extra is passed on as null.
        intent.putExtra("device_model", this.intent.getStringExtra("device_model"))
        intent.putExtra("title", this.intent.getStringExtra("title"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
    }

    companion object {
        private const val REQUEST_PERMISSIONS = 1
    }
}
