/*
 * A ViewPager with only the two standard constructors, so it can be built in code or inflated from
 * a layout; it adds no behaviour.
 */
package com.rallafen.weather.forecast.weather.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the home screen's place pages.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
