/*
 * Hosts the widget help screen: a two-column grid of sixteen widget previews, a bottom banner ad,
 * and a menu action that opens the step-by-step guide. onCreate binds the views, builds the
 * preview list and attaches the adapter, and that setup also loads the banner. Tapping any preview
 * or the menu action runs showWidgetGuide, which adds the guide fragment over the screen and hides
 * the action; going back shows it again. The options menu is kept in a field so that both paths
 * can toggle the item.
 */
package com.rallafen.weather.forecast.weather.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;
import com.rallafen.weather.forecast.weather.utils.AdBannerHelper;
import com.rallafen.weather.forecast.weather.utils.FragmentNavigator;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.weather.AdHolder;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's click listener, so every preview tap lands in onPreviewClick.
 */
public class WidgetHelpScreen extends AppCompatActivity implements AppWidgetPreviewAdapter.PreviewClickListener {
    @BindView(R.id.rtimetoolbar)
    Toolbar toolbar;
    @BindView(R.id.rtimeapp_bar_layout)
    AppBarLayout appBarLayout;
    @BindView(R.id.rtimerv_app_widgets)
    RecyclerView rvAppWidgets;
    private LinearLayout bannerLayout;
    private AppWidgetPreviewAdapter previewAdapter;
    /**
     * Filled once in onCreate and handed to the adapter by reference.
     */
    private List<WidgetPreviewItem> widgetPreviews = new ArrayList<>();
    private Context context;
    /**
     * Null until onCreateOptionsMenu runs, hence the null checks before toggling the guide item.
     */
    private Menu optionsMenu;

    private void initWidgetPreviews() {
        widgetPreviews.clear();
        String widgetLabel = getString(R.string.rtimelbl_widget);
        String transparentWidgetLabel = getString(R.string.rtimelbl_transparent_widget);
        // Eight sizes, 4x1 to 5x4, each appear once for the normal widget and once for the
        // transparent one. The first label reads as the widget string followed by " [4x1]".
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.widget_preview_4x1, widgetLabel + " [4x1]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.widget_preview_4x2, widgetLabel + " [4x2]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.widget_preview_4x3, widgetLabel + " [4x3]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.widget_preview_4x4, widgetLabel + " [4x4]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.widget_preview_5x1, widgetLabel + " [5x1]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.widget_preview_5x2, widgetLabel + " [5x2]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.widget_preview_5x3, widgetLabel + " [5x3]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.widget_preview_5x4, widgetLabel + " [5x4]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_4x1, transparentWidgetLabel + " [4x1]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_4x2, transparentWidgetLabel + " [4x2]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_4x3, transparentWidgetLabel + " [4x3]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_4x4, transparentWidgetLabel + " [4x4]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_5x1, transparentWidgetLabel + " [5x1]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_5x2, transparentWidgetLabel + " [5x2]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_5x3, transparentWidgetLabel + " [5x3]", WeatherUtils.getPreviewBackground()));
        widgetPreviews.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_5x4, transparentWidgetLabel + " [5x4]", WeatherUtils.getPreviewBackground()));
    }

    /**
     * Every preview card leads to the same guide. Which card was tapped is not passed on.
     */
    @Override
    public void onPreviewClick() {
        showWidgetGuide();
    }

    @Override
    public void onBackPressed() {
        // With the guide on the stack, this back press pops it, so the guide action becomes
        // visible again. With an empty stack, super finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.rtimeaction_widget_guide).setVisible(true);
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_weather_widget);
        context = this;
        // Binding must follow setContentView, since the views are looked up in the content just
        // set.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initWidgetPreviews();
        // Runs after initWidgetPreviews so the adapter starts with all sixteen items.
        setupRecyclerView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_guide_menu, menu);
        // Held so that showWidgetGuide and onBackPressed can switch the guide item's visibility
        // later.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.rtimeaction_widget_guide) {
            showWidgetGuide();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation reuses the back logic, so the guide action is restored the same way.
        onBackPressed();
        return super.onSupportNavigateUp();
    }


    public void loadBannerAd() {
        // The banner is requested only when the helper allows ads for this activity.
        if (AdBannerHelper.canShowAds(this)) {
            DebugLog.loge("");
            AdBannerHelper.showBanner(WidgetHelpScreen.this, bannerLayout, AdHolder.bannerAdId);
        }
    }

    public void setupRecyclerView() {
        previewAdapter = new AppWidgetPreviewAdapter(context, widgetPreviews, this);
        // Two columns, so the sixteen previews form eight rows.
        rvAppWidgets.setLayoutManager(new GridLayoutManager(context, 2));
        rvAppWidgets.setAdapter(previewAdapter);
        // Looked up here rather than bound, and before loadBannerAd, which needs it as the banner
        // container.
        bannerLayout = findViewById(R.id.rtimell_banner_bottom);
        loadBannerAd();
    }

    public synchronized void showWidgetGuide() {
        FragmentNavigator.clearBackStack(getSupportFragmentManager());
        FragmentNavigator.addFragment(AppWidgetsGuideFragment.newInstance(),
                true, "AppWidgetsGuideFragment",
                getSupportFragmentManager(), R.id.rtimefragment_container);
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.rtimeaction_widget_guide).setVisible(false);
        }
    }

}
