/*
 * Binds the view_light layout to typed fields for its light button, name field, value seek bar,
 * type spinner and three text labels. The root is the project's own LightView rather than a plain
 * layout class. inflate builds the tree and calls bind, which checks the seven required children
 * in a fixed order before the private constructor stores them. If any child is absent, bind throws
 * with the first missing ID's name.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.LightView;
import com.pelbenex.traincontroller.MyImageButton;
import com.pelbenex.traincontroller.R;

public final class ViewLightBinding implements ViewBinding {
  /**
   * Typed as LightView, so getRoot hands callers that class directly; bind therefore needs a
   * LightView at the top of the tree.
   */
  @NonNull
  private final LightView rootView;

  /**
   * The view under button_light must be a MyImageButton; any other class fails the typed lookup
   * with ClassCastException.
   */
  @NonNull
  public final MyImageButton buttonLight;

  @NonNull
  public final EditText editName;

  /**
   * Typed as AppCompatSeekBar, so the view under seek_value must be that class or a subclass of
   * it.
   */
  @NonNull
  public final AppCompatSeekBar seekValue;

  /**
   * Typed as AppCompatSpinner, so the view under spinner_type must be that class or a subclass of
   * it.
   */
  @NonNull
  public final AppCompatSpinner spinnerType;

  @NonNull
  public final TextView textHint;

  @NonNull
  public final TextView textMaximum;

  @NonNull
  public final TextView textMinimum;

  /**
   * Private; bind is the only path in, and it passes the root already cast to LightView.
   */
  private ViewLightBinding(@NonNull LightView rootView, @NonNull MyImageButton buttonLight,
      @NonNull EditText editName, @NonNull AppCompatSeekBar seekValue,
      @NonNull AppCompatSpinner spinnerType, @NonNull TextView textHint,
      @NonNull TextView textMaximum, @NonNull TextView textMinimum) {
    this.rootView = rootView;
    this.buttonLight = buttonLight;
    this.editName = editName;
    this.seekValue = seekValue;
    this.spinnerType = spinnerType;
    this.textHint = textHint;
    this.textMaximum = textMaximum;
    this.textMinimum = textMinimum;
  }

  @Override
  @NonNull
  public LightView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewLightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so the returned view is the LightView root itself; if attachToParent is
    // true, addView then attaches it, and parent must not be null.
    View root = inflater.inflate(R.layout.view_light, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewLightBinding bind(@NonNull View rootView) {
    // Records each ID before its lookup, so the error path after the block reports the one that
    // failed.
    int id;
    missingId: {
      // Order: button_light, edit_name, seek_value, spinner_type, text_hint, text_maximum,
      // text_minimum; when several are missing, the earliest in this order is reported.
      id = R.id.button_light;
      MyImageButton buttonLight = rootView.findViewById(id);
      if (buttonLight == null) {
        break missingId;
      }

      id = R.id.edit_name;
      EditText editName = rootView.findViewById(id);
      if (editName == null) {
        break missingId;
      }

      id = R.id.seek_value;
      AppCompatSeekBar seekValue = rootView.findViewById(id);
      if (seekValue == null) {
        break missingId;
      }

      id = R.id.spinner_type;
      AppCompatSpinner spinnerType = rootView.findViewById(id);
      if (spinnerType == null) {
        break missingId;
      }

      id = R.id.text_hint;
      TextView textHint = rootView.findViewById(id);
      if (textHint == null) {
        break missingId;
      }

      id = R.id.text_maximum;
      TextView textMaximum = rootView.findViewById(id);
      if (textMaximum == null) {
        break missingId;
      }

      id = R.id.text_minimum;
      TextView textMinimum = rootView.findViewById(id);
      if (textMinimum == null) {
        break missingId;
      }

      // The cast to LightView happens only after all seven children are found, so a root of
      // another class fails here with ClassCastException.
      return new ViewLightBinding((LightView) rootView, buttonLight, editName, seekValue,
          spinnerType, textHint, textMaximum, textMinimum);
    }
    // Builds the message from the resource name, e.g. ...:id/text_minimum when only that label is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
