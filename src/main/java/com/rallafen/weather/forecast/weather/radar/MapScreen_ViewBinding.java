/*
 * Binds MapScreen's view fields and click handlers to the views of its layout, and later undoes
 * that binding. The constructor looks up each view by id under the given source view and assigns
 * it to the matching MapScreen field. For the five clickable views it also installs a debouncing
 * listener that calls the MapScreen handler, and both menu icons go to onShowMenuRadarOverlayType.
 * unbind nulls the fields and removes those listeners, and it can succeed only once.
 */
package com.rallafen.weather.forecast.weather.radar;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.realtimeforecast.weather.R;

public class MapScreen_ViewBinding implements Unbinder {
    /**
     * Held until unbind; a null value afterwards marks the binding as cleared.
     */
    private MapScreen target;

    /**
     * The clickable views are kept apart from the target's fields so unbind can still detach their
     * listeners after it has nulled those fields.
     */
    private View btnBackRadarView;
    private View ivDropMenuView;
    private View ivCloseRadarView;
    private View btnRadarReloadView;
    private View btnRadarGiftView;

    public MapScreen_ViewBinding(final MapScreen target, View source) {
        this.target = target;

        // findRequiredView fails when the id is missing under source and uses the description text
        // in its error. castView then checks that the found view is a LinearLayout.
        View view = Utils.findRequiredView(source, R.id.rtimebtn_back_radar, "field 'btnBackRadar' and method 'onBack'");
        target.btnBackRadar = Utils.castView(view, R.id.rtimebtn_back_radar, "field 'btnBackRadar'", LinearLayout.class);
        btnBackRadarView = view;
        // The debouncing listener keeps a quick double tap from calling onBack twice in a row.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View finder) {
                target.onBack();
            }
        });
        // Views without a click handler use findRequiredViewAsType, which does the lookup and the
        // type check in one call.
        target.tvAddressRadar = Utils.findRequiredViewAsType(source, R.id.rtimetv_address_radar, "field 'tvAddressRadar'", TextView.class);
        target.tvTypeRadar = Utils.findRequiredViewAsType(source, R.id.rtimetv_type_radar, "field 'tvTypeRadar'", TextView.class);
        // The drop-down icon and the close icon share one handler; toggleMenu decides whether the
        // menu opens or closes.
        view = Utils.findRequiredView(source, R.id.rtimeiv_drop_menu, "field 'ivDropMenu' and method 'onShowMenuRadarOverlayType'");
        target.ivDropMenu = Utils.castView(view, R.id.rtimeiv_drop_menu, "field 'ivDropMenu'", ImageView.class);
        ivDropMenuView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View finder) {
                target.onShowMenuRadarOverlayType();
            }
        });
        view = Utils.findRequiredView(source, R.id.rtimeiv_close_radar, "field 'ivCloseRadar' and method 'onShowMenuRadarOverlayType'");
        target.ivCloseRadar = Utils.castView(view, R.id.rtimeiv_close_radar, "field 'ivCloseRadar'", ImageView.class);
        ivCloseRadarView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View finder) {
                target.onShowMenuRadarOverlayType();
            }
        });
        target.btnDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.rtimebtn_drop_menu_radar, "field 'btnDropMenuRadar'", LinearLayout.class);
        target.viewTitleRadar = Utils.findRequiredViewAsType(source, R.id.rtimeview_title_radar, "field 'viewTitleRadar'", LinearLayout.class);
        target.webViewRadar = Utils.findRequiredViewAsType(source, R.id.rtimeweb_view_radar, "field 'webViewRadar'", WebView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.rtimeprogressBar, "field 'progressBar'", ProgressBar.class);
        target.tvProgress = Utils.findRequiredViewAsType(source, R.id.rtimetv_progress, "field 'tvProgress'", TextView.class);
        target.rlProgress = Utils.findRequiredViewAsType(source, R.id.rtimerl_progress, "field 'rlProgress'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.rtimebtn_radar_reload, "field 'btnRadarReload' and method 'onReload'");
        target.btnRadarReload = Utils.castView(view, R.id.rtimebtn_radar_reload, "field 'btnRadarReload'", ImageView.class);
        btnRadarReloadView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View finder) {
                target.onReload();
            }
        });
        view = Utils.findRequiredView(source, R.id.rtimebtn_radar_gift, "field 'btnRadarGift' and method 'onShowGift'");
        target.btnRadarGift = Utils.castView(view, R.id.rtimebtn_radar_gift, "field 'btnRadarGift'", ImageView.class);
        btnRadarGiftView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View finder) {
                target.onShowGift();
            }
        });
        target.frDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.rtimefr_drop_menu_radar, "field 'frDropMenuRadar'", FrameLayout.class);
        target.rlContentRadar = Utils.findRequiredViewAsType(source, R.id.rtimerl_content_radar, "field 'rlContentRadar'", RelativeLayout.class);
        target.llAdsRadar = Utils.findRequiredViewAsType(source, R.id.rtimell_ads_radar, "field 'llAdsRadar'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        MapScreen target = this.target;
        // A second unbind call throws, because the first call already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnBackRadar = null;
        target.tvAddressRadar = null;
        target.tvTypeRadar = null;
        target.ivDropMenu = null;
        target.ivCloseRadar = null;
        target.btnDropMenuRadar = null;
        target.viewTitleRadar = null;
        target.webViewRadar = null;
        target.progressBar = null;
        target.tvProgress = null;
        target.rlProgress = null;
        target.btnRadarReload = null;
        target.btnRadarGift = null;
        target.frDropMenuRadar = null;
        target.rlContentRadar = null;
        target.llAdsRadar = null;

        // Clearing the listeners means the views no longer reach MapScreen through the anonymous
        // listener classes; after that the view references are dropped.
        btnBackRadarView.setOnClickListener(null);
        btnBackRadarView = null;
        ivDropMenuView.setOnClickListener(null);
        ivDropMenuView = null;
        ivCloseRadarView.setOnClickListener(null);
        ivCloseRadarView = null;
        btnRadarReloadView.setOnClickListener(null);
        btnRadarReloadView = null;
        btnRadarGiftView.setOnClickListener(null);
        btnRadarGiftView = null;
    }
}
