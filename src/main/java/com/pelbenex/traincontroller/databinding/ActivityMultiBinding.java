/*
 * Binds the activity_multi layout's two buttons and its leanback HorizontalGridView to typed
 * fields. inflate creates the tree and forwards its root to bind. bind requires all three IDs and
 * a RelativeLayout root, and throws on the first absent ID.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.HorizontalGridView;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

public final class ActivityMultiBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buttonNext;

  @NonNull
  public final Button buttonPrevious;

  /**
   * Typed as the leanback HorizontalGridView, so the view under gridView must be that class or a
   * subclass. The generic result of findViewById is cast on assignment in bind.
   */
  @NonNull
  public final HorizontalGridView gridView;

  private ActivityMultiBinding(@NonNull RelativeLayout rootView, @NonNull Button buttonNext,
      @NonNull Button buttonPrevious, @NonNull HorizontalGridView gridView) {
    this.rootView = rootView;
    this.buttonNext = buttonNext;
    this.buttonPrevious = buttonPrevious;
    this.gridView = gridView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMultiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMultiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets it supply layout parameters without adding the view.
    // Attaching happens next, and only when asked.
    View root = inflater.inflate(R.layout.activity_multi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMultiBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first null, and id then names that view for the exception message.
    missingId: {
      id = R.id.button_next;
      Button buttonNext = rootView.findViewById(id);
      if (buttonNext == null) {
        break missingId;
      }

      id = R.id.button_previous;
      Button buttonPrevious = rootView.findViewById(id);
      if (buttonPrevious == null) {
        break missingId;
      }

      id = R.id.gridView;
      HorizontalGridView gridView = rootView.findViewById(id);
      if (gridView == null) {
        break missingId;
      }

      // The root cast happens only after all three lookups succeed, so a wrong root type surfaces
      // as a ClassCastException, not the missing-view error.
      return new ActivityMultiBinding((RelativeLayout) rootView, buttonNext, buttonPrevious,
          gridView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
