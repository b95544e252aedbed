package th.co.torlario.thaiidpass.ui.login.passportreader.mlkit.text;

import android.util.Log;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import org.jmrtd.lds.icao.MRZInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import th.co.torlario.thaiidpass.ui.login.passportreader.mlkit.other.GraphicOverlay;
import th.co.torlario.thaiidpass.ui.login.passportreader.model.DocType;

/**
 * Reads the text in each camera frame with ML Kit, draws it on the overlay and looks for the
 * machine-readable zone of the document type: two lines of 44 characters for a passport (TD3),
 * three of 30 for an ID card (TD1). Only an MRZ whose check digits all hold is reported.
 */
public class TextRecognitionProcessor {
    private static final String TAG = "TextRecognitionProcessor";

    public interface ResultListener {
        void onSuccess(MRZInfo mrzInfo, ByteBuffer frame);

        void onError(Exception exp);
    }

    private final TextRecognizer textRecognizer;
    private final DocType docType;
    private final ResultListener resultListener;
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    public TextRecognitionProcessor(DocType docType, ResultListener resultListener) {
        this.docType = docType;
        this.resultListener = resultListener;
        this.textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    public void stop() {
        stopped.set(true);
        textRecognizer.close();
    }

    /**
     * Recognises one NV21 frame and waits for the result, so frames are handled one at a time.
     * Called off the main thread; the listeners run on the main thread.
     */
    public void process(ByteBuffer data, int width, int height, int rotation, GraphicOverlay overlay) {
        if (stopped.get()) {
            return;
        }
        InputImage image = InputImage.fromByteBuffer(data, width, height, rotation, InputImage.IMAGE_FORMAT_NV21);
        CountDownLatch done = new CountDownLatch(1);
        textRecognizer.process(image)
                .addOnSuccessListener(text -> {
                    onText(text, data, overlay);
                    done.countDown();
                })
                .addOnFailureListener(e -> {
                    Log.w(TAG, "Text recognition failed", e);
                    if (!stopped.get()) {
                        resultListener.onError(e);
                    }
                    done.countDown();
                });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void onText(Text text, ByteBuffer frame, GraphicOverlay overlay) {
        overlay.clear();
        List<String> lines = new ArrayList<>();
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                lines.add(line.getText().replace(" ", "").replace('«', '<').toUpperCase());
                for (Text.Element element : line.getElements()) {
                    overlay.add(new TextGraphic(overlay, element));
                }
            }
        }
        MRZInfo mrzInfo = findMrz(lines);
        if (mrzInfo != null && !stopped.get()) {
            resultListener.onSuccess(mrzInfo, frame);
        }
    }

    /** The first run of consecutive MRZ lines whose check digits hold, or null. */
    private MRZInfo findMrz(List<String> lines) {
        int count = docType == DocType.ID_CARD ? 3 : 2;
        int length = docType == DocType.ID_CARD ? 30 : 44;
        for (int i = 0; i + count <= lines.size(); i++) {
            List<String> mrz = lines.subList(i, i + count);
            boolean shaped = true;
            for (String line : mrz) {
                shaped &= line.length() == length && line.matches("[A-Z0-9<]+");
            }
            if (shaped && checkDigitsHold(mrz)) {
                try {
                    return new MRZInfo(String.join("\n", mrz));
                } catch (RuntimeException e) {
                    Log.w(TAG, "Unreadable MRZ", e);
                }
            }
        }
        return null;
    }

    private boolean checkDigitsHold(List<String> mrz) {
        if (mrz.size() == 3) {
            String l1 = mrz.get(0);
            String l2 = mrz.get(1);
            return holds(l1, 5, 14) && holds(l2, 0, 6) && holds(l2, 8, 14)
                    && holds(l1.substring(5, 30) + l2.substring(0, 7) + l2.substring(8, 15) + l2.substring(18, 29),
                    l2.charAt(29));
        }
        String l2 = mrz.get(1);
        return mrz.get(0).charAt(0) == 'P' && holds(l2, 0, 9) && holds(l2, 13, 19) && holds(l2, 21, 27)
                && (holds(l2, 28, 42) || l2.substring(28, 43).matches("<+"))
                && holds(l2.substring(0, 10) + l2.substring(13, 20) + l2.substring(21, 43), l2.charAt(43));
    }

    /** The field line[from, to) is followed by its check digit. */
    private static boolean holds(String line, int from, int to) {
        return holds(line.substring(from, to), line.charAt(to));
    }

    private static boolean holds(String field, char check) {
        try {
            return MRZInfo.checkDigit(field) == check;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
