/*
 * Contract for an indicator tied to a ViewPager; it is itself a page-change listener and accepts
 * another listener and refresh calls.
 */
package br.com.elnoza.integrador.ui;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    public void setViewPager(ViewPager viewPager);

    public void setViewPager(ViewPager viewPager, int initialPosition);

    public void setCurrentItem(int item);

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    public void notifyDataSetChanged();
}
