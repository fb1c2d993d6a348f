/*
 * Sets a given Typeface on the paint for both drawing and measuring, so text is laid out with the
 * same font it is drawn with. When the text's current style asks for bold or italic that the new
 * typeface lacks, the span simulates it on the paint.
 */
package br.com.elnoza.integrador.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * TypefaceSpan que aplica uma fonte carregada (assets) em vez de uma família pelo nome.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        Typeface old = paint.getTypeface();
        int oldStyle = old != null ? old.getStyle() : 0;
        // These are the style bits the old typeface had and the new one lacks; for example, an old
        // BOLD_ITALIC over a new ITALIC leaves BOLD, so fake bold is turned on.
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew slants the glyphs to the right to imitate italic.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }
}
