/*
 * Each page is built fresh from its step. This adapter may drop pages that are off screen and
 * build them again later.
 */
package com.rallafen.weather.forecast.weather.widget_guide;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * The pages of the widget guide, one per step.
 */
public class GuidePagerAdapter extends FragmentStatePagerAdapter {
    private final List<WidgetGuideStep> steps;

    public GuidePagerAdapter(FragmentManager fm, List<WidgetGuideStep> steps) {
        // With this behaviour only the shown page reaches the resumed state. The other pages stop
        // at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.steps = steps;
    }

    @Override
    public Fragment getItem(int position) {
        return PagerWidgetGuideItem.newInstance(steps.get(position));
    }

    @Override
    public int getCount() {
        return steps.size();
    }
}
