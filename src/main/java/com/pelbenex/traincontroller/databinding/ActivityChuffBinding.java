/*
 * Binds the activity_chuff layout. inflate builds the tree from the layout resource and passes its
 * root to bind. bind casts the root to RelativeLayout and finds next, previous and step buttons, a
 * start toggle, a toolbar row, a list of chuffs and a name text by id. The root is exposed both as
 * rootView and as activityChuff. Both entry points end in bind, so any missing id is reported
 * there as a NullPointerException with that id's resource name.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

public final class ActivityChuffBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Refers to the same object as rootView, taken from the one cast in bind.
   */
  @NonNull
  public final RelativeLayout activityChuff;

  @NonNull
  public final Button buttonNext;

  @NonNull
  public final Button buttonPrevious;

  @NonNull
  public final ToggleButton buttonStart;

  @NonNull
  public final Button buttonStep;

  @NonNull
  public final LinearLayout layoutToolbar;

  @NonNull
  public final ListView listChuffs;

  @NonNull
  public final TextView textName;

  private ActivityChuffBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout activityChuff, @NonNull Button buttonNext,
      @NonNull Button buttonPrevious, @NonNull ToggleButton buttonStart, @NonNull Button buttonStep,
      @NonNull LinearLayout layoutToolbar, @NonNull ListView listChuffs, @NonNull TextView textName) {
    this.rootView = rootView;
    this.activityChuff = activityChuff;
    this.buttonNext = buttonNext;
    this.buttonPrevious = buttonPrevious;
    this.buttonStart = buttonStart;
    this.buttonStep = buttonStep;
    this.layoutToolbar = layoutToolbar;
    this.listChuffs = listChuffs;
    this.textName = textName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChuffBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChuffBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; with attachToParent true the view is added by hand,
    // and a null parent then throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_chuff, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChuffBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Casting first means a root of another type fails with a ClassCastException before any
      // child lookup.
      RelativeLayout activityChuff = (RelativeLayout) rootView;

      // id tracks the lookup in progress, so when a null breaks out of the block it still holds
      // the id that was not found; later ids are never checked.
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

      id = R.id.button_start;
      // findViewById is generic, so this assignment fixes the type; a view with this id that is
      // not a ToggleButton fails with a ClassCastException rather than the missing-id error.
      ToggleButton buttonStart = rootView.findViewById(id);
      if (buttonStart == null) {
        break missingId;
      }

      id = R.id.button_step;
      Button buttonStep = rootView.findViewById(id);
      if (buttonStep == null) {
        break missingId;
      }

      id = R.id.layout_toolbar;
      LinearLayout layoutToolbar = rootView.findViewById(id);
      if (layoutToolbar == null) {
        break missingId;
      }

      id = R.id.list_chuffs;
      ListView listChuffs = rootView.findViewById(id);
      if (listChuffs == null) {
        break missingId;
      }

      id = R.id.text_name;
      TextView textName = rootView.findViewById(id);
      if (textName == null) {
        break missingId;
      }

      return new ActivityChuffBinding((RelativeLayout) rootView, activityChuff, buttonNext,
          buttonPrevious, buttonStart, buttonStep, layoutToolbar, listChuffs, textName);
    }
    // Only reached by a break; the integer id is turned into its resource name so the exception
    // says which view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
