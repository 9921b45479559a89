/*
 * Collects the views of the activity_sound_test layout into one immutable object, so callers reach
 * each control through a typed field instead of repeated lookups. inflate builds the tree from
 * that layout, optionally attaches it to a parent, and passes the root to bind. bind casts the
 * root to RelativeLayout, then searches for each required ID in a fixed order. It returns a
 * binding only if all of them are found. The first missing ID ends the search and is reported by
 * its resource name in a NullPointerException.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

/**
 * Typed references to the sound test screen: nine buttons, two loop check boxes, eight seek bars
 * and five text views, all required.
 */
public final class ActivitySoundTestBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Not found by ID: bind uses the root itself for this field, so it and getRoot return the same
   * object.
   */
  @NonNull
  public final RelativeLayout activitySoundTest;

  @NonNull
  public final Button buttonDiesel;

  @NonNull
  public final Button buttonLong;

  @NonNull
  public final Button buttonPitch;

  @NonNull
  public final Button buttonReverb;

  @NonNull
  public final Button buttonShort;

  @NonNull
  public final Button buttonSteam;

  @NonNull
  public final Button buttonStopLong;

  @NonNull
  public final Button buttonStopShort;

  @NonNull
  public final Button buttonVolume;

  @NonNull
  public final CheckBox checkLoopLong;

  @NonNull
  public final CheckBox checkLoopShort;

  @NonNull
  public final SeekBar seekbarHidden;

  /**
   * The only seek bar typed as AppCompatSeekBar. The view at seekbar_high must be of that class,
   * or the assignment in bind throws ClassCastException; the other seek bars accept any SeekBar.
   */
  @NonNull
  public final AppCompatSeekBar seekbarHigh;

  @NonNull
  public final SeekBar seekbarLow;

  @NonNull
  public final SeekBar seekbarMid;

  @NonNull
  public final SeekBar seekbarMix;

  @NonNull
  public final SeekBar seekbarPitch;

  @NonNull
  public final SeekBar seekbarRoomsize;

  @NonNull
  public final SeekBar seekbarVolume;

  @NonNull
  public final TextView textView15;

  @NonNull
  public final TextView textView16;

  @NonNull
  public final TextView textView17;

  @NonNull
  public final TextView textView18;

  @NonNull
  public final TextView textView19;

  /**
   * Only bind calls this, after every lookup has returned a view. Each public field is set once
   * here from a non-null value.
   */
  private ActivitySoundTestBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout activitySoundTest, @NonNull Button buttonDiesel,
      @NonNull Button buttonLong, @NonNull Button buttonPitch, @NonNull Button buttonReverb,
      @NonNull Button buttonShort, @NonNull Button buttonSteam, @NonNull Button buttonStopLong,
      @NonNull Button buttonStopShort, @NonNull Button buttonVolume,
      @NonNull CheckBox checkLoopLong, @NonNull CheckBox checkLoopShort,
      @NonNull SeekBar seekbarHidden, @NonNull AppCompatSeekBar seekbarHigh,
      @NonNull SeekBar seekbarLow, @NonNull SeekBar seekbarMid, @NonNull SeekBar seekbarMix,
      @NonNull SeekBar seekbarPitch, @NonNull SeekBar seekbarRoomsize,
      @NonNull SeekBar seekbarVolume, @NonNull TextView textView15, @NonNull TextView textView16,
      @NonNull TextView textView17, @NonNull TextView textView18, @NonNull TextView textView19) {
    this.rootView = rootView;
    this.activitySoundTest = activitySoundTest;
    this.buttonDiesel = buttonDiesel;
    this.buttonLong = buttonLong;
    this.buttonPitch = buttonPitch;
    this.buttonReverb = buttonReverb;
    this.buttonShort = buttonShort;
    this.buttonSteam = buttonSteam;
    this.buttonStopLong = buttonStopLong;
    this.buttonStopShort = buttonStopShort;
    this.buttonVolume = buttonVolume;
    this.checkLoopLong = checkLoopLong;
    this.checkLoopShort = checkLoopShort;
    this.seekbarHidden = seekbarHidden;
    this.seekbarHigh = seekbarHigh;
    this.seekbarLow = seekbarLow;
    this.seekbarMid = seekbarMid;
    this.seekbarMix = seekbarMix;
    this.seekbarPitch = seekbarPitch;
    this.seekbarRoomsize = seekbarRoomsize;
    this.seekbarVolume = seekbarVolume;
    this.textView15 = textView15;
    this.textView16 = textView16;
    this.textView17 = textView17;
    this.textView18 = textView18;
    this.textView19 = textView19;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySoundTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySoundTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets a non-null parent provide layout parameters.
    // The explicit addView below does the attaching, which needs a non-null parent when the flag
    // is true.
    View root = inflater.inflate(R.layout.activity_sound_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySoundTestBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This cast comes first, so a root of another type throws ClassCastException before any ID
      // is checked. A null root passes the cast and then throws NullPointerException at the first
      // findViewById call.
      RelativeLayout activitySoundTest = (RelativeLayout) rootView;

      // Each step stores the ID before searching, so a break leaves id naming the view that was
      // not found. If button_pitch is missing, the exception names it, and reverb, short and the
      // later views are never searched.
      id = R.id.button_diesel;
      Button buttonDiesel = rootView.findViewById(id);
      if (buttonDiesel == null) {
        break missingId;
      }

      id = R.id.button_long;
      Button buttonLong = rootView.findViewById(id);
      if (buttonLong == null) {
        break missingId;
      }

      id = R.id.button_pitch;
      Button buttonPitch = rootView.findViewById(id);
      if (buttonPitch == null) {
        break missingId;
      }

      id = R.id.button_reverb;
      Button buttonReverb = rootView.findViewById(id);
      if (buttonReverb == null) {
        break missingId;
      }

      id = R.id.button_short;
      Button buttonShort = rootView.findViewById(id);
      if (buttonShort == null) {
        break missingId;
      }

      id = R.id.button_steam;
      Button buttonSteam = rootView.findViewById(id);
      if (buttonSteam == null) {
        break missingId;
      }

      id = R.id.button_stop_long;
      Button buttonStopLong = rootView.findViewById(id);
      if (buttonStopLong == null) {
        break missingId;
      }

      id = R.id.button_stop_short;
      Button buttonStopShort = rootView.findViewById(id);
      if (buttonStopShort == null) {
        break missingId;
      }

      id = R.id.button_volume;
      Button buttonVolume = rootView.findViewById(id);
      if (buttonVolume == null) {
        break missingId;
      }

      id = R.id.check_loop_long;
      CheckBox checkLoopLong = rootView.findViewById(id);
      if (checkLoopLong == null) {
        break missingId;
      }

      id = R.id.check_loop_short;
      CheckBox checkLoopShort = rootView.findViewById(id);
      if (checkLoopShort == null) {
        break missingId;
      }

      // Lookups continue in the order written here through the check boxes, seek bars and text
      // views. The order only decides which ID is reported when several are absent.
      id = R.id.seekbar_hidden;
      SeekBar seekbarHidden = rootView.findViewById(id);
      if (seekbarHidden == null) {
        break missingId;
      }

      id = R.id.seekbar_high;
      AppCompatSeekBar seekbarHigh = rootView.findViewById(id);
      if (seekbarHigh == null) {
        break missingId;
      }

      id = R.id.seekbar_low;
      SeekBar seekbarLow = rootView.findViewById(id);
      if (seekbarLow == null) {
        break missingId;
      }

      id = R.id.seekbar_mid;
      SeekBar seekbarMid = rootView.findViewById(id);
      if (seekbarMid == null) {
        break missingId;
      }

      id = R.id.seekbar_mix;
      SeekBar seekbarMix = rootView.findViewById(id);
      if (seekbarMix == null) {
        break missingId;
      }

      id = R.id.seekbar_pitch;
      SeekBar seekbarPitch = rootView.findViewById(id);
      if (seekbarPitch == null) {
        break missingId;
      }

      id = R.id.seekbar_roomsize;
      SeekBar seekbarRoomsize = rootView.findViewById(id);
      if (seekbarRoomsize == null) {
        break missingId;
      }

      id = R.id.seekbar_volume;
      SeekBar seekbarVolume = rootView.findViewById(id);
      if (seekbarVolume == null) {
        break missingId;
      }

      id = R.id.textView15;
      TextView textView15 = rootView.findViewById(id);
      if (textView15 == null) {
        break missingId;
      }

      id = R.id.textView16;
      TextView textView16 = rootView.findViewById(id);
      if (textView16 == null) {
        break missingId;
      }

      id = R.id.textView17;
      TextView textView17 = rootView.findViewById(id);
      if (textView17 == null) {
        break missingId;
      }

      id = R.id.textView18;
      TextView textView18 = rootView.findViewById(id);
      if (textView18 == null) {
        break missingId;
      }

      id = R.id.textView19;
      TextView textView19 = rootView.findViewById(id);
      if (textView19 == null) {
        break missingId;
      }

      // Reached only when all 24 lookups returned views. Many parameters share the type Button or
      // SeekBar, so swapping two arguments here would still compile but wire the wrong view to a
      // field.
      return new ActivitySoundTestBinding((RelativeLayout) rootView, activitySoundTest, buttonDiesel,
          buttonLong, buttonPitch, buttonReverb, buttonShort, buttonSteam, buttonStopLong,
          buttonStopShort, buttonVolume, checkLoopLong, checkLoopShort, seekbarHidden, seekbarHigh,
          seekbarLow, seekbarMid, seekbarMix, seekbarPitch, seekbarRoomsize, seekbarVolume,
          textView15, textView16, textView17, textView18, textView19);
    }
    // getResourceName gives the package-qualified name, so the message names the missing view
    // rather than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
