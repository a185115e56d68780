/*
 * A container view that takes every touch for itself and places no children.
 */
package com.gallenex.mtap.utils;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class CustomViewGroup extends ViewGroup {


    public CustomViewGroup(Context context) {
        super(context);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.v("customViewGroup", "**********Intercepted");
        // Returning true for every event sends the whole gesture to this group's own onTouchEvent
        // instead of any child.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int i, int i1, int i2, int i3) {

    }
}
