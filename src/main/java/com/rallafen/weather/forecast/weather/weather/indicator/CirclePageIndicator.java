/*
 * Draws the dots from the pager's adapter and the last selected item, and turns the pager's item
 * count and position into a dot count and a dot index. Because it registers itself as the pager's
 * listener, it relays every pager event to the one listener it holds.
 */
package com.rallafen.weather.forecast.weather.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rallafen.weather.forecast.weather.adapter.WeatherPagerAdapter;

/**
 * A row of dots under a pager, one per place, the selected one filled. It listens to the pager
 * and hands the pager's events on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    protected final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private float radius;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default radius is 3 dp and the stroke is 1 dp, both converted to pixels.
        radius = 3 * getResources().getDisplayMetrics().density;
        fillPaint.setColor(Color.WHITE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setViewPager(ViewPager viewPager) {
        // Unhooking from the previous pager stops it from still moving the dots and calling the
        // listener.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        // The new pager may have a different count, and the width depends on the count.
        requestLayout();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** The number of dots: one per place, not counting the pager's repeated end items. */
    int dotCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int count = adapter.getCount();
        // Only a WeatherPagerAdapter has the repeated end items. Five items give three dots, while
        // a single item stays one dot.
        return adapter instanceof WeatherPagerAdapter && count > 1 ? count - 2 : count;
    }

    /** The dot of the current item. */
    int selectedDot() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter instanceof WeatherPagerAdapter ? ((WeatherPagerAdapter) adapter).addressIndexAt(currentPage) : currentPage;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes three radii of width. With a radius of 6 px and three dots the width is
        // 54 px, and the height is 12 px plus the 2 px stroke, before padding.
        int width = (int) (dotCount() * 3 * radius) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius + strokePaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = dotCount();
        // A single place or none shows no dots.
        if (count <= 1) {
            return;
        }
        float gap = radius * 3;
        // This centres the row. A width of 54 px, three dots and a gap of 18 px give left = 27 -
        // 18 = 9, so the centres fall at 9, 27 and 45.
        float left = getWidth() / 2f - (count - 1) * gap / 2f;
        float cy = getHeight() / 2f;
        int selected = selectedDot();
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * gap, cy, radius, i == selected ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only the selected position changes the look, so only this event redraws.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
