package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent overlay on top of label and grid that turns touches into pans or taps.
 */
public final class DragView extends View {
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
            // Cases 0, 1 and 2 are MotionEvent ACTION_DOWN, ACTION_UP and ACTION_MOVE.
            case 0:
                this.downPoint = new PointF(event.getX(), event.getY());
                return true;
            case 1:
                // Only a release that never turned into a drag counts as a tap, and the tap uses
                // the down point.
                if (!this.dragging) {
                    this.panel.selectCellAt(this.downPoint);
                }
                this.downPoint = null;
                this.dragging = false;
                return true;
            case 2:
                if (!this.dragging) {
                    // A drag starts once a move passes 10 px on either axis; that first move does
                    // not pan.
                    if (Math.abs(this.downPoint.x - touchX) > 10.0f || Math.abs(this.downPoint.y - touchY) > 10.0f) {
                        this.dragging = true;
                        return true;
                    }
                    return true;
                }
                float deltaX = touchX - this.downPoint.x;
                float deltaY = touchY - this.downPoint.y;
                // Resetting to the latest point makes each delta incremental.
                this.downPoint.x = touchX;
                this.downPoint.y = touchY;
                TokenLayout panel = this.panel;
                PointF offset = panel.offset;
                offset.x = deltaX + offset.x;
                panel.offset.y += deltaY;
                panel.clampOffset();
                panel.gridView.invalidate();
                panel.labelView.invalidate();
                return true;
            case 3:
                // MotionEvent ACTION_CANCEL ends the gesture without a tap.
                this.downPoint = null;
                this.dragging = false;
                return true;
            default:
                return false;
        }
    }
}
