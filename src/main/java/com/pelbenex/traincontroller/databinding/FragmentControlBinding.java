/*
 * Holds typed references to the views of the fragment_control layout, so callers reach each
 * control through a field instead of repeated lookups. A caller gets an instance from one of the
 * inflate overloads, which inflate the layout and pass the new tree to bind, or by calling bind on
 * a tree that already exists. bind finds every required child, then the private constructor stores
 * them in final fields that stay tied to that one tree. If a required view is absent, bind fails
 * at once with a NullPointerException that names the first missing ID.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.MyImageButton;
import com.pelbenex.traincontroller.R;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

public final class FragmentControlBinding implements ViewBinding {
  /**
   * Top view of the bound tree; bind passes the same object as background, so the two fields
   * always refer to one RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout background;

  @NonNull
  public final ImageButton buttonBell;

  /**
   * Declared as the project's MyImageButton, so bind's typed lookup throws ClassCastException if
   * the layout puts a different view class under this ID.
   */
  @NonNull
  public final MyImageButton buttonDirection;

  @NonNull
  public final ImageButton buttonLightPanel;

  @NonNull
  public final MyImageButton buttonPower;

  @NonNull
  public final ImageButton buttonSettings;

  @NonNull
  public final ImageButton buttonSoundPanel;

  @NonNull
  public final ImageButton buttonStop;

  @NonNull
  public final ImageButton buttonTuningPanel;

  @NonNull
  public final ImageButton buttonWhistle1;

  @NonNull
  public final ImageButton buttonWhistle2;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final LinearLayout linearLayout2;

  /**
   * VerticalSeekBar comes from the imported vertical seek bar library; bind requires a view of
   * that class under seek_speed.
   */
  @NonNull
  public final VerticalSeekBar seekSpeed;

  @NonNull
  public final ImageButton toggleConnected;

  @NonNull
  public final ImageButton toggleLight;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private FragmentControlBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout background,
      @NonNull ImageButton buttonBell, @NonNull MyImageButton buttonDirection,
      @NonNull ImageButton buttonLightPanel, @NonNull MyImageButton buttonPower,
      @NonNull ImageButton buttonSettings, @NonNull ImageButton buttonSoundPanel,
      @NonNull ImageButton buttonStop, @NonNull ImageButton buttonTuningPanel,
      @NonNull ImageButton buttonWhistle1, @NonNull ImageButton buttonWhistle2,
      @NonNull LinearLayout linearLayout, @NonNull LinearLayout linearLayout2,
      @NonNull VerticalSeekBar seekSpeed, @NonNull ImageButton toggleConnected,
      @NonNull ImageButton toggleLight) {
    this.rootView = rootView;
    this.background = background;
    this.buttonBell = buttonBell;
    this.buttonDirection = buttonDirection;
    this.buttonLightPanel = buttonLightPanel;
    this.buttonPower = buttonPower;
    this.buttonSettings = buttonSettings;
    this.buttonSoundPanel = buttonSoundPanel;
    this.buttonStop = buttonStop;
    this.buttonTuningPanel = buttonTuningPanel;
    this.buttonWhistle1 = buttonWhistle1;
    this.buttonWhistle2 = buttonWhistle2;
    this.linearLayout = linearLayout;
    this.linearLayout2 = linearLayout2;
    this.seekSpeed = seekSpeed;
    this.toggleConnected = toggleConnected;
    this.toggleLight = toggleLight;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same object as the background field.
    return rootView;
  }

  @NonNull
  public static FragmentControlBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attach set to false leaves the returned root detached, and the root's
    // layout_ attributes get no parent to become layout parameters; the caller must add the view
    // to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so the parent only supplies layout parameters;
    // LayoutInflater would otherwise return the parent instead of the inflated root, and bind
    // needs the root.
    View root = inflater.inflate(R.layout.fragment_control, parent, false);
    // The parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the view has been added, so a missing ID throws with the root already
    // attached to the parent.
    return bind(root);
  }

  @NonNull
  public static FragmentControlBinding bind(@NonNull View rootView) {
    // Set before each lookup, so when the block is left early it still holds the ID that failed.
    int id;
    // A break from this labeled block skips the return and lands on the error path below; reaching
    // the end of the block returns the finished binding.
    missingId: {
      // The root itself serves as background and is cast before any lookup, so a root that is not
      // a RelativeLayout fails with ClassCastException rather than a missing-ID message.
      RelativeLayout background = (RelativeLayout) rootView;

      id = R.id.button_bell;
      // findViewById searches rootView and its descendants; the lookups run in this fixed order,
      // so if button_bell and toggle_light are both absent, only button_bell is reported.
      ImageButton buttonBell = rootView.findViewById(id);
      if (buttonBell == null) {
        break missingId;
      }

      id = R.id.button_direction;
      MyImageButton buttonDirection = rootView.findViewById(id);
      if (buttonDirection == null) {
        break missingId;
      }

      id = R.id.button_light_panel;
      ImageButton buttonLightPanel = rootView.findViewById(id);
      if (buttonLightPanel == null) {
        break missingId;
      }

      id = R.id.button_power;
      MyImageButton buttonPower = rootView.findViewById(id);
      if (buttonPower == null) {
        break missingId;
      }

      id = R.id.button_settings;
      ImageButton buttonSettings = rootView.findViewById(id);
      if (buttonSettings == null) {
        break missingId;
      }

      id = R.id.button_sound_panel;
      ImageButton buttonSoundPanel = rootView.findViewById(id);
      if (buttonSoundPanel == null) {
        break missingId;
      }

      id = R.id.button_stop;
      ImageButton buttonStop = rootView.findViewById(id);
      if (buttonStop == null) {
        break missingId;
      }

      id = R.id.button_tuning_panel;
      ImageButton buttonTuningPanel = rootView.findViewById(id);
      if (buttonTuningPanel == null) {
        break missingId;
      }

      id = R.id.button_whistle1;
      ImageButton buttonWhistle1 = rootView.findViewById(id);
      if (buttonWhistle1 == null) {
        break missingId;
      }

      id = R.id.button_whistle2;
      ImageButton buttonWhistle2 = rootView.findViewById(id);
      if (buttonWhistle2 == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = rootView.findViewById(id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = rootView.findViewById(id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.seek_speed;
      VerticalSeekBar seekSpeed = rootView.findViewById(id);
      if (seekSpeed == null) {
        break missingId;
      }

      id = R.id.toggle_connected;
      ImageButton toggleConnected = rootView.findViewById(id);
      if (toggleConnected == null) {
        break missingId;
      }

      id = R.id.toggle_light;
      ImageButton toggleLight = rootView.findViewById(id);
      if (toggleLight == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups have succeeded; rootView goes in both as the root
      // and as background.
      return new FragmentControlBinding((RelativeLayout) rootView, background, buttonBell,
          buttonDirection, buttonLightPanel, buttonPower, buttonSettings, buttonSoundPanel,
          buttonStop, buttonTuningPanel, buttonWhistle1, buttonWhistle2, linearLayout, linearLayout2,
          seekSpeed, toggleConnected, toggleLight);
    }
    // getResourceName returns the full package:type/entry name, so a missing bell button produces
    // a message ending in com.pelbenex.traincontroller:id/button_bell.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers of bind and inflate do not have to declare or catch it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
