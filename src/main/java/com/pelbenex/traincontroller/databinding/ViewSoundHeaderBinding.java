/*
 * Binds the view_sound_header layout's three labels, textView, textView4 and textView5, under a
 * LinearLayout root. inflate creates the header and passes it to bind. bind finds all three labels
 * in order or throws a NullPointerException naming the first missing ID.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

public final class ViewSoundHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView5;

  /**
   * Private, so the three label fields are only ever filled by bind once it has found them.
   */
  private ViewSoundHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView textView,
      @NonNull TextView textView4, @NonNull TextView textView5) {
    this.rootView = rootView;
    this.textView = textView;
    this.textView4 = textView4;
    this.textView5 = textView5;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSoundHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSoundHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the header root, not the parent, is returned; the parent
    // must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.view_sound_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSoundHeaderBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still names the label that was not found.
    int id;
    missingId: {
      // Checked as textView, then textView4, then textView5; if textView4 and textView5 are both
      // missing, only textView4 is reported.
      id = R.id.textView;
      TextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = rootView.findViewById(id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.textView5;
      TextView textView5 = rootView.findViewById(id);
      if (textView5 == null) {
        break missingId;
      }

      // All three labels were found; the root must be a LinearLayout or this cast throws
      // ClassCastException.
      return new ViewSoundHeaderBinding((LinearLayout) rootView, textView, textView4, textView5);
    }
    // getResourceName turns the numeric ID into a readable package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
