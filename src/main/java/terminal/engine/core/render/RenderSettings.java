/*
 * Holds the terminal's text size and typeface and measures a Paint built from them once, in the
 * constructor, to get the cell width, cell height and descent. With no setters, the getters keep
 * returning those first values, and newPaint gives each caller a fresh anti-aliased paint with the
 * same settings.
 */
package terminal.engine.core.render;

import android.graphics.Paint;
import android.graphics.Typeface;

/** Text size and typeface of the terminal, and the cell size they give. */
public class RenderSettings {

    private float textSize = 28f;
    private Typeface typeface = Typeface.MONOSPACE;
    private float cellWidth;
    private int cellHeight;
    private int descent;

    public RenderSettings() {
        measure();
    }

    public RenderSettings(float textSize, Typeface typeface) {
        this.textSize = textSize;
        // A null typeface falls back to monospace, the same as the default constructor.
        this.typeface = typeface != null ? typeface : Typeface.MONOSPACE;
        measure();
    }

    private void measure() {
        Paint paint = newPaint();
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Ascent is negative in Android font metrics, so descent minus ascent is the full line
        // height; the clamp to 1 is what lets the check below catch fonts that report no metrics.
        cellHeight = Math.max(1, metrics.descent - metrics.ascent);
        descent = metrics.descent;
        cellWidth = Math.max(1f, paint.measureText("M"));
        if (cellHeight <= 1) {
            // fonts without metrics (tests): derive the cell from the text size
            cellHeight = Math.max(1, Math.round(textSize * 1.2f));
            // At the default size of 28 the fallback gives a cell height of round(33.6) = 34 and a
            // descent of round(5.6) = 6.
            descent = Math.round(textSize * 0.2f);
        }
        // Width falls back to 0.6 of the text size, 16.8 at size 28.
        if (cellWidth <= 1f) {
            cellWidth = Math.max(1f, textSize * 0.6f);
        }
    }

    public Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        return paint;
    }

    public float getTextSize() {
        return textSize;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public float getCellWidth() {
        return cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public int getDescent() {
        return descent;
    }
}
