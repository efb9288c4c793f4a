/*
 * Supplies the rows of a widget collection by handing each bound intent to a new
 * WidgetTransparentDailyFactory, with this service as its context.
 */
package com.rallafen.weather.forecast.weather.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailySrv extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetTransparentDailyFactory(this, intent);
    }
}
