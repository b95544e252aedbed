/*
 * Stand-in for ML Kit's OCR engine under Robolectric: its native library is built for Android and
 * can't load here, and it needs an initialised MlKitContext. This shadow of TextRecognition.getClient
 * starts ML Kit's context and hands out a recognizer that answers process() with a real Text of the lines that the run put
 * before the camera (showToCamera), each line and word with its box. It reads nothing from the
 * frame and decides nothing: the app's processor finds the MRZ.
 */
package stubs.ocr;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;

@Implements(TextRecognition.class)
public class ShadowTextRecognition {
    private static final int CHAR_WIDTH = 20;
    private static final int LINE_HEIGHT = 40;
    private static volatile List<String> lines = Collections.emptyList();

    /** The text lines now before the camera, top to bottom. */
    public static void showToCamera(String... text) {
        lines = Arrays.asList(text);
    }

    /** Also starts ML Kit's context, as its content provider does when a device starts the app. */
    @Implementation
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
        return new CameraTextRecognizer();
    }

    /** What the camera sees now, as ML Kit would give it: one block of lines of words. */
    static Text recognise() {
        List<Text.Line> textLines = new ArrayList<>();
        List<String> seen = lines;
        for (int row = 0; row < seen.size(); row++) {
            String line = seen.get(row);
            int top = LINE_HEIGHT * (row + 1);
            List<Text.Element> elements = new ArrayList<>();
            int column = 0;
            for (String word : line.split(" ")) {
                Rect box = new Rect(column * CHAR_WIDTH, top, (column + word.length()) * CHAR_WIDTH, top + LINE_HEIGHT);
                elements.add(new Text.Element(word, box, corners(box), "und", new Matrix(), 1f, 0f,
                        Collections.emptyList()));
                column += word.length() + 1;
            }
            Rect box = new Rect(0, top, line.length() * CHAR_WIDTH, top + LINE_HEIGHT);
            textLines.add(new Text.Line(line, box, corners(box), "und", new Matrix(), elements, 0f, 1f));
        }
        if (textLines.isEmpty()) {
            return new Text("", Collections.emptyList());
        }
        String all = String.join("\n", seen);
        Rect block = new Rect(0, LINE_HEIGHT, 0, LINE_HEIGHT * (seen.size() + 1));
        for (Text.Line line : textLines) {
            block.union(line.getBoundingBox());
        }
        Text.TextBlock textBlock = new Text.TextBlock(all, block, corners(block), "und", new Matrix(), textLines);
        return new Text(all, Collections.singletonList(textBlock));
    }

    private static List<Point> corners(Rect box) {
        return Arrays.asList(new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom));
    }

    private static final class CameraTextRecognizer implements TextRecognizer {
        @Override
        public Task<Text> process(InputImage image) {
            return Tasks.forResult(recognise());
        }

        @Override
        public Task<Text> process(MlImage image) {
            return Tasks.forResult(recognise());
        }

        @Override
        public Task<Text> process(Bitmap bitmap, int rotation) {
            return Tasks.forResult(recognise());
        }

        @Override
        public Task<Text> process(Image image, int rotation) {
            return Tasks.forResult(recognise());
        }

        @Override
        public Task<Text> process(Image image, int rotation, Matrix matrix) {
            return Tasks.forResult(recognise());
        }

        @Override
        public Task<Text> process(ByteBuffer buffer, int width, int height, int rotation, int format) {
            return Tasks.forResult(recognise());
        }

        @Override
        public int getDetectorType() {
            return TYPE_TEXT_RECOGNITION;
        }

        @Override
        public Feature[] getOptionalFeatures() {
            return new Feature[0];
        }

        @Override
        public void close() {
        }
    }
}
