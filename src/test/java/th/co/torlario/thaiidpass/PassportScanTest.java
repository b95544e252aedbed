/*
 * Walks the camera side of the passport flow under Robolectric: from the intro screen to
 * `MRZReaderActivity`, which opens `CaptureMRZActivity` once camera permission is granted. Frames
 * are pushed through the shadow camera while `ShadowTextRecognition` fixes the text the recognizer
 * reports. The capture result is handed back to the reader by hand, which then opens
 * `ScanPassportResultActivity`. The result screen is then tested alone: a valid passport's next
 * button leads to `NFCReaderActivity`, and an expired one is stopped.
 */
package th.co.torlario.thaiidpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.MRZInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.ocr.ShadowTextRecognition;
import th.co.torlario.thaiidpass.ui.login.ScanPassportIntroActivity;
import th.co.torlario.thaiidpass.ui.login.ScanPassportResultActivity;
import th.co.torlario.thaiidpass.ui.login.passportreader.mlkit.camera.CameraSource;
import th.co.torlario.thaiidpass.ui.login.passportreader.ui.CaptureMRZActivity;
import th.co.torlario.thaiidpass.ui.login.passportreader.ui.MRZReaderActivity;
import th.co.torlario.thaiidpass.ui.login.passportreader.ui.NFCReaderActivity;

@RunWith(RobolectricTestRunner.class)
public class PassportScanTest {

    /** A passport's MRZ with its check digits, as jmrtd writes it. */
    static String[] mrz(String number, String birth, String expiry) {
        // `toString` gives the TD3 lines separated by newlines; `trim` drops the trailing one, so
        // the split yields exactly two lines.
        return MRZInfo.createTD3MRZInfo("P<", "SWE", "ERIKSSON", "ANNA<MARIA", number, "SWE", birth,
                Gender.FEMALE, expiry, "850317123<<<<<").toString().trim().split("\n");
    }

    private MRZReaderActivity openMrzReader() {
        ScanPassportIntroActivity intro = Robolectric.buildActivity(ScanPassportIntroActivity.class).setup().get();
        intro.findViewById(R.id.button_scan).performClick();
        // The scan button's started intent is used directly to build the reader, which must carry
        // on to capture.
        return Robolectric.buildActivity(MRZReaderActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
    }

    @Test
    public void cameraFramesAreReadUntilAValidMrzGoesToTheResultScreen() throws Exception {
        // The permission and one back camera at 90° let `CameraSource` open a camera in the
        // capture screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        MRZReaderActivity reader = openMrzReader();
        // With the permission already granted, the reader starts capture at once.
        Intent captureIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(CaptureMRZActivity.class.getName(), captureIntent.getComponent().getClassName());
        CaptureMRZActivity capture = Robolectric.buildActivity(CaptureMRZActivity.class, captureIntent).setup().get();
        // The fake surface holder does not call its callbacks by itself, so `surfaceCreated` is
        // invoked by hand to start the preview.
        SurfaceView surface = (SurfaceView) ((ViewGroup) capture.findViewById(R.id.camera_source_preview)).getChildAt(0);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // `cameraSource` is private to the activity, so it is fetched by reflection.
        Camera camera = ((CameraSource) ReflectionHelpers.getField(capture, "cameraSource")).camera;
        assertNotNull(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // This is one YUV 4:2:0 frame, NV21 being the default preview format: width × height bytes
        // of luma plus half again of chroma.
        byte[] frame = new byte[size.width * size.height * 3 / 2];

        String[] valid = mrz("XA1234567", "850317", "310530");
        // Index 9 of the second TD3 line is the document number's check digit. Replacing it with 8
        // gives a line that fails its check and must be rejected.
        String[] misread = {valid[0], valid[1].substring(0, 9) + "8" + valid[1].substring(10)};
        ShadowTextRecognition.showToCamera("PASSPORT", misread[0], misread[1]);
        int buffers = shadowOf(camera).getAddedCallbackBuffers().size();
        shadowOf(camera).invokePreviewCallback(frame);
        // The frame's buffer comes back once the frame has been read.
        TestSupport.waitFor(() -> shadowOf(camera).getAddedCallbackBuffers().size() > buffers);
        // The main looper is idled so that any result from the misread frame would have been
        // delivered, yet the capture screen must still be open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(capture.isFinishing());

        ShadowTextRecognition.showToCamera("PASSPORT", valid[0], valid[1]);
        // A frame is pushed on every poll until the valid MRZ is read and the capture screen
        // finishes.
        TestSupport.waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return capture.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // Separate controllers do not route results, so the capture result is delivered to the
        // reader by hand.
        shadowOf(reader).receiveResult(captureIntent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        Intent result = shadowOf(reader).getNextStartedActivity();
        assertEquals(ScanPassportResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("XA1234567", result.getStringExtra("SERIAL_NUMBER"));
        assertEquals("850317", result.getStringExtra("BIRTH_DATE"));
        assertEquals("310530", result.getStringExtra("EXPIRY_DATE"));
        // The captured picture travels on as a `PASSPORT_IMAGE` extra.
        assertTrue(result.hasExtra("PASSPORT_IMAGE"));
    }

    @Test
    public void withoutCameraPermissionTheDialogAsksForIt() {
        // No permission is granted in this test, so the reader shows its dialog instead of
        // starting capture.
        MRZReaderActivity reader = openMrzReader();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(null, shadowOf(reader).getNextStartedActivity());
    }

    private static Intent result(String[] mrz, String birth, String expiry) {
        // `MRZ_INFO` carries the two MRZ lines joined back with a newline.
        return new Intent(RuntimeEnvironment.getApplication(), ScanPassportResultActivity.class)
                .putExtra("SERIAL_NUMBER", "XA1234567").putExtra("BIRTH_DATE", birth)
                .putExtra("EXPIRY_DATE", expiry).putExtra("MRZ_INFO", String.join("\n", mrz));
    }

    @Test
    public void validPassportsNextOpensTheNfcReaderWithTheMrzValues() {
        // The 60-pixel width differs from the height, so the width check below proves that the
        // image shown is the one passed in.
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        ScanPassportResultActivity activity = Robolectric.buildActivity(ScanPassportResultActivity.class,
                result(mrz("XA1234567", "850317", "310530"), "850317", "310530")
                        .putExtra("PASSPORT_IMAGE", jpeg.toByteArray())).setup().get();
        // The camera's picture of the passport is shown.
        ImageView shown = activity.findViewById(R.id.passport_img);
        assertEquals(60, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        // Next hands the MRZ values on to the NFC reader unchanged.
        activity.findViewById(R.id.button_next).performClick();
        Intent nfc = shadowOf(activity).getNextStartedActivity();
        assertEquals(NFCReaderActivity.class.getName(), nfc.getComponent().getClassName());
        assertEquals("XA1234567", nfc.getStringExtra("SERIAL_NUMBER"));
        assertEquals("850317", nfc.getStringExtra("BIRTH_DATE"));
        assertEquals("310530", nfc.getStringExtra("EXPIRY_DATE"));
    }

    @Test
    public void expiredPassportShowsTheExpiredDialogAndHidesNext() {
        // The expiry 200530 is 30 May 2020, which is already past, and no image extra is given.
        ScanPassportResultActivity activity = Robolectric.buildActivity(ScanPassportResultActivity.class,
                result(mrz("XA1234567", "850317", "200530"), "850317", "200530")).setup().get();
        // An expired passport hides next and shows a dialog, so the NFC step cannot be reached.
        assertEquals(View.GONE, activity.findViewById(R.id.button_next).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
