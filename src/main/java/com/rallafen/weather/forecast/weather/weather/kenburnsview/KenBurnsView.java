/*
 * Starts the zoom whenever the view enters a window and stops it when it leaves, so the animation
 * runs only while the view is attached.
 */
package com.rallafen.weather.forecast.weather.weather.kenburnsview;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that slowly zooms in and out (the Ken Burns effect) while it is on screen; the lock
 * screen's background.
 */
public class KenBurnsView extends ImageView {

    private ObjectAnimator animator;

    public KenBurnsView(Context context) {
        super(context);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The scale pivots about the view's pivot point, which is its centre unless it is set
        // otherwise.
        animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(SCALE_X, 1f, 1.2f),
                PropertyValuesHolder.ofFloat(SCALE_Y, 1f, 1.2f));
        animator.setDuration(15000);
        // With infinite repeats and the reverse mode, each 15 s run zooms from 1 to 1.2 and the
        // next run zooms back to 1.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling the animator stops it from holding this view after detach. The animator is
        // never null here because attach always runs first.
        animator.cancel();
        super.onDetachedFromWindow();
    }
}
