/*
 * Wraps the activity_tuning layout, which has no required child views, so bind only checks the
 * root and stores it as a LinearLayout for getRoot.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

public final class ActivityTuningBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ActivityTuningBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTuningBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTuningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_tuning, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTuningBinding bind(@NonNull View rootView) {
    // With no lookups there is no findViewById call to fail on null, and casting null succeeds in
    // Java. This check is what stops a binding from holding a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityTuningBinding((LinearLayout) rootView);
  }
}
