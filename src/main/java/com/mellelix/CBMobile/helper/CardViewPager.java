/*
 * A ViewPager whose swiping can be turned off. While the flag is true, both touch callbacks return
 * false before reaching ViewPager, so pages neither move nor take drags away from child views.
 */
package com.mellelix.CBMobile.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CardViewPager extends ViewPager {

    /**
     * Starts false, so paging works normally until disableScroll(true) is called.
     */
    private Boolean disable=false;
    public CardViewPager(Context context) {
        super(context);
    }
    public CardViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !disable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !disable && super.onTouchEvent(ev);
    }
    public void disableScroll(Boolean disable){
        this.disable = disable;
    }
}
