package com.rallafen.weather.forecast.weather.widgets.transparent;

import android.content.Context;
import android.content.Intent;

import com.rallafen.weather.forecast.weather.widgets.hourly.DailyViewsFactory;
import com.realtimeforecast.weather.R;

/**
 * Rows of a transparent widget's daily list: the same days, in shadowed text for any wallpaper.
 */
public class WidgetTransparentDailyFactory extends DailyViewsFactory {

    public WidgetTransparentDailyFactory(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected int getRowLayout() {
        return R.layout.view_widget_transparent_item_daily;
    }
}
