/*
 * Drives an UnlockBar through a press, one drag and a release, and counts how often its unlock
 * listener fires.
 */
package com.rallafen.weather.forecast.weather.weather.customview;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnlockBarTest {

    private int unlocks;

    /** Presses at {@code downX}, drags to {@code toX} and lets go on a 400 px bar (40 px thumb). */
    private int slide(float downX, float toX) {
        UnlockBar bar = new UnlockBar(RuntimeEnvironment.getApplication());
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        // Measuring and laying out at 400 × 40 gives the bar the width that the touch positions
        // below are set against.
        bar.layout(0, 0, 400, 40);
        // Each call builds a fresh bar but shares this counter, so the counter is reset before
        // every slide.
        unlocks = 0;
        bar.setOnUnlockListener(() -> unlocks++);
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, downX, 20, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 20, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 20, 0));
        return unlocks;
    }

    @Test
    public void unlocksOnlyWhenTheThumbIsSlidToTheEnd() {
        // A press at 20 lands on the 40 px thumb at the left edge, and a drag to 400 reaches the
        // end, giving one unlock. Releasing at 200 stops halfway, and a press at 200 misses the
        // thumb, so neither of those unlocks.
        assertEquals(1, slide(20, 400));
        assertEquals("released halfway", 0, slide(20, 200));
        assertEquals("drag not started on the thumb", 0, slide(200, 400));
    }
}
