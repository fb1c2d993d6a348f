/*
 * Takes the full width from the measure spec and a height that keeps the drawable's aspect ratio.
 * Without a drawable of known width, it falls back to ImageView's own measuring.
 */
package br.com.elnoza.integrador.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView que ocupa a largura disponível e ajusta a altura à proporção da imagem.
 */
public class ResizableImageView extends ImageView {

    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // An intrinsic width of 0 or -1 would divide by zero or give a negative height, so those
        // cases fall back.
        if (d != null && d.getIntrinsicWidth() > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Multiplies before dividing to keep integer precision; width 1080 with a 600x400
            // image gives 1080*400/600 = 720.
            int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
