/*
 * Shows a weather card for the first saved address in a floating system window, with a tinted
 * full-screen view as the activity's own content. onCreate does nothing when BasApp reports an app
 * activity visible. Otherwise it inflates and binds the card, adds it to the WindowManager if
 * overlay drawing is allowed, and fills it through refreshWeatherNews, which finishes the activity
 * on a missing address list or any error. Touching the tinted view or pressing Got it finishes the
 * activity, and finish removes the card window. More details, or a second tap on the card
 * background, stops the lock-screen service and opens HomeScreen.
 */
package com.rallafen.weather.forecast.weather.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.rallafen.weather.forecast.weather.BasApp;
import com.rallafen.weather.forecast.weather.HomeScreen;
import com.rallafen.weather.forecast.weather.utils.BackgroundResolver;
import com.rallafen.weather.forecast.weather.utils.TimeFormatter;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.weather.Currently;
import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.service.LckScrn;
import com.rallafen.weather.forecast.weather.weather.customview.TextViewIos;
import com.realtimeforecast.weather.R;
import com.utility.UtilsLib;

import htmlbuilder.HtmlBuilder;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DateNewsScreen extends Activity {
    @BindView(R.id.rtimetvDate)
    TextView tvDate;
    @BindView(R.id.rtimetvHour)
    TextView tvHour;
    @BindView(R.id.rtimetvHourType)
    TextView tvHourType;

    @BindView(R.id.rtimetvTemperature)
    TextViewIos tvTemperature;
    @BindView(R.id.rtimetvTypeTemperature)
    TextView tvTypeTemperature;

    @BindView(R.id.rtimeivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.rtimetvSummary)
    TextView tvSummary;

    @BindView(R.id.rtimetvWind)
    TextView tvWind;
    @BindView(R.id.rtimetv_rain_probability)
    TextView tvRainProbability;

    @BindView(R.id.rtimetvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.rtimetvMaxTemperature)
    TextView tvMaxTemperature;

    @BindView(R.id.rtimetv_address_name)
    TextView tvAddressName;

    @BindView(R.id.rtimeiv_background_weather_news)
    ImageView ivBackgroundWeatherNews;

    @BindView(R.id.rtimetv_link_app_settings)
    TextView tvLinkToAppSettings;

    @BindView(R.id.rtimell_ads_weather_news)
    LinearLayout llAdsWeatherNews;

    @BindView(R.id.rtimell_turn_off_feature)
    LinearLayout llTurnOffFeature;

    @BindView(R.id.rtimell_content_news)
    LinearLayout llContentNews;

    @BindView(R.id.rtimecontainer_weather_news)
    CardView containerWeatherNews;

    private Address address;
    private Currently currently;
    /**
     * Offset in milliseconds passed to TimeFormatter for the date and clock text; zero until
     * refreshWeatherNews sets it.
     */
    private int timeOffsetMillis = 0;
    private WeatherEntity weatherEntity;
    private Context context;
    private Unbinder unbinder;

    /**
     * Exceptions from stopService are printed and ignored, so navigation to the home screen still
     * goes ahead.
     */
    private void stopLockScreenService() {
        try {
            Intent serviceIntent = new Intent(context, LckScrn.class);
            context.stopService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * NEW_TASK with CLEAR_TOP starts HomeScreen from this context. The finish call then removes
     * the card, which lives in the WindowManager rather than in this activity's window.
     */
    private void openHomeScreen() {
        stopLockScreenService();
        Intent goHomeIntent = new Intent(context, HomeScreen.class);
        goHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(goHomeIntent);
        finish();
    }

    /**
     * Sets the content height to 255dp, or 285dp when the turn-off row is shown, and the card
     * width to 326dp, each converted to pixels. The casts require both views to have
     * RelativeLayout parameters; any other type throws ClassCastException.
     */
    private void adjustLayoutSizes() {

        int llContentNewsHeightDp = 255;
        if (WeatherNewsHelper.shouldShowTurnOffFeature(context))
            llContentNewsHeightDp = 285;

        RelativeLayout.LayoutParams llContentNewsLayoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        llContentNewsLayoutParams.height = UtilsLib.convertDPtoPixel(context,
                llContentNewsHeightDp);
        llContentNews.setLayoutParams(llContentNewsLayoutParams);


        RelativeLayout.LayoutParams containerWeatherNewsLayoutParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        containerWeatherNewsLayoutParams.width = UtilsLib.convertDPtoPixel(context,
                326);
        containerWeatherNews.setLayoutParams(containerWeatherNewsLayoutParams);
    }

    /**
     * Hides the card while it is filled and shows it only after the cached forecast and its first
     * daily entry are found. The "lat,lng" key has the same format FetchInfoServ saves under, so
     * this reads what that service stored.
     */
    public void refreshWeatherNews() {
        containerWeatherNews.setVisibility(View.GONE);
        adjustLayoutSizes();
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            finish();
            return;
        }

        try {
            address = addressList.get(0);
            String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            // A null result here makes the next line throw, and the outer catch turns that into
            // finish.
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, key);
            currently = weatherEntity.getCurrently();
            // Only the first daily entry supplies the min and max values; an empty list throws and
            // finishes the activity.
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);
            containerWeatherNews.setVisibility(View.VISIBLE);

            // Converts the forecast's offset from hours to milliseconds. For example, "5.5" gives
            // 5.5 × 3,600,000 = 19,800,000. A parse failure keeps the prior value.
            try {
                timeOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {

            }

            // The final offset is the zone's raw offset, plus its DST savings when DST is in
            // effect now. The device zone is used for the current-location entry and the
            // forecast's named zone for any other. For example, UTC+1 during DST gives 3,600,000 +
            // 3,600,000 = 7,200,000 ms. Java maps an unknown zone ID to GMT, which gives 0.
            if (address.isCurrentAddress) {
                int timeZoneOffsetMillis = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                    timeZoneOffsetMillis += TimeZone.getDefault().getDSTSavings();
                if (timeOffsetMillis != timeZoneOffsetMillis) {
                    timeOffsetMillis = timeZoneOffsetMillis;
                }
            } else {
                TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int timeZoneOffsetMillis = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                    timeZoneOffsetMillis += timeZone.getDSTSavings();
                if (timeOffsetMillis != timeZoneOffsetMillis) {
                    timeOffsetMillis = timeZoneOffsetMillis;
                }
            }

            // The icon follows the forecast's icon code, but any summary containing "Humid"
            // replaces it with the humidity drawable.
            int summaryIcon = WeatherUtils.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid"))
                summaryIcon = R.drawable.humidity;

            int backgroundRes = BackgroundResolver.getBackground(currently.getIcon());
            ivBackgroundWeatherNews.setImageResource(backgroundRes);
            ivSummary.setImageResource(summaryIcon);


            // The default is 24-hour text with an empty AM/PM label; the 12-hour setting replaces
            // both.
            tvDate.setText(TimeFormatter.getDateText(context, timeOffsetMillis));
            tvHour.setText(TimeFormatter.formatTime(timeOffsetMillis, "HH:mm"));
            tvHourType.setText("");
            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(TimeFormatter.formatTime(timeOffsetMillis, "hh:mm"));
                tvHourType.setText(TimeFormatter.formatTime(timeOffsetMillis, "a"));
            }

            tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));

            tvAddressName.setText(address.getFormatted_address());
            // In Fahrenheit mode the stored values are shown rounded as they are. Otherwise each
            // passes through fahrenheitToCelsius before rounding, and the current value also
            // through formatTemperature.
            if (WeatherUtils.isFahrenheit(context)) {
                tvTemperature.setText(Math.round(currently.getTemperature()) + "");
                tvMinTemperature.setText(Math.round(dataDay.getTemperatureMin()) + "");
                tvMaxTemperature.setText(Math.round(dataDay.getTemperatureMax()) + "");
                tvTypeTemperature.setText("F");
            } else {
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                tvMinTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                tvMaxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                tvTypeTemperature.setText("C");
            }

            String wind = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String direction = WeatherUtils.getWindDirection(currently.getWindBearing(), context);

            String windSummary = wind + ", " + direction;
            tvWind.setText(windSummary);

            // Builds text such as "(Rain) 40%". A probability of "0.4" gives (int)(0.4 × 100) =
            // 40, and a null probability counts as "0". With no precipitation type the text is "
            // 40%", trimmed to "40%". An unparsable probability appends " 0", so the text reads
            // "0%".
            StringBuilder precipitationText = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                precipitationText.append("(");
                precipitationText.append(WeatherUtils.getPrecipTypeText(context, currently.getPrecipType()));
                precipitationText.append(")");
            }

            try {
                precipitationText.append(" ");
                precipitationText.append((int) (Float.parseFloat((currently.getPrecipProbability() == null) ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precipitationText.append(" 0");
            }
            precipitationText.append("%");
            tvRainProbability.setText(precipitationText.toString().trim());
        } catch (Exception ex) {
            // Any failure ends the activity, and finish removes the card window even if the card
            // was already made visible.
            finish();
            ex.printStackTrace();
        }

    }

    /**
     * clickCount only grows during this activity's life, so the second background tap that gets
     * past the binding's debouncing opens the home screen.
     */
    @OnClick(R.id.rtimeiv_background_weather_news)
    void onClickContainer() {
        clickCount++;
        if (clickCount >= 2) {
            openHomeScreen();
        }
    }

    @OnClick(R.id.rtimetv_link_app_settings)
    void onOpenAppSettings() {
    }

    /**
     * Set in onCreate; stays null when onCreate returned early, so the removal calls in finish
     * throw and are caught.
     */
    WindowManager windowManager;
    View overlayBackground;
    /**
     * False when overlay permission is missing on API 23 and later. The card is then still bound
     * and filled but never attached to any window.
     */
    boolean canDrawOverlay;

    /**
     * Removes the card from the WindowManager before finishing, because it is not part of this
     * activity's window. Any exception is printed and ignored, for example one from a view that
     * was never added or a manager still null after an early return. inflatedView is cleared only
     * when both removal calls succeed.
     */
    @Override
    public void finish() {
        try {
            windowManager.removeView(inflatedView);
            windowManager.removeViewImmediate(inflatedView);
            inflatedView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Clears the tinted background before the activity closes; overlayBackground is null
            // after an early return, and the catch handles that.
            overlayBackground.setBackgroundColor(getResources().getColor(R.color.transparent));
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finish();
        Log.d("CheckAct", "finish");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CheckAct", "onCreate " + BasApp.isActivityVisible());

        // When BasApp.isActivityVisible() is true, finish is called before any view or binding
        // exists, and nothing is shown or scheduled.
        if (BasApp.isActivityVisible()) {
            finish();
            return;
        }

        // The activity's own content is a tinted full-screen view, and any touch on it finishes.
        // Touches outside the card reach it because of FLAG_NOT_TOUCH_MODAL on the card window.
        overlayBackground = new View(this);
        overlayBackground.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlayBackground.setBackgroundColor(getResources().getColor(R.color.news_dialog));
        overlayBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                finish();
                return false;
            }
        });
        setContentView(overlayBackground);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // context is read by refreshWeatherNews and the WeatherNewsHelper calls below, so it must
        // be set before them.
        context = this;
        inflatedView = inflater.inflate(R.layout.view_wea_news, null);
        // Binds the fields to the inflated card rather than to the activity's content view; the
        // binder is released in onDestroy.
        unbinder = ButterKnife.bind(this, inflatedView);

        // TYPE_APPLICATION_OVERLAY is required for app overlays from API 26; older versions use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        // NOT_FOCUSABLE leaves key input, including Back, to the activity. NOT_TOUCH_MODAL and
        // WATCH_OUTSIDE_TOUCH pass outside touches on, and SHOW_WHEN_LOCKED lets the card appear
        // over the lock screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);

        // Overlay permission is a runtime setting from API 23; below that it is taken as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlay = Settings.canDrawOverlays(this);
        } else {
            canDrawOverlay = true;
        }
        if (canDrawOverlay) {
            windowManager.addView(inflatedView, params);
        }
        // refreshWeatherNews may already have called finish, but the steps below still run and
        // still record this showing.
        refreshWeatherNews();

        // Builds the description in a white font, a space, and then the settings label in a blue
        // font after builder.underline().
        HtmlBuilder builder = new HtmlBuilder();
        HtmlBuilder.Font span = builder.font();
        span.color(Color.WHITE);
        span.text(context.getString(R.string.rtimelbl_turn_off_feature_description));
        span.close().append(" ");
        builder.underline();
        HtmlBuilder.Font linkSpan = builder.font();
        linkSpan.color(Color.parseColor("#42A8D0"));
        linkSpan.text(context.getString(R.string.rtimelbl_app_settings));
        linkSpan.close();

        // From API 24 the flags argument 0 selects legacy parsing; the one-argument form is
        // deprecated there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            tvLinkToAppSettings.setText(Html.fromHtml(builder.toString(), 0)); // for 24 api and more
        } else {
            tvLinkToAppSettings.setText(Html.fromHtml(builder.toString()));
        }
        // Uses the same check as adjustLayoutSizes, so the row's visibility matches the extra 30dp
        // reserved for it.
        if (WeatherNewsHelper.shouldShowTurnOffFeature(context))
            llTurnOffFeature.setVisibility(View.VISIBLE);
        else llTurnOffFeature.setVisibility(View.GONE);
        // Records this showing and schedules the next one, even when overlay permission is missing
        // or filling failed.
        WeatherNewsHelper.updateLastShown(context);
        WeatherNewsHelper.scheduleNext(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    int clickCount = 0;

    @OnClick(R.id.rtimebtn_got_it)
    void onGotIt() {
        finish();
    }

    @OnClick(R.id.rtimebtn_more_details)
    void onMoreDetails() {
        openHomeScreen();
    }

    /**
     * The card view: created in onCreate, attached only when canDrawOverlay is true, and set to
     * null only after both removal calls complete without throwing.
     */
    View inflatedView;

    /**
     * Unbinds first, then repeats the window removal in case finish did not complete it; errors
     * are ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (unbinder != null)
            unbinder.unbind();
        try {
            windowManager.removeView(inflatedView);
            windowManager.removeViewImmediate(inflatedView);
            inflatedView = null;
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e2) {
            }
        }
    }
}
