/*
 * Binds the step image and description views of PagerWidgetGuideItem by id and clears them again
 * on unbind.
 */
package com.rallafen.weather.forecast.weather.widget_guide;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.realtimeforecast.weather.R;

public class PagerWidgetGuideItem_ViewBinding implements Unbinder {
    private PagerWidgetGuideItem target;

    /**
     * Throws if either id is missing from the inflated item layout or has the wrong type.
     */
    public PagerWidgetGuideItem_ViewBinding(PagerWidgetGuideItem target, View source) {
        this.target = target;

        target.ivStepOfGuide = Utils.findRequiredViewAsType(source, R.id.rtimeiv_step_of_guide, "field 'ivStepOfGuide'", AppCompatImageView.class);
        target.tvStepDescription = Utils.findRequiredViewAsType(source, R.id.rtimetv_step_description, "field 'tvStepDescription'", TextView.class);
    }

    /**
     * Allowed once. Clearing target makes a repeated call fail.
     */
    @Override
    public void unbind() {
        PagerWidgetGuideItem target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivStepOfGuide = null;
        target.tvStepDescription = null;
    }
}
