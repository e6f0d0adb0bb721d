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

    /** A new row each time, since generateView binds its buttons to the row's position. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = generateView(position, parent);
        fillValues(position, row);
        return row;
    }
}
