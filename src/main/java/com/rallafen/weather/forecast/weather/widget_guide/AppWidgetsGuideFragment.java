/*
 * Shows the widget setup guide as a swipeable pager of four steps, with a dot indicator and a
 * single next button. onCreateView binds the views. onViewCreated builds the step list, attaches
 * the pager adapter and indicator, and keeps the button label in step with the selected page. The
 * button advances one page at a time and, on the last page, leaves the guide through the host
 * activity's back handling.
 */
package com.rallafen.weather.forecast.weather.widget_guide;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.rallafen.weather.forecast.weather.weather.indicator.CirclePageIndicatorLockScreen;
import com.realtimeforecast.weather.R;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideFragment extends Fragment {
    @BindView(R.id.rtimeiv_next_guide)
    AppCompatImageView ivNextGuide;
    @BindView(R.id.rtimecircle_pager)
    CirclePageIndicatorLockScreen circlePager;
    @BindView(R.id.rtimetv_next_guide)
    TextView tvNextGuide;
    @BindView(R.id.rtimepager_widget_guide)
    ViewPager pagerWidgetGuide;
    /**
     * The list is rebuilt in onViewCreated. Its size decides which page counts as the last one,
     * both for the click and for the label.
     */
    private List<WidgetGuideStep> guideSteps = new ArrayList<>();
    private GuidePagerAdapter pagerAdapter;
    private Unbinder unbinder;

    /**
     * Clears first so that a recreated view does not append a second set of four steps.
     */
    private void initGuideSteps() {
        guideSteps.clear();
        guideSteps.add(new WidgetGuideStep(getString(R.string.rtimelbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
        guideSteps.add(new WidgetGuideStep(getString(R.string.rtimelbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
        guideSteps.add(new WidgetGuideStep(getString(R.string.rtimelbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
        guideSteps.add(new WidgetGuideStep(getString(R.string.rtimelbl_guide_app_widgets_step_3), R.drawable.guide_step_3));
    }
    public static AppWidgetsGuideFragment newInstance() {
        Bundle args = new Bundle();

        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireContext();
    }

    @OnClick(R.id.rtimell_next_page)
    void onNextGuide() {
        // With four steps the last index is 3. From page 3 a click closes the guide; from pages 0
        // to 2 it moves to the next page.
        if (pagerWidgetGuide.getCurrentItem() == guideSteps.size() - 1) {
            // In WidgetHelpScreen this back path also shows the guide menu item again before the
            // stack is popped.
            requireActivity().onBackPressed();
        } else {
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
        }
    }
    @OnClick(R.id.rtimerl_container)
    void fakeClick() {
        // Intentionally empty: the container only consumes clicks
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound views once the view is gone. Unbinding a second time would throw.
        unbinder.unbind();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_widget_help, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Position 3 of four shows the confirm text and a check icon. Any earlier position shows next
     * with an arrow.
     */
    private void updateNextButton(int position) {
        if (position == guideSteps.size() - 1) {
            tvNextGuide.setText(getString(R.string.rtimelbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        } else {
            tvNextGuide.setText(getString(R.string.rtimelbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);
        initGuideSteps();
        pagerAdapter = new GuidePagerAdapter(getChildFragmentManager(), guideSteps);
        pagerWidgetGuide.setAdapter(pagerAdapter);

        circlePager.setViewPager(pagerWidgetGuide);
        // The page listener reports only later selections, so the label for the first page is set
        // here.
        updateNextButton(0);
        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNextButton(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
    }
}
