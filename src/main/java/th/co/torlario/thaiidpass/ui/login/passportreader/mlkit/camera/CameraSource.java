/*
 * The camera opens as the first one of the chosen facing, with an NV21 preview of the supported
 * size nearest 1280x960 and a display rotation derived from the screen's rotation. Frames come
 * back in one reusable buffer. Each frame is given to the frame processor on a one-thread
 * executor, and the buffer returns to the camera only when that work ends, so at most one frame is
 * in flight. The object's monitor guards start, stop, the processor swap and the buffer's return,
 * so a frame finishing during stop never touches a released camera.
 */
package th.co.torlario.thaiidpass.ui.login.passportreader.mlkit.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import th.co.torlario.thaiidpass.ui.login.passportreader.mlkit.other.GraphicOverlay;
import th.co.torlario.thaiidpass.ui.login.passportreader.mlkit.text.TextRecognitionProcessor;

/**
 * Runs the camera chosen with setFacing and hands its NV21 preview frames, one at a time and off
 * the main thread, to the frame processor.
 */
public class CameraSource {
    /**
     * Target area 1280 × 960 = 1,228,800 pixels; choosePreviewSize compares areas only, not aspect
     * ratios.
     */
    private static final int WANTED_WIDTH = 1280;
    private static final int WANTED_HEIGHT = 960;

    /** The open camera, or null while stopped. */
    public Camera camera;

    private final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera.Size previewSize;
    /**
     * Worked out once per start and used twice: for the display orientation and as the rotation
     * passed with every frame to the processor.
     */
    private int rotation;
    private TextRecognitionProcessor frameProcessor;
    private ExecutorService processingThread;
    /**
     * compareAndSet on this flag admits one frame at a time into processing.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);

    public CameraSource(Activity activity, GraphicOverlay overlay) {
        this.activity = activity;
        this.graphicOverlay = overlay;
        graphicOverlay.clear();
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getCameraFacing() {
        return facing;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public synchronized void setMachineLearningFrameProcessor(TextRecognitionProcessor processor) {
        // The replaced processor is stopped, which closes its recognizer.
        if (frameProcessor != null) {
            frameProcessor.stop();
        }
        frameProcessor = processor;
    }

    /** Opens the camera and starts its preview on the surface. */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        // Already open: the camera keeps the surface and settings of the earlier start.
        if (camera != null) {
            return this;
        }
        int cameraId = findCamera(facing);
        if (cameraId < 0) {
            throw new IOException("Could not find requested camera.");
        }
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        rotation = frameRotation(cameraId);
        camera.setDisplayOrientation(rotation);

        // Buffered callbacks reuse the arrays given to the camera instead of allocating one per
        // frame; while no buffer is free, frames are skipped.
        camera.setPreviewCallbackWithBuffer(this::onPreviewFrame);
        // NV21 takes 12 bits per pixel: a full Y plane plus a half-size interleaved VU plane. For
        // 1280×960 that is 1,228,800 × 3 / 2 = 1,843,200 bytes. With only this buffer, no next
        // frame arrives until it is handed back.
        camera.addCallbackBuffer(new byte[previewSize.width * previewSize.height * 3 / 2]);
        processingThread = Executors.newSingleThreadExecutor();
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        return this;
    }

    /** Stops the preview and frees the camera; start can open it again. */
    public synchronized void stop() {
        if (processingThread != null) {
            // shutdownNow interrupts a frame still being recognised, which ends its wait. Its
            // finally block then waits on this monitor until stop returns and finds camera null.
            processingThread.shutdownNow();
            processingThread = null;
        }
        if (camera != null) {
            camera.stopPreview();
            // The callback is removed before release, so no further frame reaches onPreviewFrame.
            camera.setPreviewCallbackWithBuffer(null);
            try {
                camera.setPreviewDisplay(null);
            } catch (IOException ignored) {
                // The camera is released next either way.
            }
            camera.release();
            camera = null;
        }
    }

    /** Stops the camera and the frame processor for good. */
    public void release() {
        synchronized (this) {
            stop();
            if (frameProcessor != null) {
                frameProcessor.stop();
            }
        }
    }

    /** A frame arriving while the previous one is still being processed is dropped. */
    private void onPreviewFrame(byte[] data, Camera frameCamera) {
        // Fields are read once into locals so that a concurrent stop or processor swap cannot null
        // them partway through.
        ExecutorService thread = processingThread;
        TextRecognitionProcessor processor = frameProcessor;
        if (thread == null || processor == null || data == null || !processing.compareAndSet(false, true)) {
            // A dropped frame's buffer goes straight back, so the camera can deliver the next
            // frame.
            frameCamera.addCallbackBuffer(data);
            return;
        }
        int width = previewSize.width;
        int height = previewSize.height;
        thread.execute(() -> {
            try {
                processor.process(ByteBuffer.wrap(data), width, height, rotation, graphicOverlay);
            } finally {
                // The flag clears before the buffer returns, so the frame that buffer brings next
                // is not dropped as busy.
                processing.set(false);
                synchronized (CameraSource.this) {
                    // After stop the camera is released, and returning the buffer is skipped.
                    if (camera != null) {
                        camera.addCallbackBuffer(data);
                    }
                }
            }
        });
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera with the wanted facing is used; -1 makes start throw.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /** The supported size whose area is nearest the wanted one. */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        // The list must not be empty. On a tie the earlier size is kept, because only a strictly
        // smaller difference replaces best. Example: 1920×1080 is 844,800 pixels off and 1280×720
        // is 307,200 off, so 1280×720 wins.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width * size.height - WANTED_WIDTH * WANTED_HEIGHT)
                    < Math.abs(best.width * best.height - WANTED_WIDTH * WANTED_HEIGHT)) {
                best = size;
            }
        }
        return best;
    }

    /** Degrees the frames must turn to stand upright on the display. */
    private int frameRotation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        // The front camera's image is mirrored, so its angle runs the other way. Example: front
        // sensor at 270° with the display at 0° gives (360 − (270 + 0) % 360) % 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Example: a back sensor at 90° gives 90 with the display at 0°, and (90 − 90 + 360) % 360
        // = 0 with the display at 90°. Adding 360 keeps the result from going negative.
        return (info.orientation - degrees + 360) % 360;
    }
}
