/*
 * A ViewPager whose swipe paging can be turned off. With pagingEnabled false, both touch handlers
 * return false without reaching ViewPager, so drags neither intercept touches nor turn pages.
 */
package com.zalratra.android.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MHCViewPager extends ViewPager {
    /**
     * True from construction; setPagingEnabled may change it at any time.
     */
    private boolean pagingEnabled;

    public MHCViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return this.pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return this.pagingEnabled && super.onTouchEvent(ev);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
