/*
 * Compound view that inflates a text-plus-arrow layout and applies the ButtonArrow XML attributes:
 * text, text colour and background tint. Only the XML constructor inflates anything; the code-only
 * constructor passes null attributes, so it yields an empty layout.
 */
package br.com.elnoza.integrador.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.R;

public class CustomButtonArrowRight extends RelativeLayout {

    public CustomButtonArrowRight(Context context) {
        super(context);
        init(null);
    }

    public CustomButtonArrowRight(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            inflate(getContext(), R.layout.custom_button_arrow_right, this);

            ImageView ivBackground = (ImageView) findViewById(R.id.ivBackground);
            TextView tvButton = (TextView) findViewById(R.id.tvButton);

            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ButtonArrow);
            // Reads the text, tint and text colour of ButtonArrow; text colour
            // defaults to white.
            String text = array.getString(R.styleable.ButtonArrow_arrowText);
            int textColor = array.getColor(R.styleable.ButtonArrow_arrowTxtColor, Color.WHITE);
            ColorStateList tint = array.getColorStateList(R.styleable.ButtonArrow_arrowTint);

            if (tint != null) {
                // The tint is resolved once for the drawable state at construction; later state
                // changes do not update the colour filter.
                ivBackground.setColorFilter(tint.getColorForState(getDrawableState(), 0));
            }

            tvButton.setText(text);
            tvButton.setTextColor(textColor);

            // Recycled after all attributes are read, as TypedArray requires.
            array.recycle();
        }
    }

}
