/*
 * Paints the framed background behind the grid in three parts. A rounded outer shape gets one
 * three-stop gradient, an inset rounded panel gets another, and the label text goes in the header
 * strip above the panel. The result is cached in a bitmap that onDraw only copies at the parent's
 * pan offset. Panning therefore needs just invalidate, while a new label or new colors need
 * buildBitmap first, as each setter does. Sizes come from the parent's GridMetrics, so parent must
 * be set before buildBitmap runs.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

public final class LabelView extends View {
    private Bitmap bitmap;
    /**
     * Stop positions shared by both gradients; LinearGradient throws if a color array's length
     * differs from this one, so color arrays passed to the setters must hold exactly three
     * entries.
     */
    public static final float[] gradientOffsets = new float[]{0.0f, 0.2f, 1.0f};

    String label;

    @SuppressWarnings("unused")
    private TokenLayout getTokenLayout() {
        return this.parent;
    }

    @SuppressWarnings("unused")
    private String getLabel() {
        return this.label;
    }

    @SuppressWarnings("unused")
    private void setTokenLayout(TokenLayout parent) {
        this.parent = parent;
    }

    @SuppressWarnings("unused")
    private void setLabel(String label) {
        this.label = label;
        buildBitmap();
        invalidate();
    }

    @SuppressWarnings("unused")
    private void setAltGradientColors(int[] altGradientColors) {
        this.altGradientColors = altGradientColors;
        buildBitmap();
        invalidate();
    }

    @SuppressWarnings("unused")
    private int[] getAltGradientColors() {
        return this.altGradientColors;
    }

    @SuppressWarnings("unused")
    private void setGradientColors(int[] gradientColors) {
        this.gradientColors = gradientColors;
        buildBitmap();
        invalidate();
    }

    @SuppressWarnings("unused")
    private int[] getGradientColors() {
        return this.gradientColors;
    }

    TokenLayout parent;
    int[] altGradientColors = {-1753281, -5098701, -8450803};
    int[] gradientColors = {-1, -3026479, -8816263};

    public LabelView(Context context, TokenLayout parent, String label) {
        super(context);
        this.parent = parent;
        this.label = label;
        buildBitmap();
    }

    @Override
    protected final void onDraw(Canvas c) {
        c.drawBitmap(this.bitmap, this.parent.offset.x, this.parent.offset.y, null);
    }

    final void buildBitmap() {
        GridMetrics metrics = this.parent.metrics;
        float maxHeight = 440.0f * metrics.scale;
        float x1 = 780.0f * metrics.scale;
        // Uses the same 780 by 440 scaled size as the grid bitmap, so both layers line up at one
        // offset; RGB_565 has no alpha, and this layer is painted over its whole area.
        this.bitmap = Bitmap.createBitmap((int) x1, (int) maxHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(this.bitmap);
        RectF frame = new RectF(0.0f, 0.0f, x1, maxHeight);
        Paint backgroundErase = new Paint();
        backgroundErase.setColor(Color.WHITE);
        canvas.drawRect(frame, backgroundErase);
        Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        LinearGradient outerGradient = new LinearGradient(0.0f, 0.0f, x1, maxHeight, this.altGradientColors, gradientOffsets, Shader.TileMode.CLAMP);
        outlinePaint.setShader(outerGradient);
        canvas.drawRoundRect(frame, metrics.scale * 10.0f, 10.0f * metrics.scale, outlinePaint);
        float verticalInset = 2.0f * metrics.scale;
        // The top edge sits below the 30-pixel header plus the 2-pixel border, so the header and a
        // thin rim keep the outer gradient.
        RectF insetFrame = new RectF(2.0f * metrics.scale, (30.0f * metrics.scale) + verticalInset, x1 - (2.0f * metrics.scale), maxHeight - (2.0f * metrics.scale));
        Paint innerFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerFill.setShader(new LinearGradient(0.0f, 0.0f, x1, maxHeight, this.gradientColors, gradientOffsets, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(insetFrame, metrics.scale * 10.0f, 10.0f * metrics.scale, innerFill);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setTextSize(16.0f * metrics.scale);
        textPaint.setTypeface(Typeface.MONOSPACE);
        // The baseline at 22 scaled pixels keeps the text inside the 30-pixel header.
        canvas.drawText(this.label, 26.0f * metrics.scale, 22.0f * metrics.scale, textPaint);
    }
}
