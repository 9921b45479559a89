/*
 * Binds the activity_lights layout, which has no children bound by id: bind only casts the root to
 * RelativeLayout and stores it under two fields, so no missing-id error can arise.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

public final class ActivityLightsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout activityLights;

  private ActivityLightsBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout activityLights) {
    this.rootView = rootView;
    this.activityLights = activityLights;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLightsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLightsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand afterwards; attachToParent true with a null parent throws a
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_lights, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLightsBinding bind(@NonNull View rootView) {
    // With no lookups, nothing else would dereference rootView, and casting null succeeds in Java;
    // this check stops a null root from producing a binding full of nulls.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    RelativeLayout activityLights = (RelativeLayout) rootView;

    return new ActivityLightsBinding((RelativeLayout) rootView, activityLights);
  }
}
