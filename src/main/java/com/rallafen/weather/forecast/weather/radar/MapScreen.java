/*
 * Shows a weather radar web page for one location inside a WebView and lets the user switch the
 * radar overlay and re-centre the map. onCreate reads the stored radar type and the location from
 * the launching intent, starts a RadarPresenter that reports back through RadarMenuListener, sets
 * up a banner ad and loads the page with the location and overlay in its query string. After that
 * first load, overlay, metric and position changes are sent into the loaded page as javascript:
 * URLs instead of reloading it. A 90-second timeout is armed on each page start and cleared on
 * each page finish; if it fires, it stops a hung load and hides the progress overlay.
 */
package com.rallafen.weather.forecast.weather.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.rallafen.weather.forecast.weather.utils.AdBannerHelper;
import com.rallafen.weather.forecast.weather.utils.RadarUtils;
import com.rallafen.weather.forecast.weather.activities.BaseActivity;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.AppSettings;
import com.rallafen.weather.forecast.weather.models.radar.RadarType;
import com.rallafen.weather.forecast.weather.weather.AdHolder;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class MapScreen extends BaseActivity implements RadarMenuListener {
    private Context context;
    private RadarPresenter presenter;
    @BindView(R.id.rtimebtn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.rtimetv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.rtimetv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.rtimeiv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.rtimeiv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.rtimebtn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.rtimeview_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.rtimeweb_view_radar)
    WebView webViewRadar;
    @BindView(R.id.rtimeprogressBar)
    ProgressBar progressBar;
    @BindView(R.id.rtimetv_progress)
    TextView tvProgress;
    @BindView(R.id.rtimerl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.rtimebtn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.rtimebtn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.rtimefr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.rtimerl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.rtimell_ads_radar)
    LinearLayout llAdsRadar;
    private OverlayMenuView overlayMenuView;
    /**
     * True while the overlay-type menu is shown. toggleMenu flips it, and onRadarTypeChanged
     * forces it back to false when a type is picked.
     */
    private boolean menuOpen = false;
    private String addressName;
    /**
     * Both coordinates stay 0 when the intent has no ADDRESS_NAME extra, so the page then opens at
     * latitude 0, longitude 0.
     */
    private double latitude = 0f;
    private double longitude = 0f;
    /**
     * onPageStarted clears this flag and the first onPageFinished of a load sets it. As a result,
     * the progress overlay is swapped for the page once per load, even if finish is reported more
     * than once.
     */
    private boolean pageLoaded = false;
    /**
     * Holds the key of the current radar type. onCreate replaces it with the stored preference and
     * onRadarTypeChanged with the picked type; reload and setLocation reuse it.
     */
    private String radarType = RadarUtils.DEFAULT_RADAR_TYPE;
    /**
     * Created lazily by scheduleTimeout or onPageFinished, so it is null until a page has started
     * or finished.
     */
    private Handler handler;
    // Stops a page load that takes too long
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    @OnClick(R.id.rtimebtn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_radar);
        // setContentView must come before ButterKnife.bind so the @BindView fields can find their
        // views; every later step in onCreate uses those fields.
        ButterKnife.bind(this);

        this.context = this;
        // The stored type is read before loadRadarPage so the first URL carries it.
        // readIntentExtras runs before the presenter is built so the presenter receives the
        // location.
        this.radarType = PreferenceHelper.getRadarType(context);
        readIntentExtras();
        presenter = new RadarPresenter(context, addressName, latitude, longitude);
        presenter.setListener(this);
        presenter.start();
        setUpAds();
        loadRadarPage();

        tvTypeRadar.setText(RadarUtils.getTitle(context, radarType));
    }

    @Override
    protected void onDestroy() {
        // All the steps share one try, so an exception in any step skips the steps after it.
        // Removing the timeout callback keeps it from running after the WebView is destroyed.
        try {
            webViewRadar.stopLoading();
            presenter.release();
            // AdHolder.bannerAdView is a static holder filled by setUpAds; nulling it drops this
            // screen's banner.
            AdHolder.bannerAdView = null;
            webViewRadar.destroy();
            handler.removeCallbacks(timeoutRunnable);
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Latitude and longitude are read only when ADDRESS_NAME is present. A missing
            // coordinate extra falls back to 0.
            if (bundle.containsKey("ADDRESS_NAME")) {
                addressName = getIntent().getStringExtra("ADDRESS_NAME");
                latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
                longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
            }
        }
    }

    @OnClick(R.id.rtimebtn_radar_reload)
    void onReload() {
        // Re-centres the already loaded map and reapplies the current layer through scripts; the
        // page URL is not reloaded.
        setLocation(latitude, longitude);
    }

    @OnClick({R.id.rtimeiv_drop_menu, R.id.rtimeiv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleMenu();
    }

    private void toggleMenu() {
        // Opening the menu needs a network connection. Closing is always allowed, because the
        // check only applies while menuOpen is false.
        if (!menuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.rtimenetwork_not_found));
            return;
        }
        menuOpen = !menuOpen;
        if (menuOpen) {
            showMenu();
        } else {
            hideMenu();
        }
    }

    private void scheduleTimeout() {
        if (handler == null) {
            handler = new Handler();
        }

        // Removing the pending callback first keeps at most one timeout queued, so each page start
        // restarts the 90-second window instead of stacking callbacks.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 90 * 1000); // 90 sec
    }

    private void hideMenu() {
        // removeAllViews discards the old OverlayMenuView, and showMenu builds a new one on every
        // open.
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    private void showMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        if (frDropMenuRadar != null) {
            prepare();
            overlayMenuView = new OverlayMenuView(this, this);
            frDropMenuRadar.addView(overlayMenuView);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadRadarPage() {
        double latitude = this.latitude;
        double longitude = this.longitude;
        String wradarType = RadarUtils.getOverlay(radarType);

        prepare();
        String url = "https://radar.forecast-app.example/en/radar-mobile"
                + "?lat=" + latitude
                + "&lng=" + longitude
                + "&overlay=" + wradarType
                + RadarUtils.getUrlParams(this, radarType);
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(url);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Shows progress from 0 to 100 as a percentage, so 45 becomes "45%"; the
                    // doubled %% produces a literal percent sign.
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception ignored) {
                }
            }
        });
        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    if (handler == null) {
                        handler = new Handler();
                    }
                    // A page that finishes in time cancels its pending timeout.
                    handler.removeCallbacks(timeoutRunnable);
                } catch (Exception ignored) {
                }
                // Only the first finish of each load posts the reveal; onPageStarted clears the
                // flag for the next load.
                if (!pageLoaded) {
                    pageLoaded = true;
                    // A zero-delay post still runs the reveal on a later pass of the main thread's
                    // message loop, after this callback has returned.
                    handler.postDelayed(() -> {
                        if (rlProgress != null) {
                            rlProgress.setVisibility(View.GONE);
                            webViewRadar.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each start hides the WebView behind the progress overlay, re-arms the
                // once-per-load flag and restarts the timeout.
                pageLoaded = false;
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                scheduleTimeout();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Resource and HTTP errors are only logged, with an empty message; the page is
                // left as it is.
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Cancelling through the SSL handler stops loading the resource whose certificate
                // failed instead of proceeding with it.
                handler.cancel();
            }
        });
    }

    @Override
    public void onAddressChanged(String addressName) {
        tvAddressRadar.setText(addressName);
        // The type title is taken from the stored preference, not from the radarType field.
        tvTypeRadar.setText(RadarUtils.getTitle(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
    }

    @OnClick(R.id.rtimebtn_radar_gift)
    void onShowGift() {
    }

    public void setUpAds() {
        btnRadarGift.setVisibility(View.GONE);
        // The banner loads only when AdBannerHelper allows ads and a network is connected. The
        // gift button is hidden either way.
        if (AdBannerHelper.canShowAds(this) && UtilsLib.isNetworkConnect(context)) {
            prepare();
            // The banner is kept in the static AdHolder.bannerAdView. Its listener shows the
            // banner once it loads and hides it if loading fails.
            AdHolder.bannerAdView = AdBannerHelper.loadBannerView(this, AdHolder.bannerAdId, new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    super.onAdFailedToLoad(error);
                    if (AdHolder.bannerAdView != null) {
                        AdHolder.bannerAdView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (AdHolder.bannerAdView != null) {
                        AdHolder.bannerAdView.setVisibility(View.VISIBLE);
                    }
                }
            });
            AdBannerHelper.showBanner(this, llAdsRadar, AdHolder.bannerAdView);
        }
    }

    void changeLayer(String wradarType) {
        // Sends a script that sets the page's 'overlay' store value to the RadarUtils.getOverlay
        // name for the given type, then applies that type's metric through changeMetric.
        StringBuilder js = new StringBuilder();
        js.append("W.store.set('overlay', '")
                .append(RadarUtils.getOverlay(wradarType))
                .append("')");
        webViewRadar.loadUrl("javascript:" + js.toString());
        DebugLog.loge("changeLayer\n" + js.toString());
        changeMetric(wradarType);
    }

    void changeMetric(String wradarType) {
        prepare();

        String metric = RadarUtils.getMetric(this, wradarType);
        // An empty metric from RadarUtils.getMetric means there is nothing to set, so no script is
        // sent.
        if (metric.isEmpty()) return;

        StringBuilder js = new StringBuilder();
        js.append("W.overlays.")
                .append(RadarUtils.getOverlay(wradarType))
                .append(".setMetric('")
                .append(metric)
                .append("')");
        webViewRadar.loadUrl("javascript:" + js.toString());
        DebugLog.loge("changeMetric:\n" + js.toString());
    }

    @Override
    public void onRadarTypeChanged(RadarType radarType) {
        this.menuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideMenu();
        // The radarType field is updated in the same statement that passes the new type to
        // changeLayer, so later reloads and setLocation calls use the picked type.
        changeLayer(this.radarType = radarType.type);
    }

    public void setLocation(double lat, double lng) {
        // Saves the coordinates for onReload, moves the page's map with a setView script and then
        // reapplies the current layer. For example, lat 51.5 and lng -0.12 produce
        // setView([51.5,-0.12]). Any exception is printed and swallowed.
        try {
            this.latitude = lat;
            this.longitude = lng;
            String loc = "W.maps.setView([" + lat + "," + lng + "])";
            String js = "javascript:" + loc;
            webViewRadar.loadUrl(js);
            changeLayer(this.radarType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
