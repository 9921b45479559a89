/*
 * Binds the activity_extras layout. inflate builds the tree from the layout resource and passes
 * its root to bind. bind casts the root to RelativeLayout and finds two buttons and an image by
 * id. The root is exposed both as rootView and as activityExtras. Both entry points end in bind,
 * so a missing id is reported there with its resource name.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

public final class ActivityExtrasBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView; both come from the one cast in bind.
   */
  @NonNull
  public final RelativeLayout activityExtras;

  @NonNull
  public final Button buttonChuff;

  @NonNull
  public final Button buttonXmas;

  @NonNull
  public final ImageView imageView4;

  private ActivityExtrasBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout activityExtras, @NonNull Button buttonChuff,
      @NonNull Button buttonXmas, @NonNull ImageView imageView4) {
    this.rootView = rootView;
    this.activityExtras = activityExtras;
    this.buttonChuff = buttonChuff;
    this.buttonXmas = buttonXmas;
    this.imageView4 = imageView4;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExtrasBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExtrasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflating; with attachToParent true and a null parent,
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_extras, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExtrasBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast happens before the lookups, so a root of the wrong type fails with a
      // ClassCastException before any id is checked.
      RelativeLayout activityExtras = (RelativeLayout) rootView;

      id = R.id.button_chuff;
      Button buttonChuff = rootView.findViewById(id);
      if (buttonChuff == null) {
        break missingId;
      }

      id = R.id.button_xmas;
      Button buttonXmas = rootView.findViewById(id);
      if (buttonXmas == null) {
        break missingId;
      }

      id = R.id.imageView4;
      ImageView imageView4 = rootView.findViewById(id);
      if (imageView4 == null) {
        break missingId;
      }

      return new ActivityExtrasBinding((RelativeLayout) rootView, activityExtras, buttonChuff,
          buttonXmas, imageView4);
    }
    // Reached only through a break, with id still holding the id whose view was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
