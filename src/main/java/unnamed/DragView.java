/*
 * Turns touches on the top layer into either a tap or a drag. A gesture counts as a tap until the
 * finger moves past DRAG_THRESHOLD. On release, a tap asks TokenLayout to select the cell under
 * the starting point. A drag instead pans the layout's shared offset on each move and redraws both
 * drawing layers. DOWN must arrive first, since later events read downPoint.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public final class DragView extends View {
    /**
     * Compared against raw pixel distances, not scaled ones: down at (100,100) then a move to
     * (105,108) is still a tap, while (112,100) starts a drag.
     */
    private static final int DRAG_THRESHOLD = 10;
    private boolean dragging;
    private PointF downPoint;

    private TokenLayout panel;

    public DragView(Context context, TokenLayout panel) {
        super(context);
        this.panel = panel;
        this.dragging = false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true for DOWN is what makes Android deliver the MOVE and UP events of
                // this gesture.
                this.downPoint = new PointF(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (!this.dragging) {
                    this.panel.selectCellAt(this.downPoint);
                }
                this.downPoint = null;
                this.dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!this.dragging) {
                    if (Math.abs(this.downPoint.x - touchX) > DRAG_THRESHOLD || Math.abs(this.downPoint.y - touchY) > DRAG_THRESHOLD) {
                        // The move that crosses the threshold only switches mode; panning starts
                        // with the next move.
                        this.dragging = true;
                        return true;
                    }
                    return true;
                }
                float deltaX = touchX - this.downPoint.x;
                float deltaY = touchY - this.downPoint.y;
                // downPoint now tracks the last position, so each later move pans by the step
                // since the previous event.
                this.downPoint.x = touchX;
                this.downPoint.y = touchY;
                this.panel.offset.x += deltaX;
                this.panel.offset.y += deltaY;
                this.panel.clampOffset();
                this.panel.gridView.invalidate();
                this.panel.labelView.invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the gesture without a tap.
                this.downPoint = null;
                this.dragging = false;
                return true;
            default:
                return false;
        }
    }
}
