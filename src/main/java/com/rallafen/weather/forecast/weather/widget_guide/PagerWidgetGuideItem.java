/*
 * Shows one guide step. The step arrives as a parcelable argument and is read back in onCreate.
 * onViewCreated then puts its description in the text view and loads its image with Glide. Views
 * are bound in onCreateView and released in onDestroyView.
 */
package com.rallafen.weather.forecast.weather.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.realtimeforecast.weather.R;
import com.utility.DebugLog;

import com.bumptech.glide.RequestBuilder;

public class PagerWidgetGuideItem extends Fragment {
    @BindView(R.id.rtimeiv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    @BindView(R.id.rtimetv_step_description)
    TextView tvStepDescription;
    private WidgetGuideStep guideStep;
    Unbinder unbinder;

    /**
     * Keeping the step in the arguments lets it survive the system recreating the fragment.
     */
    public static PagerWidgetGuideItem newInstance(WidgetGuideStep step) {
        Bundle args = new Bundle();
        args.putParcelable("widgetGuide", step);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // guideStep stays null without arguments, and onViewCreated dereferences it, so instances
        // must come from newInstance.
        if (getArguments() != null) {
            guideStep = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views once the view is destroyed.
        unbinder.unbind();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_widget_help_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvStepDescription.setText(guideStep.description);
        loadImage(requireContext(), guideStep.imageRes, ivStepOfGuide);
    }

    /**
     * Uses the same request shape as the preview adapter: the resource is its own placeholder,
     * with no animation and immediate priority. Exceptions go to the debug log.
     */
    public void loadImage(Context context, int resource, ImageView imageView) {
        try {
            RequestBuilder<?> request = com.bumptech.glide.Glide.with(context).load(resource);
            request.dontAnimate();
            request.placeholder(resource);
            request.priority(com.bumptech.glide.Priority.IMMEDIATE);
            request.into(imageView);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
