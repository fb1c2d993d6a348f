/*
 * Renders all 70 cells into a bitmap that onDraw copies at the parent's pan offset, above the
 * label layer. Each cell gets a background drawable and its two-digit number. Only the cell equal
 * to selected also shows the code from the parent's generator; the others show the mask. A change
 * to selected stays invisible until drawGrid rebuilds the bitmap and the view is invalidated,
 * which TokenLayout does in that order.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import br.com.quatelio.token.exception.TokenException;

public final class TokenGridView extends View {
    public static final String MASK = "***";
    private Bitmap bitmap;
    private int normalDrawableId;
    private TokenLayout parent;
    /**
     * A 1-based cell number that starts at 1; the -1 stored for a tap outside the grid matches no
     * cell, so every cell is then masked.
     */
    int selected;
    private int selectedDrawableId;

    @SuppressWarnings("unused")
    private int getSelected() {
        return this.selected;
    }

    public TokenGridView(Context context, TokenLayout parent, int normalDrawableId, int selectedDrawableId) {
        super(context);
        this.parent = parent;
        this.selected = 1;
        this.normalDrawableId = normalDrawableId;
        this.selectedDrawableId = selectedDrawableId;
        drawGrid();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.drawBitmap(this.bitmap, this.parent.offset.x, this.parent.offset.y, null);
    }

    protected final void drawGrid() {
        GridMetrics metrics = this.parent.metrics;
        // ARGB_8888 keeps unpainted pixels transparent, so the label layer's frame shows around
        // the cells.
        Bitmap canvasBitmap = Bitmap.createBitmap((int) (metrics.scale * 780.0f), (int) (metrics.scale * 440.0f), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        for (int i = 1; i <= GridMetrics.CELL_COUNT; i++) {
            boolean isSelected = i == this.selected;
            Drawable cellDrawable = pickDrawable(isSelected);
            Point origin = metrics.cellOrigin(i);
            if (origin != null) {
                if (cellDrawable != null) {
                    cellDrawable.setBounds(origin.x, origin.y, origin.x + ((int) (100.0f * metrics.scale)), origin.y + ((int) (30.0f * metrics.scale)));
                    cellDrawable.draw(canvas);
                }
                Paint indexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                indexPaint.setARGB(255, 95, 95, 95);
                indexPaint.setTextSize(20.0f * metrics.scale);
                indexPaint.setTypeface(Typeface.MONOSPACE);
                // The number is drawn 10 scaled pixels in from the cell's left edge, and the code
                // follows at 40.
                canvas.drawText(twoDigits(i), metrics.cellOrigin(i).x + (10.0f * metrics.scale), metrics.rowTextY(i), indexPaint);
                // Stays Err when renderCode throws, so one failing code does not stop the rest of
                // the grid from drawing.
                String codeText = "Err";
                try {
                    // Cells are 1-based but the generator takes a 0-based position, so cell 1 asks
                    // for code 0.
                    codeText = isSelected ? this.parent.generator.renderCode(i - 1) : MASK;
                } catch (TokenException ignored) {
                }
                Paint codePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                codePaint.setARGB(255, 0, 0, 0);
                codePaint.setTextSize(20.0f * metrics.scale);
                codePaint.setTypeface(Typeface.MONOSPACE);
                canvas.drawText(codeText, metrics.cellOrigin(i).x + (40.0f * metrics.scale), metrics.rowTextY(i), codePaint);
            } else {
                break;
            }
        }
        this.bitmap = canvasBitmap;
    }

    private Drawable pickDrawable(boolean isSelected) {
        Drawable cellDrawable;
        if (isSelected) {
            cellDrawable = getContext().getResources().getDrawable(this.selectedDrawableId);
        } else {
            cellDrawable = getContext().getResources().getDrawable(this.normalDrawableId);
        }
        return cellDrawable;
    }

    /**
     * Pads single digits: 7 gives "07", while 10 to 70 are unchanged.
     */
    private static String twoDigits(int value) {
        String s = String.valueOf(value);
        if (value < 10) {
            return "0" + s;
        }
        return s;
    }

    @SuppressWarnings("unused")
    private void setSelected(int selected) {
        this.selected = selected;
    }
}
