/*
 * Hands the widget host an HourlyViewsFactory, built from this service and the binding intent, to
 * fill a widget's collection view.
 */
package com.rallafen.weather.forecast.weather.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetHourlySrv extends RemoteViewsService {
    public WidgetHourlySrv() {
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new HourlyViewsFactory(this, intent));
    }

}
