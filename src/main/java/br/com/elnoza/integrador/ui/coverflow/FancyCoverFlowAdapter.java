/*
 * Sends BaseAdapter's getView on to getCoverFlowItem, so subclasses build each card there and get
 * the recycled view, which may be null, as reusableView.
 */
package br.com.elnoza.integrador.ui.coverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter do FancyCoverFlow: as subclasses montam cada cartão em getCoverFlowItem.
 */
public abstract class FancyCoverFlowAdapter extends BaseAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCoverFlowItem(position, convertView, parent);
    }

    public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);
}
