/*
 * Connects AppWidgetsGuideFragment to its layout. It fills the pager, indicator, label and icon
 * fields, and routes clicks on the next area and on the outer container to the fragment's
 * handlers. The two clickable views are kept so that unbind can remove their listeners as well as
 * clear the fields.
 */
package com.rallafen.weather.forecast.weather.widget_guide;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rallafen.weather.forecast.weather.weather.indicator.CirclePageIndicatorLockScreen;
import com.realtimeforecast.weather.R;

public class AppWidgetsGuideFragment_ViewBinding implements Unbinder {
    private AppWidgetsGuideFragment target;

    /**
     * Kept only so unbind can detach the click listeners set here.
     */
    private View nextPageView;
    private View containerView;

    public AppWidgetsGuideFragment_ViewBinding(final AppWidgetsGuideFragment target, View source) {
        this.target = target;

        View view;
        target.pagerWidgetGuide = Utils.findRequiredViewAsType(source, R.id.rtimepager_widget_guide, "field 'pagerWidgetGuide'", ViewPager.class);
        target.circlePager = Utils.findRequiredViewAsType(source, R.id.rtimecircle_pager, "field 'circlePager'", CirclePageIndicatorLockScreen.class);
        target.tvNextGuide = Utils.findRequiredViewAsType(source, R.id.rtimetv_next_guide, "field 'tvNextGuide'", TextView.class);
        target.ivNextGuide = Utils.findRequiredViewAsType(source, R.id.rtimeiv_next_guide, "field 'ivNextGuide'", AppCompatImageView.class);
        // The quoted description appears in the lookup error if the id is missing.
        view = Utils.findRequiredView(source, R.id.rtimell_next_page, "method 'onNextGuide'");
        nextPageView = view;
        // DebouncingOnClickListener ignores clicks that arrive before the main thread has run once
        // more. A quick double tap therefore does not skip a page.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNextGuide();
            }
        });
        view = Utils.findRequiredView(source, R.id.rtimerl_container, "method 'fakeClick'");
        containerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.fakeClick();
            }
        });
    }

    @Override
    public void unbind() {
        AppWidgetsGuideFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pagerWidgetGuide = null;
        target.circlePager = null;
        target.tvNextGuide = null;
        target.ivNextGuide = null;

        // Removing the listeners stops later clicks from calling into a fragment whose view fields
        // are now null.
        nextPageView.setOnClickListener(null);
        nextPageView = null;
        containerView.setOnClickListener(null);
        containerView = null;
    }
}
