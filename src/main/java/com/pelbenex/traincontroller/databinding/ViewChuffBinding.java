/*
 * Binds the view_chuff layout's radio button, spinner and step label to typed fields behind a
 * LinearLayout root. inflate builds the layout and hands it to bind. bind looks up the three IDs
 * in order and either builds the binding through the private constructor or throws a
 * NullPointerException naming the first ID it could not find.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

public final class ViewChuffBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton buttonActive;

  @NonNull
  public final Spinner spinnerChuff;

  @NonNull
  public final TextView textStep;

  /**
   * Private, so every instance comes from bind after all three views have been found.
   */
  private ViewChuffBinding(@NonNull LinearLayout rootView, @NonNull RadioButton buttonActive,
      @NonNull Spinner spinnerChuff, @NonNull TextView textStep) {
    this.rootView = rootView;
    this.buttonActive = buttonActive;
    this.spinnerChuff = spinnerChuff;
    this.textStep = textStep;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChuffBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChuffBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so the returned view is the layout's own root; the addView
    // below attaches it only on request, and parent must be non-null in that case.
    View root = inflater.inflate(R.layout.view_chuff, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChuffBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so the error path reports exactly the ID that was not found.
    int id;
    missingId: {
      // The lookups run in the order button_active, spinner_chuff, text_step; when several are
      // missing, only the first in that order appears in the message.
      id = R.id.button_active;
      RadioButton buttonActive = rootView.findViewById(id);
      if (buttonActive == null) {
        break missingId;
      }

      id = R.id.spinner_chuff;
      Spinner spinnerChuff = rootView.findViewById(id);
      if (spinnerChuff == null) {
        break missingId;
      }

      id = R.id.text_step;
      TextView textStep = rootView.findViewById(id);
      if (textStep == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after every lookup has passed, so a root of another
      // type throws ClassCastException here.
      return new ViewChuffBinding((LinearLayout) rootView, buttonActive, spinnerChuff, textStep);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
