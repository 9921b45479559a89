/*
 * Wraps the activity_sounds layout, whose only required child is a ListView. inflate builds the
 * tree and passes its root to bind, which finds listView. bind throws a NullPointerException
 * naming the ID if it is absent, and otherwise pairs the list with the root cast to
 * RelativeLayout.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

public final class ActivitySoundsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView listView;

  private ActivitySoundsBinding(@NonNull RelativeLayout rootView, @NonNull ListView listView) {
    this.rootView = rootView;
    this.listView = listView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySoundsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySoundsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here so the parent only lends layout parameters. addView below attaches
    // when requested and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_sounds, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySoundsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.listView;
      ListView listView = rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      // The cast runs after the lookup, so a root of the wrong type throws ClassCastException only
      // once listView has been found.
      return new ActivitySoundsBinding((RelativeLayout) rootView, listView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
