/*
 * Makes a TextView fit a pixel width, configured through the nested Builder. In auto-fit mode it
 * shrinks the font in fixed steps until the measured width is within limit; otherwise it applies
 * ellipsize, single-line, max width and max lines. The constructor copies the builder's settings,
 * measures the view and runs start. For an EditText, a text watcher re-runs start on every text
 * change. Auto-fit never enlarges the text, so deleting characters does not restore a larger size.
 */
package br.com.elnoza.integrador.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

public class AutoFitTextView<T extends TextView> {

    private T textView;
    private boolean autoFit;
    private float percent;
    private TextUtils.TruncateAt ellipsize;
    private int limit;
    private int length;
    private boolean singleLine;
    /**
     * Text size in pixels captured when auto-fit starts; every shrink step is a fixed fraction of
     * it.
     */
    private float fontSize;
    private int typedValue;
    private int maxLines;

    public AutoFitTextView(Builder<T> builder) {
        readBuilder(builder);
        init();
    }

    private void init() {
        // measure(0, 0) passes UNSPECIFIED specs, so getMeasuredWidth reports the text's natural
        // unconstrained width.
        textView.measure(0, 0);

        if (textView instanceof EditText) {
            textView.addTextChangedListener(new AutoFitTextWatcher());
        }
        length = textView.getText().length();
        start();
    }

    /**
     * Applies auto-fit or ellipsize settings to the text view.
     */
    public void start() {
        if (autoFit) {
            doAutoFit();
        } else {
            doEllipsize();
        }
    }

    private void readBuilder(Builder<T> builder) {
        textView = builder.textView;
        autoFit = builder.autoFit;
        percent = builder.percent;
        ellipsize = builder.ellipsize;
        limit = builder.limit;
        singleLine = builder.singleLine;
        typedValue = builder.typedValue;
        maxLines = builder.maxLines;
    }

    private void doEllipsize() {
        textView.setEllipsize(ellipsize);
        textView.setSingleLine(singleLine);
        textView.setMaxWidth(limit);
        textView.setMaxLines(maxLines);
    }

    private void doAutoFit() {
        fontSize = textView.getTextSize();
        adjustFontSize();
    }

    /**
     * Shrinks recursively until the measured width is at most limit or the size is no longer
     * positive. For example, with a size of 40px and percent 0.01 each step removes 0.4px: a width
     * of 300 against a limit of 250 gives 39.6px, then remeasures and repeats. limit defaults to
     * 0, so without limit() the shrinking continues until the size reaches zero or below.
     */
    private void adjustFontSize() {
        textView.measure(0, 0);
        int widthPx = textView.getMeasuredWidth();
        float currentFontSize = textView.getTextSize();
        if (widthPx <= limit || currentFontSize <= 0) {
            return;
        }

        // In DIP with density 2, a new size of 39.6px becomes 39.6 / 2 = 19.8 units passed to
        // setTextSize.
        currentFontSize -= (fontSize * percent);
        // getTextSize returns pixels, so the size is converted to the typedValue unit before it
        // is applied.
        textView.setTextSize(typedValue, currentFontSize / TypedValue.applyDimension(typedValue, 1f,
                textView.getResources().getDisplayMetrics()));

        textView.measure(0, 0);
        widthPx = textView.getMeasuredWidth();

        if (widthPx > limit) {
            adjustFontSize();
        }
    }

    //criando classe estatica para factory do autofit
    public static class Builder<T extends TextView> {

        private T textView;
        private boolean autoFit;
        private int limit;
        /**
         * Each step removes 1% of the starting size by default.
         */
        private float percent = 0.01f;
        private boolean singleLine = true;
        private TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
        /**
         * The default pixel unit makes the conversion in adjustFontSize divide by 1.
         */
        private int typedValue = TypedValue.COMPLEX_UNIT_PX;
        private int maxLines = 1;

        public Builder(T textView, boolean autoFit) {
            this.textView = textView;
            this.autoFit = autoFit;
        }

        /**
         * Pixel width compared against the measured width in auto-fit mode, and used as
         * setMaxWidth in ellipsize mode.
         */
        public Builder limit(int value) {
            this.limit = value;
            return this;
        }

        public Builder percent(float value) {
            this.percent = value;
            return this;
        }

        public Builder singleLine(boolean value) {
            this.singleLine = value;
            return this;
        }

        public Builder ellipsize(TextUtils.TruncateAt value) {
            this.ellipsize = value;
            return this;
        }

        public Builder typedValue(int value) {
            this.typedValue = value;
            return this;
        }

        public Builder maxLines(int value) {
            this.maxLines = value;
            return this;
        }

        /**
         * build command
         */
        public AutoFitTextView build() {
            // Constructing the view immediately applies the configuration to the TextView.
            return new AutoFitTextView(this);
        }
    }

    private class AutoFitTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Runs on each edit, so in auto-fit mode the size shrinks further as the text grows.
            AutoFitTextView.this.start();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
}
