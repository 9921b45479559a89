/*
 * Binds the views of the dialog_lights layout to typed fields: inflate builds the view tree and
 * hands its root to bind, which looks up seven required child views by id. bind either returns a
 * binding holding them or throws, naming the first one it cannot find. The binding holds only
 * references, so callers read and change the views through its public fields and reach the whole
 * tree through getRoot.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.MyCheckBox;
import com.pelbenex.traincontroller.R;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private,
 * so every field holds a view that was found.
 */
public final class DialogLightsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MyCheckBox buttonAcc1;

  @NonNull
  public final MyCheckBox buttonAcc2;

  @NonNull
  public final MyCheckBox buttonAcc3;

  @NonNull
  public final MyCheckBox buttonAcc4;

  @NonNull
  public final CheckBox checkDirectional;

  @NonNull
  public final ListView listView;

  @NonNull
  public final SwitchCompat switchDirectional;

  private DialogLightsBinding(@NonNull LinearLayout rootView, @NonNull MyCheckBox buttonAcc1,
      @NonNull MyCheckBox buttonAcc2, @NonNull MyCheckBox buttonAcc3,
      @NonNull MyCheckBox buttonAcc4, @NonNull CheckBox checkDirectional,
      @NonNull ListView listView, @NonNull SwitchCompat switchDirectional) {
    this.rootView = rootView;
    this.buttonAcc1 = buttonAcc1;
    this.buttonAcc2 = buttonAcc2;
    this.buttonAcc3 = buttonAcc3;
    this.buttonAcc4 = buttonAcc4;
    this.checkDirectional = checkDirectional;
    this.listView = listView;
    this.switchDirectional = switchDirectional;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLightsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating against parent lets the root get layout params from it, while passing false keeps
   * inflate returning the layout's own root rather than the parent. Attaching is then done by
   * hand, so attachToParent true needs a non-null parent.
   */
  @NonNull
  public static DialogLightsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_lights, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * findViewById searches rootView and its descendants, so rootView must be the top of the
   * inflated tree. A view of the wrong class under one of these ids fails with ClassCastException
   * at the assignment.
   */
  @NonNull
  public static DialogLightsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.button_acc1;
      MyCheckBox buttonAcc1 = rootView.findViewById(id);
      if (buttonAcc1 == null) {
        break missingId;
      }

      id = R.id.button_acc2;
      MyCheckBox buttonAcc2 = rootView.findViewById(id);
      if (buttonAcc2 == null) {
        break missingId;
      }

      id = R.id.button_acc3;
      MyCheckBox buttonAcc3 = rootView.findViewById(id);
      if (buttonAcc3 == null) {
        break missingId;
      }

      id = R.id.button_acc4;
      MyCheckBox buttonAcc4 = rootView.findViewById(id);
      if (buttonAcc4 == null) {
        break missingId;
      }

      id = R.id.check_directional;
      CheckBox checkDirectional = rootView.findViewById(id);
      if (checkDirectional == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.switch_directional;
      SwitchCompat switchDirectional = rootView.findViewById(id);
      if (switchDirectional == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout.
      return new DialogLightsBinding((LinearLayout) rootView, buttonAcc1, buttonAcc2, buttonAcc3,
          buttonAcc4, checkDirectional, listView, switchDirectional);
    }
    // Checks run in field order, so if both button_acc2 and listView are missing, only button_acc2
    // is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
