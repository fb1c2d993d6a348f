package br.com.quatelio.android.pager;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * A page as a {@link ViewPagerIndicator} shows it: a label and the colour resource of that label.
 */
public class ViewPagerIndicatorItem {

    private final String mLabel;
    private final int mLabelColorRes;

    public ViewPagerIndicatorItem(String label, int labelColorRes) {
        mLabel = label;
        mLabelColorRes = labelColorRes;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * @return the label's colour, resolved from its resource.
     */
    public int getLabelColor(Context context) {
        return ContextCompat.getColor(context, mLabelColorRes);
    }
}
