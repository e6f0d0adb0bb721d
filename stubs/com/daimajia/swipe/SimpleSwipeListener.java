/* Stand-in for AndroidSwipeLayout's SimpleSwipeListener (the library is not served). */
package com.daimajia.swipe;

public class SimpleSwipeListener {

    public void onOpen(SwipeLayout layout) {
    }
}
