/*
 * Binds the toolbar, app bar and widget grid of WidgetHelpScreen by id and clears those fields on
 * unbind.
 */
package com.rallafen.weather.forecast.weather.widget_guide;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.realtimeforecast.weather.R;

public class WidgetHelpScreen_ViewBinding implements Unbinder {
    private WidgetHelpScreen target;

    /**
     * source is the view searched. Each lookup throws with the quoted field name if an id is
     * missing or has the wrong type.
     */
    public WidgetHelpScreen_ViewBinding(WidgetHelpScreen target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.rtimetoolbar, "field 'toolbar'", Toolbar.class);
        target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.rtimeapp_bar_layout, "field 'appBarLayout'", AppBarLayout.class);
        target.rvAppWidgets = Utils.findRequiredViewAsType(source, R.id.rtimerv_app_widgets, "field 'rvAppWidgets'", RecyclerView.class);
    }

    /**
     * Works once: target is nulled first, so a second call throws.
     */
    @Override
    public void unbind() {
        WidgetHelpScreen target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.appBarLayout = null;
        target.rvAppWidgets = null;
    }
}
