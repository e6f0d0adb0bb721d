/*
 * Stand-in for AndroidSwipeLayout's SwipeLayout (the library is not served): a plain row that always
 * shows all its children, so the buttons that a swipe would reveal can be tapped at once.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SwipeLayout extends LinearLayout {

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The row never slides, so it has nothing to tell a listener. */
    public void addSwipeListener(SimpleSwipeListener listener) {
    }
}
