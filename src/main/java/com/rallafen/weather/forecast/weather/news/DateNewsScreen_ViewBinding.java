/*
 * ButterKnife binding for DateNewsScreen. The constructor looks up each required view in the given
 * tree, casts it, stores it in the activity's package-private fields, and attaches four debounced
 * click listeners that call the activity's handlers. Utils.findRequiredView throws when an id is
 * absent, so the layout must contain every listed id. unbind reverses the binding by clearing the
 * fields and detaching the listeners, and it may run once only.
 */
package com.rallafen.weather.forecast.weather.news;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rallafen.weather.forecast.weather.weather.customview.TextViewIos;
import com.realtimeforecast.weather.R;

public class DateNewsScreen_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which treats null as the sign that bindings are already cleared.
     */
    private DateNewsScreen target;

    /**
     * The four clicked views are kept only so unbind can remove their listeners.
     */
    private View viewBackground;

    private View viewLinkAppSettings;

    private View viewGotIt;

    private View viewMoreDetails;

    /**
     * source is the card layout inflated in DateNewsScreen.onCreate, so every lookup searches only
     * that tree.
     */
    public DateNewsScreen_ViewBinding(final DateNewsScreen target, View source) {
        this.target = target;

        View view;
        // The background image is both a field and a click target, so it is found untyped, cast
        // separately, and kept for unbind.
        view = Utils.findRequiredView(source, R.id.rtimeiv_background_weather_news, "field 'ivBackgroundWeatherNews' and method 'onClickContainer'");
        target.ivBackgroundWeatherNews = Utils.castView(view, R.id.rtimeiv_background_weather_news, "field 'ivBackgroundWeatherNews'", ImageView.class);
        viewBackground = view;
        // DebouncingOnClickListener drops a click that arrives before the previous click's
        // re-enable post has run, so very rapid taps may count once toward onClickContainer.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickContainer();
            }
        });
        // These views are fields only, so each is found and type-checked in one call; a wrong view
        // class throws IllegalStateException.
        target.tvAddressName = Utils.findRequiredViewAsType(source, R.id.rtimetv_address_name, "field 'tvAddressName'", TextView.class);
        target.tvDate = Utils.findRequiredViewAsType(source, R.id.rtimetvDate, "field 'tvDate'", TextView.class);
        target.tvHour = Utils.findRequiredViewAsType(source, R.id.rtimetvHour, "field 'tvHour'", TextView.class);
        target.tvHourType = Utils.findRequiredViewAsType(source, R.id.rtimetvHourType, "field 'tvHourType'", TextView.class);
        target.tvTemperature = Utils.findRequiredViewAsType(source, R.id.rtimetvTemperature, "field 'tvTemperature'", TextViewIos.class);
        target.tvTypeTemperature = Utils.findRequiredViewAsType(source, R.id.rtimetvTypeTemperature, "field 'tvTypeTemperature'", TextView.class);
        target.ivSummary = Utils.findRequiredViewAsType(source, R.id.rtimeivPrecipType, "field 'ivSummary'", ImageView.class);
        target.tvSummary = Utils.findRequiredViewAsType(source, R.id.rtimetvSummary, "field 'tvSummary'", TextView.class);
        target.tvWind = Utils.findRequiredViewAsType(source, R.id.rtimetvWind, "field 'tvWind'", TextView.class);
        target.tvRainProbability = Utils.findRequiredViewAsType(source, R.id.rtimetv_rain_probability, "field 'tvRainProbability'", TextView.class);
        target.tvMaxTemperature = Utils.findRequiredViewAsType(source, R.id.rtimetvMaxTemperature, "field 'tvMaxTemperature'", TextView.class);
        target.tvMinTemperature = Utils.findRequiredViewAsType(source, R.id.rtimetvMinTemperature, "field 'tvMinTemperature'", TextView.class);
        // The settings link follows the same field-plus-click pattern as the background image.
        view = Utils.findRequiredView(source, R.id.rtimetv_link_app_settings, "field 'tvLinkToAppSettings' and method 'onOpenAppSettings'");
        target.tvLinkToAppSettings = Utils.castView(view, R.id.rtimetv_link_app_settings, "field 'tvLinkToAppSettings'", TextView.class);
        viewLinkAppSettings = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onOpenAppSettings();
            }
        });
        target.llAdsWeatherNews = Utils.findRequiredViewAsType(source, R.id.rtimell_ads_weather_news, "field 'llAdsWeatherNews'", LinearLayout.class);
        target.llTurnOffFeature = Utils.findRequiredViewAsType(source, R.id.rtimell_turn_off_feature, "field 'llTurnOffFeature'", LinearLayout.class);
        target.llContentNews = Utils.findRequiredViewAsType(source, R.id.rtimell_content_news, "field 'llContentNews'", LinearLayout.class);
        target.containerWeatherNews = Utils.findRequiredViewAsType(source, R.id.rtimecontainer_weather_news, "field 'containerWeatherNews'", CardView.class);
        // Got it and More details have no field in the activity; only the view reference for
        // unbind and the click listener are kept.
        view = Utils.findRequiredView(source, R.id.rtimebtn_got_it, "method 'onGotIt'");
        viewGotIt = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onGotIt();
            }
        });
        view = Utils.findRequiredView(source, R.id.rtimebtn_more_details, "method 'onMoreDetails'");
        viewMoreDetails = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMoreDetails();
            }
        });
    }

    /**
     * Throws on a second call because target is cleared first. DateNewsScreen calls it from
     * onDestroy, and only when its unbinder is non-null.
     */
    @Override
    public void unbind() {
        DateNewsScreen target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields drops the activity's references to the card's views.
        target.ivBackgroundWeatherNews = null;
        target.tvAddressName = null;
        target.tvDate = null;
        target.tvHour = null;
        target.tvHourType = null;
        target.tvTemperature = null;
        target.tvTypeTemperature = null;
        target.ivSummary = null;
        target.tvSummary = null;
        target.tvWind = null;
        target.tvRainProbability = null;
        target.tvMaxTemperature = null;
        target.tvMinTemperature = null;
        target.tvLinkToAppSettings = null;
        target.llAdsWeatherNews = null;
        target.llTurnOffFeature = null;
        target.llContentNews = null;
        target.containerWeatherNews = null;

        // Removing the listeners releases the anonymous listeners' hold on the activity.
        viewBackground.setOnClickListener(null);
        viewBackground = null;
        viewLinkAppSettings.setOnClickListener(null);
        viewLinkAppSettings = null;
        viewGotIt.setOnClickListener(null);
        viewGotIt = null;
        viewMoreDetails.setOnClickListener(null);
        viewMoreDetails = null;
    }
}
