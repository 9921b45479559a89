/*
 * Binds the views of the dialog_sounds layout, whose root bind casts to RelativeLayout. inflate
 * builds the tree and passes its root to bind, which fetches seven required children by id,
 * including the two LinearLayout rows bottomLine and reverbLine. bind either returns a binding
 * holding them all or throws for the first one not found. Callers then work with the views through
 * the public fields and with the whole tree through getRoot.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

public final class DialogSoundsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bottomLine;

  @NonNull
  public final CheckBox checkReverb;

  @NonNull
  public final ListView listView;

  @NonNull
  public final LinearLayout reverbLine;

  @NonNull
  public final SwitchCompat switchType;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  private DialogSoundsBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout bottomLine,
      @NonNull CheckBox checkReverb, @NonNull ListView listView,
      @NonNull LinearLayout reverbLine, @NonNull SwitchCompat switchType,
      @NonNull TextView textView2, @NonNull TextView textView3) {
    this.rootView = rootView;
    this.bottomLine = bottomLine;
    this.checkReverb = checkReverb;
    this.listView = listView;
    this.reverbLine = reverbLine;
    this.switchType = switchType;
    this.textView2 = textView2;
    this.textView3 = textView3;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent there is no container to generate layout params from, so the root's layout_
   * attributes from the XML are dropped.
   */
  @NonNull
  public static DialogSoundsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSoundsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attaching later still sizes the root with parent's layout params and
    // keeps the returned view as the layout root. With attachToParent true, parent must not be
    // null.
    View root = inflater.inflate(R.layout.dialog_sounds, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order. A view of the wrong class under one of these ids fails with
   * ClassCastException rather than with the missing-view exception.
   */
  @NonNull
  public static DialogSoundsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.bottomLine;
      LinearLayout bottomLine = rootView.findViewById(id);
      if (bottomLine == null) {
        break missingId;
      }

      id = R.id.check_reverb;
      CheckBox checkReverb = rootView.findViewById(id);
      if (checkReverb == null) {
        break missingId;
      }

      // The lookup searches only under this root, so the same listView id in dialog_lights does
      // not clash.
      id = R.id.listView;
      ListView listView = rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.reverbLine;
      LinearLayout reverbLine = rootView.findViewById(id);
      if (reverbLine == null) {
        break missingId;
      }

      id = R.id.switch_type;
      SwitchCompat switchType = rootView.findViewById(id);
      if (switchType == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = rootView.findViewById(id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = rootView.findViewById(id);
      if (textView3 == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if rootView is not a RelativeLayout, for example
      // when a caller passes a child view instead of the inflated root.
      return new DialogSoundsBinding((RelativeLayout) rootView, bottomLine, checkReverb, listView,
          reverbLine, switchType, textView2, textView3);
    }
    // The name is package-qualified, for example
    // com.pelbenex.traincontroller:id/check_reverb.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
