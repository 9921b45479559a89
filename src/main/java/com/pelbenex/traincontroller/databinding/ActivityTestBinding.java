/*
 * Binds the ten controls of the activity_test layout, which pairs platform widgets with their
 * AppCompat counterparts: a CheckBox with an AppCompatCheckBox, a RadioButton with an
 * AppCompatRadioButton, and likewise for seek bars, spinners and switches. inflate creates the
 * tree and passes the root to bind. bind looks up each ID in turn and throws a
 * NullPointerException naming the first one absent. Otherwise it builds the binding around the
 * root cast to RelativeLayout.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

public final class ActivityTestBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  /**
   * Declared as AppCompatCheckBox, so the view at checkBox2 must be that class or a subclass. The
   * same holds for radioButton2, seekBar3, spinner3 and switch1, each checked by a cast when bind
   * assigns the lookup result.
   */
  @NonNull
  public final AppCompatCheckBox checkBox2;

  @NonNull
  public final RadioButton radioButton;

  @NonNull
  public final AppCompatRadioButton radioButton2;

  @NonNull
  public final SeekBar seekBar2;

  @NonNull
  public final AppCompatSeekBar seekBar3;

  @NonNull
  public final Spinner spinner2;

  @NonNull
  public final AppCompatSpinner spinner3;

  @NonNull
  public final SwitchCompat switch1;

  @NonNull
  public final Switch switch2;

  private ActivityTestBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox checkBox,
      @NonNull AppCompatCheckBox checkBox2, @NonNull RadioButton radioButton,
      @NonNull AppCompatRadioButton radioButton2, @NonNull SeekBar seekBar2,
      @NonNull AppCompatSeekBar seekBar3, @NonNull Spinner spinner2,
      @NonNull AppCompatSpinner spinner3, @NonNull SwitchCompat switch1,
      @NonNull Switch switch2) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.checkBox2 = checkBox2;
    this.radioButton = radioButton;
    this.radioButton2 = radioButton2;
    this.seekBar2 = seekBar2;
    this.seekBar3 = seekBar3;
    this.spinner2 = spinner2;
    this.spinner3 = spinner3;
    this.switch1 = switch1;
    this.switch2 = switch2;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent supplies layout parameters while attach stays false. The addView below
    // attaches only on request and fails on a null parent.
    View root = inflater.inflate(R.layout.activity_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTestBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out here with id still holding the ID just searched. Only the
    // first missing view is reported, even if later ones are absent too.
    missingId: {
      id = R.id.checkBox;
      CheckBox checkBox = rootView.findViewById(id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.checkBox2;
      AppCompatCheckBox checkBox2 = rootView.findViewById(id);
      if (checkBox2 == null) {
        break missingId;
      }

      id = R.id.radioButton;
      RadioButton radioButton = rootView.findViewById(id);
      if (radioButton == null) {
        break missingId;
      }

      id = R.id.radioButton2;
      AppCompatRadioButton radioButton2 = rootView.findViewById(id);
      if (radioButton2 == null) {
        break missingId;
      }

      id = R.id.seekBar2;
      SeekBar seekBar2 = rootView.findViewById(id);
      if (seekBar2 == null) {
        break missingId;
      }

      id = R.id.seekBar3;
      AppCompatSeekBar seekBar3 = rootView.findViewById(id);
      if (seekBar3 == null) {
        break missingId;
      }

      id = R.id.spinner2;
      Spinner spinner2 = rootView.findViewById(id);
      if (spinner2 == null) {
        break missingId;
      }

      id = R.id.spinner3;
      AppCompatSpinner spinner3 = rootView.findViewById(id);
      if (spinner3 == null) {
        break missingId;
      }

      // switch1 expects SwitchCompat while switch2 expects the platform Switch. Neither class
      // extends the other, so the views behind the two IDs cannot be swapped in the layout.
      id = R.id.switch1;
      SwitchCompat switch1 = rootView.findViewById(id);
      if (switch1 == null) {
        break missingId;
      }

      id = R.id.switch2;
      Switch switch2 = rootView.findViewById(id);
      if (switch2 == null) {
        break missingId;
      }

      // Reached only once all ten lookups succeed. The root cast comes last, so a root that is not
      // a RelativeLayout throws ClassCastException rather than the missing-view error.
      return new ActivityTestBinding((RelativeLayout) rootView, checkBox, checkBox2, radioButton,
          radioButton2, seekBar2, seekBar3, spinner2, spinner3, switch1, switch2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
