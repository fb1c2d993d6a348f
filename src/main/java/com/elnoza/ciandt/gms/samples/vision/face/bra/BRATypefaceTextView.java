/*
 * An extended text view whose font is one of three loaded from the fonts asset folder. It is
 * chosen by the custom_typeface layout attribute at inflation or by setTypeface(int) at run time.
 * Each mode maps to a string resource naming the asset file.
 */
package com.elnoza.ciandt.gms.samples.vision.face.bra;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.elnoza.ciandt.gms.samples.vision.R;

public class BRATypefaceTextView extends BRAExtendedTextView {
    public static final int NEW_JUNE_BOLD = 1;
    public static final int NEW_JUNE_BOOK = 2;
    public static final int NEW_JUNE_MEDIUM = 3;

    public BRATypefaceTextView(Context context) {
        super(context);
        init();
    }

    public BRATypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The superclass constructor has already run its own private init for rotation, so both
        // inits run.
        init(attrs);
    }

    public BRATypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init() {
        init(null);
    }

    private void init(AttributeSet attrs) {
        // Skipped in the layout editor preview; a view built without attributes keeps the default
        // typeface.
        if (attrs != null && !isInEditMode()) {
            TypedArray styleAttr = getContext().obtainStyledAttributes(attrs, R.styleable.Typeface);

            if (styleAttr != null) {
                // A missing attribute reads as 0, which, like any unknown mode, falls to the
                // default case and picks the medium font.
                int style = styleAttr.getInt(R.styleable.Typeface_custom_typeface, 0);
                setTypeface(style);
                styleAttr.recycle();
            }
        }
    }

    public void setTypeface(int mode) {
        String typeFaceValue;
        switch (mode) {
            case NEW_JUNE_BOLD:
                typeFaceValue = this.getContext().getString(R.string.newjunebold);
                break;
            case NEW_JUNE_BOOK:
                typeFaceValue = this.getContext().getString(R.string.newjunebook);
                break;
            default:
                typeFaceValue = this.getContext().getString(R.string.newjunemedium);
                break;
        }

        Typeface typeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/" + typeFaceValue);
        // Resolves to TextView's setTypeface(Typeface) overload, not this method.
        this.setTypeface(typeface);
    }
}
