/*
 * A TextView that always paints a white background and draws its content rotated by the
 * whole-degree angle in its rotation attribute, which defaults to 0.
 */
package com.elnoza.ciandt.gms.samples.vision.face.bra;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elnoza.ciandt.gms.samples.vision.R;

public class BRAExtendedTextView extends TextView {
    private int rotation;

    public BRAExtendedTextView(Context context) {
        super(context);
        init(null);
    }

    public BRAExtendedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BRAExtendedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray styleAttr = getContext().obtainStyledAttributes(attrs, R.styleable.ExtendedTextView);

            // A missing attribute reads as 0, so the text draws unrotated.
            rotation = styleAttr.getInt(R.styleable.ExtendedTextView_rotation, 0);

            styleAttr.recycle();
        } else {
            rotation = 0;
        }

        this.setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Pivots on the left edge's vertical middle; a height of 41 gives the point (0, 20) by
        // integer division. Save and restore keep the rotation out of later drawing on the same
        // canvas.
        canvas.rotate(this.rotation, 0, this.getHeight() / 2);
        super.onDraw(canvas);
        canvas.restore();
    }
}
