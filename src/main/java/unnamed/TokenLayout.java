/*
 * Hosts the token grid as three stacked children that share one pan offset and one GridMetrics.
 * The label layer is at the bottom, the grid layer above it, and a DragView on top receives
 * touches. Taps come back through selectCellAt, drags change offset and call clampOffset, and the
 * move methods go through centerOnCell. Each path ends by invalidating both layers, and a
 * selection change rebuilds the grid bitmap first. The constructor must set metrics and offset
 * before creating the child views, because their constructors draw from them at once.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.widget.FrameLayout;

import br.com.quatelio.token.exception.TokenException;

public final class TokenLayout extends FrameLayout {
    TokenDevice generator;
    private TokenListener listener;

    @SuppressWarnings("unused")
    private GridMetrics getMetrics() {
        return this.metrics;
    }

    @SuppressWarnings("unused")
    private PointF getOffset() {
        return this.offset;
    }

    @SuppressWarnings("unused")
    private String getLabel() {
        return this.labelView.label;
    }

    /**
     * Takes the 0-based position the generator uses, not a 1-based cell number.
     */
    @SuppressWarnings("unused")
    private String tokenAt(int position) throws TokenException {
        return this.generator.renderCode(position);
    }

    @SuppressWarnings("unused")
    private void panBy(float deltaX, float deltaY) {
        this.offset.x += deltaX;
        this.offset.y += deltaY;
        clampOffset();
        this.gridView.invalidate();
        this.labelView.invalidate();
    }

    // Selects the cell reached by moving xOffset columns and yOffset rows, wrapping around, and scrolls it to the center.
    private void centerOnCell(int i, int xOffset, int yOffset) {
        // Follows the same wrap rule as GridMetrics.wrapIndex; cell starts at 70 so that stepping
        // back from cell 1 lands on the last cell.
        int deltaFrames = yOffset + xOffset * GridMetrics.ROWS;
        int frame = i + deltaFrames;
        int cell = GridMetrics.CELL_COUNT;
        if (i != 1 || deltaFrames >= 0) {
            if (i == GridMetrics.CELL_COUNT && deltaFrames > 0) {
                cell = 1;
            } else if (frame > GridMetrics.CELL_COUNT) {
                cell = (xOffset / Math.abs(xOffset)) - GridMetrics.CELL_COUNT + frame;
            } else if (frame <= 0) {
                cell = (xOffset / Math.abs(xOffset)) + GridMetrics.CELL_COUNT + frame;
            } else {
                cell = frame;
            }
        }
        Point position = this.metrics.cellOrigin(cell);
        // Shifts the origin so the cell's center meets the view's center; at scale 1 with view
        // width 400, cell 23 at x 230 gives 230+(100-400)/2=80, and the negated offset -80 draws
        // the cell from 150 to 250, centered on 200.
        position.x = (int) (position.x + (this.metrics.scale * 100.0f - getWidth()) / 2.0f);
        position.y = (int) (position.y + (this.metrics.scale * 30.0f - getHeight()) / 2.0f);
        position.x = -position.x;
        position.y = -position.y;
        this.offset.x = position.x;
        this.offset.y = position.y;
        clampOffset();
        this.gridView.invalidate();
        this.labelView.invalidate();
        // Selection is updated after panning, then drawGrid rebuilds the bitmap so the newly
        // selected cell shows its code.
        this.gridView.selected = cell;
        this.gridView.drawGrid();
        this.gridView.invalidate();
        this.labelView.invalidate();
    }

    @SuppressWarnings("unused")
    private void moveTo(Point point) {
        this.offset.x = point.x;
        this.offset.y = point.y;
        clampOffset();
        this.gridView.invalidate();
        this.labelView.invalidate();
    }

    @SuppressWarnings("unused")
    private void setLabel(String label) {
        LabelView lv = this.labelView;
        lv.label = label;
        lv.buildBitmap();
        lv.invalidate();
    }

    @SuppressWarnings("unused")
    private void setAltGradientColors(int[] altGradientColors) {
        LabelView lv = this.labelView;
        lv.altGradientColors = altGradientColors;
        lv.buildBitmap();
        lv.invalidate();
    }

    @SuppressWarnings("unused")
    private int[] getAltGradientColors() {
        return this.labelView.altGradientColors;
    }

    @SuppressWarnings("unused")
    private void redrawGrid() {
        this.gridView.drawGrid();
        this.gridView.invalidate();
        this.labelView.invalidate();
    }

    @SuppressWarnings("unused")
    private void setGradientColors(int[] gradientColors) {
        LabelView lv = this.labelView;
        lv.gradientColors = gradientColors;
        lv.buildBitmap();
        lv.invalidate();
    }

    @SuppressWarnings("unused")
    private int[] getGradientColors() {
        return this.labelView.gradientColors;
    }

    @SuppressWarnings("unused")
    private void moveUp() {
        centerOnCell(this.gridView.selected, 0, -1);
    }

    @SuppressWarnings("unused")
    private void moveDown() {
        centerOnCell(this.gridView.selected, 0, 1);
    }

    @SuppressWarnings("unused")
    private void moveLeft() {
        centerOnCell(this.gridView.selected, -1, 0);
    }

    @SuppressWarnings("unused")
    private void moveRight() {
        centerOnCell(this.gridView.selected, 1, 0);
    }

    // Keeps the content offset within half a view size of the bitmap edges.
    final void clampOffset() {
        // Offsets range from half the view size down to half the view size minus the bitmap size;
        // at scale 1 with width 400, x stays within -580 to 200, so either bitmap edge can reach
        // the middle of the view but not pass it.
        float maxX = ((float) (getWidth() / 2)) - this.metrics.scale * 780.0f;
        float maxY = ((float) (getHeight() / 2)) - this.metrics.scale * 440.0f;
        if (this.offset.x > ((float) (getWidth() / 2))) {
            this.offset.x = (float) (getWidth() / 2);
        } else if (this.offset.x < maxX) {
            this.offset.x = maxX;
        }
        if (this.offset.y > ((float) (getHeight() / 2))) {
            this.offset.y = (float) (getHeight() / 2);
        } else if (this.offset.y < maxY) {
            this.offset.y = maxY;
        }
    }

    public final void selectCellAt(PointF point) {
        GridMetrics metrics = this.metrics;
        PointF offset = this.offset;
        // Removing the pan offset moves the touch into bitmap coordinates, and adding 0.5 rounds
        // it.
        int tx = (int) ((point.x - offset.x) + 0.5d);
        int ty = (int) ((point.y - offset.y) + 0.5d);
        // Math.floor, unlike a plain int cast, sends points just left of the first column or above
        // the first row to -1, so they select nothing.
        int col = (int) Math.floor((tx - metrics.scale * 10.0f) / (100.0f * metrics.scale + metrics.scale * 10.0f));
        float y = ty - metrics.scale * 10.0f - metrics.scale * 30.0f;
        float rowHeight = metrics.scale * 30.0f;
        int row = (int) Math.floor(y / (metrics.scale * 10.0f + rowHeight));
        int cell = -1;
        if (row < GridMetrics.ROWS && row >= 0 && col < GridMetrics.COLUMNS && col >= 0) {
            cell = (col * GridMetrics.ROWS) + row + 1;
        }
        // A tap outside the grid stores -1, which leaves no cell selected.
        this.gridView.selected = cell;
        this.gridView.drawGrid();
        this.gridView.invalidate();
        this.labelView.invalidate();
        if (this.listener != null) {
            TokenListener listener = this.listener;
        }
    }

    GridMetrics metrics;
    PointF offset;
    LabelView labelView;
    TokenGridView gridView;

    private TokenLayout(Context context, TokenDevice generator, TokenListener listener, int normalId, int selectedId, String label) {
        super(context);
        this.generator = generator;
        this.listener = listener;
        this.metrics = new GridMetrics(context.getResources().getDisplayMetrics().density);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.offset = new PointF();
        // LabelView reads metrics in its constructor, so it must be created after metrics is set.
        this.labelView = new LabelView(context, this, label);
        LabelView lv = this.labelView;
        lv.parent = this;
        addView(lv);
        this.labelView.invalidate();
        this.gridView = new TokenGridView(context, this, normalId, selectedId);
        addView(this.gridView);
        this.gridView.invalidate();
        // Added last so it sits on top and gets touches before the drawing layers.
        addView(new DragView(context, this));
    }
}
