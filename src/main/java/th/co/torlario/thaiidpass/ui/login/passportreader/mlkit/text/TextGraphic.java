package th.co.torlario.thaiidpass.ui.login.passportreader.mlkit.text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.mlkit.vision.text.Text;

import th.co.torlario.thaiidpass.ui.login.passportreader.mlkit.other.GraphicOverlay;

/** Graphic instance for rendering a text element's position and value within an associated graphic
 * overlay view. */
public class TextGraphic extends GraphicOverlay.Graphic {

        public static final int TEXT_COLOR = Color.WHITE;
        private static final float TEXT_SIZE = 54.0f;
        private static final float STROKE_WIDTH = 4.0f;

        private final Paint rectPaint;
        private final Paint textPaint;
        private final Text.Element text;

        /**
         * Draws a white outline with text in TEXT_COLOR. postInvalidate makes the overlay redraw
         * so the new graphic shows up.
         */
        public TextGraphic(GraphicOverlay overlay, Text.Element text) {
            super(overlay);

            this.text = text;

            rectPaint = new Paint();
            rectPaint.setColor(Color.WHITE);
            rectPaint.setStyle(Paint.Style.STROKE);
            rectPaint.setStrokeWidth(STROKE_WIDTH);

            textPaint = new Paint();
            textPaint.setColor(TEXT_COLOR);
            textPaint.setTextSize(TEXT_SIZE);
            // Redraw the overlay, as this graphic has been added.
            postInvalidate();
        }

        /**
         * Draws the text in the given color. Color.alpha(0) is 0, which is a fully transparent
         * paint, so only the text is visible.
         */
        public TextGraphic(GraphicOverlay overlay, Text.Element text, int color) {
            this(overlay, text);

            textPaint.setColor(color);
            rectPaint.setColor(Color.alpha(0));
            postInvalidate();

        }

        /** Draws the text element's bounding box and value on the supplied canvas. */
        @Override
        public void draw(Canvas canvas) {
            // A null element is only found at draw time, not at construction.
            if (text == null) {
                throw new IllegalStateException("Attempting to draw a null text.");
            }


            // Draws a bounding box around the text element.
            RectF rect = new RectF(text.getBoundingBox());

            // Each edge goes through the overlay's translateX and translateY before drawing.
            // Drawing the raw bounding box would skip that mapping.
            rect.left = translateX(rect.left);
            rect.top = translateY(rect.top);
            rect.right = translateX(rect.right);
            rect.bottom = translateY(rect.bottom);
            canvas.drawRect(rect, rectPaint);



            // Renders the text at the bottom of the box.
            canvas.drawText(text.getText(), rect.left, rect.bottom, textPaint);



        }
    }
