/*
 * Binds the view_train layout, whose root is the project's TrainView, to typed fields for its
 * connect button, firmware button and name label. inflate builds the tree and hands it to bind.
 * bind checks the three IDs in order and either constructs the binding or throws with the first
 * missing ID's resource name.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;
import com.pelbenex.traincontroller.TrainView;

public final class ViewTrainBinding implements ViewBinding {
  /**
   * Typed as TrainView, so getRoot returns that class directly and bind requires it at the top of
   * the layout.
   */
  @NonNull
  private final TrainView rootView;

  @NonNull
  public final ImageButton buttonConnect;

  @NonNull
  public final ImageButton buttonFirmware;

  @NonNull
  public final TextView textName;

  /**
   * Private; bind passes in the root already cast to TrainView, together with the three checked
   * children.
   */
  private ViewTrainBinding(@NonNull TrainView rootView, @NonNull ImageButton buttonConnect,
      @NonNull ImageButton buttonFirmware, @NonNull TextView textName) {
    this.rootView = rootView;
    this.buttonConnect = buttonConnect;
    this.buttonFirmware = buttonFirmware;
    this.textName = textName;
  }

  @Override
  @NonNull
  public TrainView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTrainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTrainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so the returned view is the TrainView root; addView then attaches it if
    // requested, and parent must not be null in that case.
    View root = inflater.inflate(R.layout.view_train, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTrainBinding bind(@NonNull View rootView) {
    // Keeps the ID of the current lookup, so the error path can name the one that failed.
    int id;
    missingId: {
      id = R.id.button_connect;
      ImageButton buttonConnect = rootView.findViewById(id);
      if (buttonConnect == null) {
        break missingId;
      }

      id = R.id.button_firmware;
      ImageButton buttonFirmware = rootView.findViewById(id);
      if (buttonFirmware == null) {
        break missingId;
      }

      // text_name is also used by other layouts, but the search covers only this train view's
      // tree, so it finds this row's label.
      id = R.id.text_name;
      TextView textName = rootView.findViewById(id);
      if (textName == null) {
        break missingId;
      }

      // The cast to TrainView happens only after all three children are found, so a root of
      // another class throws ClassCastException here.
      return new ViewTrainBinding((TrainView) rootView, buttonConnect, buttonFirmware, textName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
