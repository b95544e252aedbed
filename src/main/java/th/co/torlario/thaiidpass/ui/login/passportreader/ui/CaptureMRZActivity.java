package th.co.torlario.thaiidpass.ui.login.passportreader.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.ByteBuffer;

import org.jmrtd.lds.icao.MRZInfo;

import th.co.torlario.thaiidpass.R;
import th.co.torlario.thaiidpass.ui.login.passportreader.mlkit.camera.CameraSource;
import th.co.torlario.thaiidpass.ui.login.passportreader.mlkit.camera.CameraSourcePreview;
import th.co.torlario.thaiidpass.ui.login.passportreader.mlkit.other.GraphicOverlay;
import th.co.torlario.thaiidpass.ui.login.passportreader.mlkit.text.TextRecognitionProcessor;
import th.co.torlario.thaiidpass.ui.login.passportreader.model.DocType;

/**
 * Runs the back camera with text recognition and returns the MRZInfo it finds under MRZ_RESULT. A
 * back press or a recognition error returns RESULT_CANCELED.
 */
public class CaptureMRZActivity extends AppCompatActivity implements TextRecognitionProcessor.ResultListener {
    public static final String MRZ_RESULT = "MRZ_RESULT";
    public static final String PASSPORT_IMAGE = "PASSPORT_IMAGE";
    public static final String DOC_TYPE = "DOC_TYPE";

    private static String TAG = "CaptureMRZActivity";

    // The core entry point to Camera and Image Processing. It talks to Camera device to set up the
    // camera, and sets up its output.
    private CameraSource cameraSource = null;
    /**
     * Stays OTHER when the intent has no DOC_TYPE extra.
     */
    private DocType docType = DocType.OTHER;

    // The top-level view controller of camera related views.
    private CameraSourcePreview preview;

    private GraphicOverlay graphicOverlay;

    private Bitmap capturedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        if (getIntent().hasExtra(DOC_TYPE)) {
            // The extra has to be a DocType. Any other Serializable fails this cast.
            docType = (DocType) getIntent().getSerializableExtra(DOC_TYPE);
            if (docType == DocType.PASSPORT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        preview = findViewById(R.id.camera_source_preview);
        graphicOverlay = findViewById(R.id.graphics_overlay);

        // Must run before startCameraSource, which does nothing while cameraSource is null.
        createCameraSource();
        startCameraSource();
    }

    @Override
    public void onBackPressed() {

        Log.d(TAG, "onBackPressed");

        // Cancel Previous Activity
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }



    @Override
    public void onResume() {
        super.onResume();
        startCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the preview stops here. The camera source is kept so that onResume can start it
        // again.
        preview.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the camera and closes the text recogniser for good.
        if (cameraSource != null) {
            cameraSource.release();
        }
    }


    /**
     * An existing source is reused. Its frame processor is replaced on every call with one built
     * for the current docType.
     */
    private void createCameraSource() {
        // If there's no existing cameraSource, create one.
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, graphicOverlay);
            cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        cameraSource.setMachineLearningFrameProcessor(new TextRecognitionProcessor(docType, this));

    }

    private void startCameraSource() {
        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);
            } catch (Exception e) {
                // After a failed start the source is released and set to null, and the screen
                // closes as after a recognition error.
                Log.e(TAG, "Unable to start the camera source.", e);
                cameraSource.release();
                cameraSource = null;
                onError(e);
            }
        }
    }

    @Override
    public void onSuccess(MRZInfo mrzInfo, ByteBuffer croppedFaceBuffer) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(MRZ_RESULT, mrzInfo);
        try {
            cameraSource.camera.takePicture(null, null, new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera camera) {
                    returnIntent.putExtra(PASSPORT_IMAGE, data);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
            // The picture arrives later; the result goes back once it is in.
            return;
        }catch (Exception e){
            Log.i("onSuccess",e.getLocalizedMessage());
        }

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onError(Exception exp) {
        // Cancel Previous Activity
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
