/*
 * Draws a filled pie wedge that starts at twelve o'clock and sweeps clockwise through porcentagem
 * × 360 degrees. setPorcentagem redraws at once, while setColor takes effect at the next draw.
 */
package br.com.elnoza.integrador.account.token.previous.dispositivos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import br.com.elnoza.integrador.R;

public class OTPTimer extends View {

    /**
     * Until set, the wedge is three quarters of a circle.
     */
    private float porcentagem = 0.75f;
    private int color = getResources().getColor(R.color.otp_solid);

    public OTPTimer(Context context) {
        super(context);
    }

    public OTPTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPorcentagem(float porcentagem) {
        this.porcentagem = porcentagem;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        RectF oval = new RectF(0, 0, width, height);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(this.color);

        float sweepAngle = 360 * porcentagem;
        // With useCenter true the arc is closed to the center as a wedge; at -90° the start is the
        // top, so 0.25 fills the top-right quadrant.
        canvas.drawArc(oval, -90, sweepAngle, true, paint);
	}

}
