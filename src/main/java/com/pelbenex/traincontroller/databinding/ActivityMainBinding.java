/*
 * Gives typed access to the views of the activity_main layout, each checked for null. Either
 * inflate overload builds the view tree from that layout and passes its root to bind. bind can
 * also be called directly on a tree inflated elsewhere. It finds each required view by ID beneath
 * the root and hands them all to the private constructor. If any ID is absent, bind throws a
 * NullPointerException naming that ID instead of returning a partly filled binding. The root view
 * must be a RelativeLayout, and getRoot returns that same object.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.MyImageButton;
import com.pelbenex.traincontroller.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MyImageButton buttonExtras;

  @NonNull
  public final MyImageButton buttonHelp;

  @NonNull
  public final MyImageButton buttonMultiple;

  @NonNull
  public final MyImageButton buttonSingle;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final LinearLayout layoutFooter;

  @NonNull
  public final LinearLayout linearLayout4;

  @NonNull
  public final ListView listView;

  /**
   * Same instance as rootView and getRoot(), not a separate child view. bind fills it by casting
   * the root rather than by an ID lookup.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final Switch switchAutoConnect;

  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull MyImageButton buttonExtras,
      @NonNull MyImageButton buttonHelp, @NonNull MyImageButton buttonMultiple,
      @NonNull MyImageButton buttonSingle, @NonNull LinearLayout header,
      @NonNull ImageView imageView, @NonNull ImageView imageView2, @NonNull ImageView imageView3,
      @NonNull LinearLayout layoutFooter, @NonNull LinearLayout linearLayout4,
      @NonNull ListView listView, @NonNull RelativeLayout root, @NonNull Switch switchAutoConnect) {
    this.rootView = rootView;
    this.buttonExtras = buttonExtras;
    this.buttonHelp = buttonHelp;
    this.buttonMultiple = buttonMultiple;
    this.buttonSingle = buttonSingle;
    this.header = header;
    this.imageView = imageView;
    this.imageView2 = imageView2;
    this.imageView3 = imageView3;
    this.layoutFooter = layoutFooter;
    this.linearLayout4 = linearLayout4;
    this.listView = listView;
    this.root = root;
    this.switchAutoConnect = switchAutoConnect;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToParent false so a given parent only supplies layout parameters, then
   * adds the root to parent itself when asked. A true flag with a null parent fails at addView
   * with a NullPointerException.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Set just before each lookup, so when a lookup fails and control leaves the block, id still
    // holds the ID that was missing.
    int id;
    // Any break out of this labeled block skips the return and falls through to the exception
    // below. Lookups run in order, so the first missing view is the one reported: if button_help
    // is absent, button_multiple and the later views are never searched.
    missingId: {
      id = R.id.button_extras;
      MyImageButton buttonExtras = rootView.findViewById(id);
      if (buttonExtras == null) {
        break missingId;
      }

      id = R.id.button_help;
      MyImageButton buttonHelp = rootView.findViewById(id);
      if (buttonHelp == null) {
        break missingId;
      }

      id = R.id.button_multiple;
      MyImageButton buttonMultiple = rootView.findViewById(id);
      if (buttonMultiple == null) {
        break missingId;
      }

      id = R.id.button_single;
      MyImageButton buttonSingle = rootView.findViewById(id);
      if (buttonSingle == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = rootView.findViewById(id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = rootView.findViewById(id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.layout_footer;
      LinearLayout layoutFooter = rootView.findViewById(id);
      if (layoutFooter == null) {
        break missingId;
      }

      id = R.id.linearLayout4;
      LinearLayout linearLayout4 = rootView.findViewById(id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      // The root is cast rather than looked up. A root that is not a RelativeLayout throws
      // ClassCastException here, even though every ID before it was found.
      RelativeLayout root = (RelativeLayout) rootView;

      id = R.id.switch_auto_connect;
      Switch switchAutoConnect = rootView.findViewById(id);
      if (switchAutoConnect == null) {
        break missingId;
      }

      return new ActivityMainBinding((RelativeLayout) rootView, buttonExtras, buttonHelp,
          buttonMultiple, buttonSingle, header, imageView, imageView2, imageView3, layoutFooter,
          linearLayout4, listView, root, switchAutoConnect);
    }
    // Turns the numeric ID into its resource name for the message, so a missing
    // switch_auto_connect is reported by name rather than as an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
