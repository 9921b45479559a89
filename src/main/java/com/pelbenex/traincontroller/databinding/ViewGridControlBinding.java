/*
 * Gives typed access to the controls in the view_grid_control layout: seven image buttons, a
 * vertical speed seek bar with its wrapper, and a name label. The inflate overloads inflate the
 * layout and pass the result to bind. bind finds all ten required children and builds the binding
 * through the private constructor, or throws with the name of the first missing ID. Several IDs
 * here, such as button_bell, button_power and seek_speed, also appear in fragment_control. Each
 * lookup searches only the given root, so a binding never picks up views from another layout's
 * tree.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper;

public final class ViewGridControlBinding implements ViewBinding {
  /**
   * Fixed to the tree that was passed to bind; every field below is a descendant of this view.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton buttonBell;

  @NonNull
  public final ImageButton buttonDirection;

  @NonNull
  public final ImageButton buttonLight;

  @NonNull
  public final ImageButton buttonPower;

  @NonNull
  public final ImageButton buttonStop;

  @NonNull
  public final ImageButton buttonWhistleLong;

  @NonNull
  public final ImageButton buttonWhistleShort;

  /**
   * The seek bar and its wrapper are looked up separately under their own IDs, and both must be
   * present for bind to succeed.
   */
  @NonNull
  public final VerticalSeekBar seekSpeed;

  @NonNull
  public final VerticalSeekBarWrapper seekSpeedWrapper;

  @NonNull
  public final TextView textName;

  /**
   * Private, so callers cannot build a binding from views that bind has not checked.
   */
  private ViewGridControlBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton buttonBell,
      @NonNull ImageButton buttonDirection, @NonNull ImageButton buttonLight,
      @NonNull ImageButton buttonPower, @NonNull ImageButton buttonStop,
      @NonNull ImageButton buttonWhistleLong, @NonNull ImageButton buttonWhistleShort,
      @NonNull VerticalSeekBar seekSpeed, @NonNull VerticalSeekBarWrapper seekSpeedWrapper,
      @NonNull TextView textName) {
    this.rootView = rootView;
    this.buttonBell = buttonBell;
    this.buttonDirection = buttonDirection;
    this.buttonLight = buttonLight;
    this.buttonPower = buttonPower;
    this.buttonStop = buttonStop;
    this.buttonWhistleLong = buttonWhistleLong;
    this.buttonWhistleShort = buttonWhistleShort;
    this.seekSpeed = seekSpeed;
    this.seekSpeedWrapper = seekSpeedWrapper;
    this.textName = textName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewGridControlBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached view with no parent layout parameters; the caller is responsible for
    // placing it in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewGridControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so that inflate returns the layout root rather than the parent;
    // attaching, if requested, happens through addView on the next line.
    View root = inflater.inflate(R.layout.view_grid_control, parent, false);
    // With attachToParent true, a null parent fails at addView, so that combination requires a
    // real container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewGridControlBinding bind(@NonNull View rootView) {
    // Holds the ID most recently looked up, which is the failing one whenever the labeled block is
    // left by a break.
    int id;
    missingId: {
      // Checks run from button_bell through text_name in this order, so when several views are
      // missing, the first absent ID in this sequence is the one reported.
      id = R.id.button_bell;
      ImageButton buttonBell = rootView.findViewById(id);
      if (buttonBell == null) {
        break missingId;
      }

      id = R.id.button_direction;
      ImageButton buttonDirection = rootView.findViewById(id);
      if (buttonDirection == null) {
        break missingId;
      }

      id = R.id.button_light;
      ImageButton buttonLight = rootView.findViewById(id);
      if (buttonLight == null) {
        break missingId;
      }

      id = R.id.button_power;
      ImageButton buttonPower = rootView.findViewById(id);
      if (buttonPower == null) {
        break missingId;
      }

      id = R.id.button_stop;
      ImageButton buttonStop = rootView.findViewById(id);
      if (buttonStop == null) {
        break missingId;
      }

      id = R.id.button_whistle_long;
      ImageButton buttonWhistleLong = rootView.findViewById(id);
      if (buttonWhistleLong == null) {
        break missingId;
      }

      id = R.id.button_whistle_short;
      ImageButton buttonWhistleShort = rootView.findViewById(id);
      if (buttonWhistleShort == null) {
        break missingId;
      }

      id = R.id.seek_speed;
      VerticalSeekBar seekSpeed = rootView.findViewById(id);
      if (seekSpeed == null) {
        break missingId;
      }

      id = R.id.seek_speed_wrapper;
      // Typed lookup: the view under seek_speed_wrapper must be a VerticalSeekBarWrapper, or the
      // assignment throws ClassCastException.
      VerticalSeekBarWrapper seekSpeedWrapper = rootView.findViewById(id);
      if (seekSpeedWrapper == null) {
        break missingId;
      }

      id = R.id.text_name;
      TextView textName = rootView.findViewById(id);
      if (textName == null) {
        break missingId;
      }

      // Runs only when all ten lookups have succeeded; the root must be a RelativeLayout or this
      // cast throws.
      return new ViewGridControlBinding((RelativeLayout) rootView, buttonBell, buttonDirection,
          buttonLight, buttonPower, buttonStop, buttonWhistleLong, buttonWhistleShort, seekSpeed,
          seekSpeedWrapper, textName);
    }
    // Converts the numeric ID into its package:type/entry resource name for the exception message,
    // for example com.pelbenex.traincontroller:id/seek_speed_wrapper.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
