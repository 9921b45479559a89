/*
 * Binds the activity_firmware layout. inflate builds the tree from the layout resource and passes
 * its root to bind. bind finds an update button, two images, a progress bar and four text views by
 * id. It stores them with the root cast to RelativeLayout. The fields are final and set once in
 * the private constructor. Both entry points end in bind, so any of the eight ids being absent
 * fails there with a NullPointerException naming the first one missing.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

public final class ActivityFirmwareBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buttonUpdate;

  @NonNull
  public final ImageView imageMiddle;

  @NonNull
  public final ImageView imageTop;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textName;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final TextView textWarning;

  @NonNull
  public final TextView textWhatsNew;

  private ActivityFirmwareBinding(@NonNull RelativeLayout rootView, @NonNull Button buttonUpdate,
      @NonNull ImageView imageMiddle, @NonNull ImageView imageTop, @NonNull ProgressBar progressBar,
      @NonNull TextView textName, @NonNull TextView textStatus, @NonNull TextView textWarning,
      @NonNull TextView textWhatsNew) {
    this.rootView = rootView;
    this.buttonUpdate = buttonUpdate;
    this.imageMiddle = imageMiddle;
    this.imageTop = imageTop;
    this.progressBar = progressBar;
    this.textName = textName;
    this.textStatus = textStatus;
    this.textWarning = textWarning;
    this.textWhatsNew = textWhatsNew;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFirmwareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFirmwareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false and attaching happens by hand; attachToParent true with a
    // null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_firmware, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFirmwareBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is overwritten before each lookup so that, when a null breaks out, the message after
      // the block names exactly the view that failed; lookups after it are skipped.
      id = R.id.button_update;
      Button buttonUpdate = rootView.findViewById(id);
      if (buttonUpdate == null) {
        break missingId;
      }

      id = R.id.image_middle;
      ImageView imageMiddle = rootView.findViewById(id);
      if (imageMiddle == null) {
        break missingId;
      }

      id = R.id.image_top;
      ImageView imageTop = rootView.findViewById(id);
      if (imageTop == null) {
        break missingId;
      }

      // findViewById is generic, so the declared type decides the cast; a view with this id that
      // is not a ProgressBar fails with a ClassCastException, not the missing-id error.
      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.text_name;
      TextView textName = rootView.findViewById(id);
      if (textName == null) {
        break missingId;
      }

      id = R.id.text_status;
      TextView textStatus = rootView.findViewById(id);
      if (textStatus == null) {
        break missingId;
      }

      id = R.id.text_warning;
      TextView textWarning = rootView.findViewById(id);
      if (textWarning == null) {
        break missingId;
      }

      id = R.id.text_whats_new;
      TextView textWhatsNew = rootView.findViewById(id);
      if (textWhatsNew == null) {
        break missingId;
      }

      // The root is cast only after all eight lookups, so a root that is not a RelativeLayout
      // fails here with a ClassCastException.
      return new ActivityFirmwareBinding((RelativeLayout) rootView, buttonUpdate, imageMiddle,
          imageTop, progressBar, textName, textStatus, textWarning, textWhatsNew);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
