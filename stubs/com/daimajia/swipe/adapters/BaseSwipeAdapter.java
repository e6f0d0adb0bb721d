/*
 * Stand-in for AndroidSwipeLayout's BaseSwipeAdapter (the library is not served): each row is made by
 * generateView and filled by fillValues.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    /** A recycled row is filled again; generateView makes only new rows. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : generateView(position, parent);
        fillValues(position, row);
        return row;
    }
}
