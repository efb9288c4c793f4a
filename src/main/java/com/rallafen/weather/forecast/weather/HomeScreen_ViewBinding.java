/*
 * Binds the HomeScreen loading overlay to its FrameLayout, found by id in the source view, with
 * Butter Knife, and clears it again on unbind. A second unbind throws, because the target
 * reference is set to null the first time.
 */
package com.rallafen.weather.forecast.weather;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.realtimeforecast.weather.R;

public class HomeScreen_ViewBinding implements Unbinder {
  private HomeScreen target;

  public HomeScreen_ViewBinding(HomeScreen target, View source) {
    this.target = target;

    target.mProgressLoading = Utils.findRequiredViewAsType(source, R.id.rtimeprogress_loading, "field 'mProgressLoading'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    HomeScreen target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressLoading = null;
  }
}
