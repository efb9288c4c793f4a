/*
 * Hands the widget host a DailyViewsFactory, built from this service and the binding intent, to
 * fill a widget's collection view.
 */
package com.rallafen.weather.forecast.weather.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetDailySrv extends RemoteViewsService {
    public WidgetDailySrv() {
        super();
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new DailyViewsFactory(this, intent));
    }

}
