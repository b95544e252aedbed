/*
 * Drives passport MRZ capture: it asks for the camera permission, opens CaptureMRZActivity for a
 * result, and forwards the read document number, expiry date, birth date, MRZ text and photo to
 * ScanPassportResultActivity before closing. A permission denied without a rationale sends the
 * user to the app's settings page, and returning from there with the camera allowed reopens the
 * capture. A cancelled capture closes this screen; a successful one without MRZ data only shows an
 * error.
 */
package th.co.torlario.thaiidpass.ui.login.passportreader.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import org.jmrtd.lds.icao.MRZInfo;

import th.co.torlario.thaiidpass.R;
import th.co.torlario.thaiidpass.ui.login.ScanPassportResultActivity;
import th.co.torlario.thaiidpass.ui.login.passportreader.model.DocType;
import th.co.torlario.thaiidpass.ui.login.passportreader.util.AppUtil;
import th.co.torlario.thaiidpass.ui.login.passportreader.util.PermissionUtil;

public class MRZReaderActivity extends AppCompatActivity {
    private static final String TAG = "MRZReaderActivity";

    /**
     * Request codes that let onActivityResult tell a capture result from a return from the
     * settings page.
     */
    private static final int APP_CAMERA_ACTIVITY_REQUEST_CODE = 150;
    private static final int APP_SETTINGS_ACTIVITY_REQUEST_CODE = 550;

    private String passportNumber, expirationDate, birthDate;
    private DocType docType;


    // Layout Variables
    private View mainLayout, loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inserting the provider at position 1 puts it ahead of every installed JCA provider, so
        // algorithm lookups that name no provider pick it first.
        java.security.Security.insertProviderAt(new org.spongycastle.jce.provider.BouncyCastleProvider(), 1);
        setContentView(R.layout.activity_passport_reader);

        mainLayout = findViewById(R.id.main_layout);
        loadingLayout = findViewById(R.id.loading_layout);
        // Always PASSPORT here, which makes CaptureMRZActivity lock to landscape.
        docType = DocType.PASSPORT;
        requestPermissionForCamera();
    }

    /**
     * passportImage may be null when the capture screen could not take its picture, since it then
     * returns without that extra. Finishing after startActivity keeps Back from returning to this
     * screen.
     */
    private void setMrzData(MRZInfo mrzData, byte[] passportImage) {
        mainLayout.setVisibility(View.GONE);

        passportNumber = mrzData.getDocumentNumber();
        expirationDate = mrzData.getDateOfExpiry();
        birthDate = mrzData.getDateOfBirth();

        Intent nextIntent = new Intent(this, ScanPassportResultActivity.class);
        nextIntent.putExtra("BIRTH_DATE", birthDate);
        nextIntent.putExtra("EXPIRY_DATE", expirationDate);
        nextIntent.putExtra("SERIAL_NUMBER", passportNumber);
        nextIntent.putExtra("MRZ_INFO", mrzData.toString());
        nextIntent.putExtra(CaptureMRZActivity.PASSPORT_IMAGE, passportImage);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(nextIntent);
        finish();
    }


    private void openCameraActivity() {
        Intent mrzIntent = new Intent(this, CaptureMRZActivity.class);
        mrzIntent.putExtra(CaptureMRZActivity.DOC_TYPE, docType);
        startActivityForResult(mrzIntent, APP_CAMERA_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == APP_CAMERA_ACTIVITY_REQUEST_CODE) {

            MRZInfo mrzInfo = (MRZInfo) data.getSerializableExtra(CaptureMRZActivity.MRZ_RESULT);
            if (mrzInfo != null) {
                byte[] passportImage = data.getByteArrayExtra(CaptureMRZActivity.PASSPORT_IMAGE);

                setMrzData(mrzInfo, passportImage);
            } else {
                // A successful capture with no MRZ data leaves this screen open with a short
                // error, since the code below finishes only on RESULT_CANCELED.
                Snackbar.make(loadingLayout, R.string.error_input, Snackbar.LENGTH_SHORT).show();
            }
        }

        // Any RESULT_CANCELED closes this activity, except a return from the settings page (which
        // always returns cancelled) once the camera was allowed there: the camera opens then.
        if (requestCode == APP_SETTINGS_ACTIVITY_REQUEST_CODE
                && PermissionUtil.hasPermissions(this, new String[]{Manifest.permission.CAMERA})) {
            openCameraActivity();
        } else if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }


    private void requestPermissionForCamera() {
        String[] permissions = {Manifest.permission.CAMERA};
        if (!PermissionUtil.hasPermissions(this, permissions)) {
            // Without the permission, the system request runs only after the user confirms the
            // explanation dialog, using request code 100, which onRequestPermissionsResult checks;
            // with it, capture opens at once.
            AppUtil.showAlertDialog(this,
                    getString(R.string.permission_title),
                    getString(R.string.permission_description),
                    getString(R.string.button_ok),
                    false,
                    (dialog, which) -> ActivityCompat.requestPermissions(MRZReaderActivity.this, permissions, 100)
            );
        } else {
            openCameraActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted permission request delivers empty results
        if (requestCode != 100 || grantResults.length == 0) {
            return;
        }

        // Only the first result is read, since a single permission is requested.
        switch (grantResults[0]) {
            case PackageManager.PERMISSION_GRANTED:
                openCameraActivity();
                break;
            case PackageManager.PERMISSION_DENIED:
                // When PermissionUtil.showRationale is false the app's details settings page opens
                // for a result, handled in onActivityResult; when true, the explanation dialog and
                // request repeat.
                if (!PermissionUtil.showRationale(this, permissions[0])) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, APP_SETTINGS_ACTIVITY_REQUEST_CODE);
                } else {
                    requestPermissionForCamera();
                }
                break;
        }
    }

    /**
     * Opens the result screen with fixed sample values under the same extra keys as setMrzData,
     * skipping permission and camera; no passport image is passed.
     */
    void autoTest() {
        Intent nextIntent = new Intent(this, ScanPassportResultActivity.class);
        nextIntent.putExtra("BIRTH_DATE", "830203");
        nextIntent.putExtra("EXPIRY_DATE", "210828");
        nextIntent.putExtra("SERIAL_NUMBER", "A7038390");
        nextIntent.putExtra("MRZ_INFO", "P<NNN<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<AA70383902NNN8302032<2108287<<<<<<<<<<<<<<<8");
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(nextIntent);
        finish();
    }
}
