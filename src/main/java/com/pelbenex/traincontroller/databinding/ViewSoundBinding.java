/*
 * Binds the view_sound layout, which holds a play button, an AppCompat seek bar and the project's
 * NoisySpinner under a LinearLayout root. inflate builds the tree and calls bind. bind checks the
 * three IDs in order and either returns the binding or throws naming the first one it did not
 * find.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.NoisySpinner;
import com.pelbenex.traincontroller.R;

public final class ViewSoundBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonPlay;

  @NonNull
  public final AppCompatSeekBar seekBar;

  /**
   * Typed as the project's NoisySpinner, so the view under the spinner ID must be that class or
   * the lookup throws ClassCastException.
   */
  @NonNull
  public final NoisySpinner spinner;

  /**
   * Private, so every instance comes from bind after all three lookups have passed.
   */
  private ViewSoundBinding(@NonNull LinearLayout rootView, @NonNull ImageButton buttonPlay,
      @NonNull AppCompatSeekBar seekBar, @NonNull NoisySpinner spinner) {
    this.rootView = rootView;
    this.buttonPlay = buttonPlay;
    this.seekBar = seekBar;
    this.spinner = spinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSoundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so the returned view is the layout root; when attachToParent is true,
    // addView attaches it to parent, which must then be non-null.
    View root = inflater.inflate(R.layout.view_sound, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSoundBinding bind(@NonNull View rootView) {
    // Holds the last ID tried, so the message after the block names the view that was missing.
    int id;
    missingId: {
      // The lookups run button_play, seekBar, spinner; with several views absent, the first in
      // this order is the one reported.
      id = R.id.button_play;
      ImageButton buttonPlay = rootView.findViewById(id);
      if (buttonPlay == null) {
        break missingId;
      }

      id = R.id.seekBar;
      AppCompatSeekBar seekBar = rootView.findViewById(id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.spinner;
      NoisySpinner spinner = rootView.findViewById(id);
      if (spinner == null) {
        break missingId;
      }

      // Reached only after all three views are found, and the root must be a LinearLayout for this
      // cast to succeed.
      return new ViewSoundBinding((LinearLayout) rootView, buttonPlay, seekBar, spinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
