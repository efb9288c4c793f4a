/*
 * Provides a slide-to-unlock bar. The user drags a thumb image to the right, and the drag moves
 * the thumb's left margin. The label fades as the thumb advances. Releasing the thumb at the right
 * end calls the listener; releasing it anywhere else animates the thumb back to the start. The
 * fields hold the drag state from one touch event to the next: the press point and starting offset
 * are captured on ACTION_DOWN and used on each ACTION_MOVE.
 */
package com.rallafen.weather.forecast.weather.weather.customview;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.realtimeforecast.weather.R;

public class UnlockBar extends RelativeLayout {

    private OnUnlockListener listener = null;
    private ImageView labelView = null, thumbView = null;
    private int thumbWidth = 0;
    boolean dragging = false;
    /**
     * Current left margin of the thumb, in pixels, from 0 up to the measured width minus
     * thumbWidth.
     */
    private int thumbOffset = 0;
    int startOffset = 0;
    float touchDownX = 0;

    public UnlockBar(final Context context) {
        super(context);
        initViews(context, null);
    }

    /**
     * The thumb is moved only through its left margin, which requires RelativeLayout params from
     * the inflated layout.
     */
    private void setMarginLeft(int margin) {
        if (thumbView == null) return;

        RelativeLayout.LayoutParams params = (LayoutParams) thumbView.getLayoutParams();
        params.setMargins(margin, 0, 0, 0);
        thumbView.setLayoutParams(params);
    }

    public void startBlinkAnimation() {
        // The label fades between 0.2 and full opacity every 300 ms, reversing forever.
        AlphaAnimation anim = new AlphaAnimation(0.2f, 1.0f);
        anim.setDuration(300);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setFillAfter(true);
        labelView.startAnimation(anim);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // The method always returns true so this view keeps receiving the rest of the gesture.
        super.onTouchEvent(ev);

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A drag starts only when the press lands inside the thumb's current horizontal span.
            if (ev.getX() > thumbOffset && ev.getX() < thumbOffset + thumbWidth) {
                dragging = true;
                touchDownX = ev.getX();
                startOffset = thumbOffset;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_OUTSIDE
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {

            // A release with the thumb at the end of the track unlocks; the thumb then stays where
            // it is.
            if (thumbOffset >= getMeasuredWidth() - thumbWidth) {

                if (this.listener != null)
                    this.listener.onUnlocked();

            } else {
                dragging = false;
                this.thumbOffset = 0;
                animateThumbBack();
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {

            if (dragging) {
                // The new offset is the start offset plus the finger's travel; e.g. start 0, press
                // at 20 and move to 120 give 100.
                this.thumbOffset = (int) (startOffset + (ev.getX() - touchDownX));

                if (thumbOffset <= 0) {
                    thumbOffset = 0;
                }

                // The else branch only runs when 0 <= offset < track, so track is never 0 here.
                if (thumbOffset >= getMeasuredWidth() - thumbWidth) {
                    thumbOffset = getMeasuredWidth() - thumbWidth;
                } else {
                    int track = getMeasuredWidth() - thumbWidth;
                    // The label fades at 2% alpha per percent of progress. For example, with a
                    // width of 400 and a thumb of 120 the track is 280, so an offset of 70 gives
                    // progress 25 and alpha 0.5.
                    int progress = (int) (thumbOffset * 100 / (track * 1.0f));
                    float alpha = 1.0f - progress * 0.02f;
                    labelView.setAlpha(alpha);
                }
                setMarginLeft(thumbOffset);
            }
        }

        return true;
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.listener = listener;
    }


    public interface OnUnlockListener {
        void onUnlocked();
    }

    public void animateThumbBack() {
        // Animates the same params object's leftMargin from its current value to 0 over 300 ms,
        // requesting layout on each frame. The label alpha is reset at once, not animated.
        RelativeLayout.LayoutParams p = (LayoutParams) thumbView.getLayoutParams();
        ValueAnimator va = ValueAnimator.ofInt(p.leftMargin, 0);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                p.leftMargin = (Integer) animation.getAnimatedValue();
                thumbView.requestLayout();
            }
        });
        va.setDuration(300);
        va.start();
        labelView.setAlpha(1);
    }

    private void initViews(Context context, AttributeSet attrs) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.unlock_main, this, true);

        labelView = findViewById(R.id.rtimetext_label);
        thumbView = findViewById(R.id.rtimeimg_thumb);
        // The hit test and the track length use this fixed 40dp width, not the thumb's measured
        // width.
        thumbWidth = dpToPx(40);
    }

    public UnlockBar(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private int dpToPx(int dp) {
        // Converts dp to pixels with rounding; e.g. 40dp at density 2.75 is 110 px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public UnlockBar(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }
}
