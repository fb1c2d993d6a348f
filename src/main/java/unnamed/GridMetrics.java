/*
 * Maps between 1-based cell numbers and pixel positions on a 7-column by 10-row grid, where every
 * size is a base value times a display scale. Cells are numbered down each column first, so cell n
 * sits in column (n-1)/10 and row (n-1)%10. The drawing classes call cellOrigin and rowTextY. The
 * private helpers hold the same scaled constants that other classes write inline.
 */
package unnamed;

import android.graphics.Point;
import android.graphics.PointF;

public final class GridMetrics {
    public static final int ROWS = 10;
    public static final int COLUMNS = 7;
    public static final int CELL_COUNT = 70;
    public static final int CELL_WIDTH_BASE = 100;
    public static final int CELL_HEIGHT_BASE = 30;
    public static final int MARGIN = 10;
    public static final int TEXT_SIZE = 20;
    public static final int HEADER_HEIGHT = 30;
    public static final int BORDER_WIDTH = 2;
    public static final int LEFT_INSET = 10;
    public static final int RIGHT_INSET = 10;

    /**
     * Multiplies every base size; TokenLayout passes the display density.
     */
    float scale;

    @SuppressWarnings("unused")
    private float getScale() {
        return this.scale;
    }

    public GridMetrics(float scale) {
        this.scale = scale;
    }

    // Moves a cell index by whole columns (step) and rows (frames), wrapping around the grid.
    @SuppressWarnings("unused")
    private static int wrapIndex(int i, int step, int frames) {
        // Example: i=65, step=1, frames=0 gives deltaFrames 10 and result 75, which is over 70, so
        // result becomes 1-70+65+10=6, the first column one row lower than cell 65; i=3, step=-1
        // gives -7, which becomes -7+70-1=62, the last column one row higher.
        int deltaFrames = (step * ROWS) + frames;
        int result = i + deltaFrames;
        if (i == 1 && deltaFrames < 0) {
            result = CELL_COUNT;
        } else if (i == CELL_COUNT && deltaFrames > 0) {
            result = 1;
        } else if (result > CELL_COUNT || result <= 0) {
            if (result > CELL_COUNT) {
                result = (step / Math.abs(step)) - CELL_COUNT + i + deltaFrames;
            } else if (result <= 0) {
                result = i + deltaFrames + CELL_COUNT + (step / Math.abs(step));
            }
        }
        return result;
    }

    // Returns the 1-based cell index under the touch point, or -1 outside the grid.
    @SuppressWarnings("unused")
    private int cellAt(PointF touch, PointF offset) {
        // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel.
        int touchX = (int) ((touch.x - offset.x) + 0.5d);
        int touchY = (int) ((touch.y - offset.y) + 0.5d);
        int x = (int) ((touchX - padding()) / (cellWidth() + padding()));
        // Subtracting an extra cellHeight skips the header strip above the first row; at scale 1 a
        // touch at (235,125) gives x=(235-10)/110=2 and y=(125-40)/40=2, so cell 2*10+2+1=23.
        int y = (int) ((touchY - padding() - cellHeight()) / (cellHeight() + padding()));
        int c = -1;
        if (y < ROWS && y >= 0 && x < COLUMNS && x >= 0) {
            c = (x * ROWS) + y + 1;
        }
        return c;
    }

    @SuppressWarnings("unused")
    private void setScale(float scale) {
        this.scale = scale;
    }

    private float cellWidth() {
        return 100.0f * this.scale;
    }

    private float numberX(int i) {
        return cellOrigin(i).x + (10.0f * this.scale);
    }

    private float cellHeight() {
        return 30.0f * this.scale;
    }

    private float valueX(int i) {
        return cellOrigin(i).x + (40.0f * this.scale);
    }

    private float padding() {
        return 10.0f * this.scale;
    }

    private float textSize() {
        return 20.0f * this.scale;
    }

    private float rowHeight() {
        return 30.0f * this.scale;
    }

    private float inset() {
        return 10.0f * this.scale;
    }

    private float borderWidth() {
        return 2.0f * this.scale;
    }

    private float margin() {
        return 10.0f * this.scale;
    }

    private float textX() {
        return 26.0f * this.scale;
    }

    private float textY() {
        return 22.0f * this.scale;
    }

    private float labelTextSize() {
        return 16.0f * this.scale;
    }

    private float bitmapWidth() {
        return 780.0f * this.scale;
    }

    private float bitmapHeight() {
        return 440.0f * this.scale;
    }

    public final float rowTextY(int cellIndex) {
        // The baseline sits 8 scaled pixels above the cell's bottom edge; cell 23 at scale 1 gives
        // 120+30-8=142.
        return (cellOrigin(cellIndex).y + (30.0f * this.scale)) - (8.0f * this.scale);
    }

    public final Point cellOrigin(int cellIndex) {
        // Numbers above 70, zero and negatives give null, which callers must handle.
        if (cellIndex > CELL_COUNT || cellIndex <= 0) {
            return null;
        }
        int column = (cellIndex - 1) / ROWS;
        int row = (cellIndex - 1) % ROWS;
        // Scale 1, cell 23: column 2, row 2, origin (2*110+10, 2*40+40) = (230,120); row 0 starts
        // one row pitch down, leaving room for the header.
        return new Point((int) ((((float) column) * (cellWidth() + padding())) + (10.0f * this.scale)), (int) ((((float) row) * (cellHeight() + padding())) + (cellHeight() + padding())));
    }
}
