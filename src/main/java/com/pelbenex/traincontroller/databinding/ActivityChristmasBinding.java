/*
 * Binds the activity_christmas layout. inflate builds the tree from the layout resource and passes
 * the root to bind. bind casts the root to RelativeLayout and looks up four image buttons, a song
 * list and two text views by id. The root is kept twice, as rootView and as activityChristmas,
 * because the layout root is itself exposed as a named view. Both entry points end in bind, so a
 * tree missing any id fails with the same NullPointerException naming that id.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

public final class ActivityChristmasBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView; bind fills both from the one cast root.
   */
  @NonNull
  public final RelativeLayout activityChristmas;

  @NonNull
  public final ImageButton buttonMode;

  @NonNull
  public final ImageButton buttonPlay;

  @NonNull
  public final ImageButton lightsLeft;

  @NonNull
  public final ImageButton lightsRight;

  @NonNull
  public final ListView listSongs;

  @NonNull
  public final TextView textName;

  @NonNull
  public final TextView textState;

  private ActivityChristmasBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout activityChristmas, @NonNull ImageButton buttonMode,
      @NonNull ImageButton buttonPlay, @NonNull ImageButton lightsLeft,
      @NonNull ImageButton lightsRight, @NonNull ListView listSongs, @NonNull TextView textName,
      @NonNull TextView textState) {
    this.rootView = rootView;
    this.activityChristmas = activityChristmas;
    this.buttonMode = buttonMode;
    this.buttonPlay = buttonPlay;
    this.lightsLeft = lightsLeft;
    this.lightsRight = lightsRight;
    this.listSongs = listSongs;
    this.textName = textName;
    this.textState = textState;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChristmasBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChristmasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false and the view is added afterwards, so attaching stays under this
    // method's control; a true flag with a null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_christmas, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChristmasBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a RelativeLayout throws a
      // ClassCastException before any id is checked.
      RelativeLayout activityChristmas = (RelativeLayout) rootView;

      // Lookups run in this order and stop at the first null; id is set before each one so that
      // the message after the block names the view that was missing.
      id = R.id.button_mode;
      ImageButton buttonMode = rootView.findViewById(id);
      if (buttonMode == null) {
        break missingId;
      }

      id = R.id.button_play;
      ImageButton buttonPlay = rootView.findViewById(id);
      if (buttonPlay == null) {
        break missingId;
      }

      id = R.id.lights_left;
      ImageButton lightsLeft = rootView.findViewById(id);
      if (lightsLeft == null) {
        break missingId;
      }

      id = R.id.lights_right;
      ImageButton lightsRight = rootView.findViewById(id);
      if (lightsRight == null) {
        break missingId;
      }

      id = R.id.list_songs;
      ListView listSongs = rootView.findViewById(id);
      if (listSongs == null) {
        break missingId;
      }

      id = R.id.text_name;
      TextView textName = rootView.findViewById(id);
      if (textName == null) {
        break missingId;
      }

      id = R.id.text_state;
      TextView textState = rootView.findViewById(id);
      if (textState == null) {
        break missingId;
      }

      return new ActivityChristmasBinding((RelativeLayout) rootView, activityChristmas, buttonMode,
          buttonPlay, lightsLeft, lightsRight, listSongs, textName, textState);
    }
    // Reached only through a break; getResourceName turns the failing integer id into its resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
