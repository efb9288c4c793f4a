/*
 * Wires the four views of one widget-preview list item into an AppWidgetPreviewAdapter.ViewHolder
 * and releases them again. The constructor looks up each view by id in the item layout and stores
 * it in the matching holder field. unbind later clears the same fields and can run only once.
 */
package com.rallafen.weather.forecast.weather.widget_guide;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.realtimeforecast.weather.R;

public class AppWidgetPreviewAdapter$ViewHolder_ViewBinding implements Unbinder {
    private AppWidgetPreviewAdapter.ViewHolder target;

    /**
     * Each lookup throws if the id is absent or the view has another type. The quoted string names
     * the field in that error.
     */
    public AppWidgetPreviewAdapter$ViewHolder_ViewBinding(AppWidgetPreviewAdapter.ViewHolder target, View source) {
        this.target = target;

        target.cardView = Utils.findRequiredViewAsType(source, R.id.rtimecard_view, "field 'cardView'", CardView.class);
        target.ivBackgroundPreview = Utils.findRequiredViewAsType(source, R.id.rtimeiv_background_preview, "field 'ivBackgroundPreview'", AppCompatImageView.class);
        target.ivWidgetPreview = Utils.findRequiredViewAsType(source, R.id.rtimeiv_widget_preview, "field 'ivWidgetPreview'", AppCompatImageView.class);
        target.tvWidgetName = Utils.findRequiredViewAsType(source, R.id.rtimetv_widget_name, "field 'tvWidgetName'", TextView.class);
    }

    /**
     * target is cleared first, so a second call fails at the null check.
     */
    @Override
    public void unbind() {
        AppWidgetPreviewAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.cardView = null;
        target.ivBackgroundPreview = null;
        target.ivWidgetPreview = null;
        target.tvWidgetName = null;
    }
}
