/*
 * Binds the views of the dialog_tuning layout: inflate builds the tree and passes its root to
 * bind, which fetches thirty-six required children by id. bind returns a binding holding every one
 * of them, or throws naming the first id it cannot find. Eight name stems, from Differential to
 * UpdatePeriod, each appear as an add ImageButton, a subtract ImageButton and an EditText.
 * Alongside them sit close, defaults and save buttons and nine TextViews. The binding stores
 * references only; reading and writing values happens in the code that uses these fields.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

/**
 * Every field is final and set once by the private constructor, which only bind calls.
 */
public final class DialogTuningBinding implements ViewBinding {
  /**
   * getRoot returns this same LinearLayout, the view that was passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Fields are in alphabetical order by name: the add buttons, close, the defaults and save pair,
   * the subtract buttons, the edit fields, then the TextViews.
   */
  @NonNull
  public final ImageButton buttonAddDifferential;

  @NonNull
  public final ImageButton buttonAddEmfDelay;

  @NonNull
  public final ImageButton buttonAddFeedForward;

  @NonNull
  public final ImageButton buttonAddIntegral;

  @NonNull
  public final ImageButton buttonAddPowerFactor;

  @NonNull
  public final ImageButton buttonAddProportional;

  @NonNull
  public final ImageButton buttonAddStartVoltage;

  @NonNull
  public final ImageButton buttonAddUpdatePeriod;

  @NonNull
  public final ImageButton buttonClose;

  /**
   * buttonDefaults and buttonSave are plain Buttons while the other button fields are
   * ImageButtons, so code handling all of them together can share only the View API.
   */
  @NonNull
  public final Button buttonDefaults;

  @NonNull
  public final Button buttonSave;

  /**
   * The subtract buttons mirror the add buttons stem for stem, and each is an ImageButton.
   */
  @NonNull
  public final ImageButton buttonSubtractDifferential;

  @NonNull
  public final ImageButton buttonSubtractEmfDelay;

  @NonNull
  public final ImageButton buttonSubtractFeedForward;

  @NonNull
  public final ImageButton buttonSubtractIntegral;

  @NonNull
  public final ImageButton buttonSubtractPowerFactor;

  @NonNull
  public final ImageButton buttonSubtractProportional;

  @NonNull
  public final ImageButton buttonSubtractStartVoltage;

  @NonNull
  public final ImageButton buttonSubtractUpdatePeriod;

  /**
   * These are EditText fields, so getText returns an Editable and callers convert the text
   * themselves.
   */
  @NonNull
  public final EditText editDifferential;

  @NonNull
  public final EditText editEmfDelay;

  @NonNull
  public final EditText editFeedForward;

  @NonNull
  public final EditText editIntegral;

  @NonNull
  public final EditText editPowerFactor;

  @NonNull
  public final EditText editProportional;

  @NonNull
  public final EditText editStartVoltage;

  @NonNull
  public final EditText editUpdatePeriod;

  /**
   * The TextViews sort as strings, so textView10 through textView14 come before textView6 through
   * textView9, both here and in bind.
   */
  @NonNull
  public final TextView textView10;

  @NonNull
  public final TextView textView11;

  @NonNull
  public final TextView textView12;

  @NonNull
  public final TextView textView13;

  @NonNull
  public final TextView textView14;

  @NonNull
  public final TextView textView6;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView textView8;

  @NonNull
  public final TextView textView9;

  /**
   * Arguments are positional and many share a type. A swapped pair in the call from bind, such as
   * buttonAddDifferential and buttonAddEmfDelay, still compiles and silently binds each field to
   * the other view.
   */
  private DialogTuningBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton buttonAddDifferential, @NonNull ImageButton buttonAddEmfDelay,
      @NonNull ImageButton buttonAddFeedForward, @NonNull ImageButton buttonAddIntegral,
      @NonNull ImageButton buttonAddPowerFactor, @NonNull ImageButton buttonAddProportional,
      @NonNull ImageButton buttonAddStartVoltage, @NonNull ImageButton buttonAddUpdatePeriod,
      @NonNull ImageButton buttonClose, @NonNull Button buttonDefaults, @NonNull Button buttonSave,
      @NonNull ImageButton buttonSubtractDifferential,
      @NonNull ImageButton buttonSubtractEmfDelay,
      @NonNull ImageButton buttonSubtractFeedForward,
      @NonNull ImageButton buttonSubtractIntegral,
      @NonNull ImageButton buttonSubtractPowerFactor,
      @NonNull ImageButton buttonSubtractProportional,
      @NonNull ImageButton buttonSubtractStartVoltage,
      @NonNull ImageButton buttonSubtractUpdatePeriod, @NonNull EditText editDifferential,
      @NonNull EditText editEmfDelay, @NonNull EditText editFeedForward,
      @NonNull EditText editIntegral, @NonNull EditText editPowerFactor,
      @NonNull EditText editProportional, @NonNull EditText editStartVoltage,
      @NonNull EditText editUpdatePeriod, @NonNull TextView textView10,
      @NonNull TextView textView11, @NonNull TextView textView12, @NonNull TextView textView13,
      @NonNull TextView textView14, @NonNull TextView textView6, @NonNull TextView textView7,
      @NonNull TextView textView8, @NonNull TextView textView9) {
    // Each view reference is stored as passed with no null check, relying on bind to have rejected
    // missing views.
    this.rootView = rootView;
    this.buttonAddDifferential = buttonAddDifferential;
    this.buttonAddEmfDelay = buttonAddEmfDelay;
    this.buttonAddFeedForward = buttonAddFeedForward;
    this.buttonAddIntegral = buttonAddIntegral;
    this.buttonAddPowerFactor = buttonAddPowerFactor;
    this.buttonAddProportional = buttonAddProportional;
    this.buttonAddStartVoltage = buttonAddStartVoltage;
    this.buttonAddUpdatePeriod = buttonAddUpdatePeriod;
    this.buttonClose = buttonClose;
    this.buttonDefaults = buttonDefaults;
    this.buttonSave = buttonSave;
    this.buttonSubtractDifferential = buttonSubtractDifferential;
    this.buttonSubtractEmfDelay = buttonSubtractEmfDelay;
    this.buttonSubtractFeedForward = buttonSubtractFeedForward;
    this.buttonSubtractIntegral = buttonSubtractIntegral;
    this.buttonSubtractPowerFactor = buttonSubtractPowerFactor;
    this.buttonSubtractProportional = buttonSubtractProportional;
    this.buttonSubtractStartVoltage = buttonSubtractStartVoltage;
    this.buttonSubtractUpdatePeriod = buttonSubtractUpdatePeriod;
    this.editDifferential = editDifferential;
    this.editEmfDelay = editEmfDelay;
    this.editFeedForward = editFeedForward;
    this.editIntegral = editIntegral;
    this.editPowerFactor = editPowerFactor;
    this.editProportional = editProportional;
    this.editStartVoltage = editStartVoltage;
    this.editUpdatePeriod = editUpdatePeriod;
    this.textView10 = textView10;
    this.textView11 = textView11;
    this.textView12 = textView12;
    this.textView13 = textView13;
    this.textView14 = textView14;
    this.textView6 = textView6;
    this.textView7 = textView7;
    this.textView8 = textView8;
    this.textView9 = textView9;
  }

  /**
   * Returns the same root on every call; the return type is narrowed from View to LinearLayout, so
   * callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate with a null parent and no attaching, so the root sits in no container until
   * the caller adds it.
   */
  @NonNull
  public static DialogTuningBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTuningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent lets the root get layout params from that container, while false
    // keeps inflate returning the layout root rather than parent, which bind needs.
    View root = inflater.inflate(R.layout.dialog_tuning, parent, false);
    // addView is called directly on parent, so attachToParent true with a null parent throws
    // NullPointerException before any binding is made.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * bind also works on a tree inflated elsewhere, as long as rootView is that tree's top. Each
   * lookup searches rootView and its descendants. A view of the wrong class under an expected id
   * fails with ClassCastException at the assignment, not with the missing-view exception.
   */
  @NonNull
  public static DialogTuningBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups follow field order, so if both button_add_differential and button_save are
      // missing, only button_add_differential is reported.
      id = R.id.button_add_differential;
      ImageButton buttonAddDifferential = rootView.findViewById(id);
      if (buttonAddDifferential == null) {
        break missingId;
      }

      id = R.id.button_add_emf_delay;
      ImageButton buttonAddEmfDelay = rootView.findViewById(id);
      if (buttonAddEmfDelay == null) {
        break missingId;
      }

      id = R.id.button_add_feed_forward;
      ImageButton buttonAddFeedForward = rootView.findViewById(id);
      if (buttonAddFeedForward == null) {
        break missingId;
      }

      id = R.id.button_add_integral;
      ImageButton buttonAddIntegral = rootView.findViewById(id);
      if (buttonAddIntegral == null) {
        break missingId;
      }

      id = R.id.button_add_power_factor;
      ImageButton buttonAddPowerFactor = rootView.findViewById(id);
      if (buttonAddPowerFactor == null) {
        break missingId;
      }

      id = R.id.button_add_proportional;
      ImageButton buttonAddProportional = rootView.findViewById(id);
      if (buttonAddProportional == null) {
        break missingId;
      }

      id = R.id.button_add_start_voltage;
      ImageButton buttonAddStartVoltage = rootView.findViewById(id);
      if (buttonAddStartVoltage == null) {
        break missingId;
      }

      id = R.id.button_add_update_period;
      ImageButton buttonAddUpdatePeriod = rootView.findViewById(id);
      if (buttonAddUpdatePeriod == null) {
        break missingId;
      }

      // button_close is an ImageButton, while button_defaults and button_save just after it are
      // Buttons. Changing a widget's type in the layout requires changing the matching declared
      // type here.
      id = R.id.button_close;
      ImageButton buttonClose = rootView.findViewById(id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.button_defaults;
      Button buttonDefaults = rootView.findViewById(id);
      if (buttonDefaults == null) {
        break missingId;
      }

      id = R.id.button_save;
      Button buttonSave = rootView.findViewById(id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.button_subtract_differential;
      ImageButton buttonSubtractDifferential = rootView.findViewById(id);
      if (buttonSubtractDifferential == null) {
        break missingId;
      }

      id = R.id.button_subtract_emf_delay;
      ImageButton buttonSubtractEmfDelay = rootView.findViewById(id);
      if (buttonSubtractEmfDelay == null) {
        break missingId;
      }

      id = R.id.button_subtract_feed_forward;
      ImageButton buttonSubtractFeedForward = rootView.findViewById(id);
      if (buttonSubtractFeedForward == null) {
        break missingId;
      }

      id = R.id.button_subtract_integral;
      ImageButton buttonSubtractIntegral = rootView.findViewById(id);
      if (buttonSubtractIntegral == null) {
        break missingId;
      }

      id = R.id.button_subtract_power_factor;
      ImageButton buttonSubtractPowerFactor = rootView.findViewById(id);
      if (buttonSubtractPowerFactor == null) {
        break missingId;
      }

      id = R.id.button_subtract_proportional;
      ImageButton buttonSubtractProportional = rootView.findViewById(id);
      if (buttonSubtractProportional == null) {
        break missingId;
      }

      id = R.id.button_subtract_start_voltage;
      ImageButton buttonSubtractStartVoltage = rootView.findViewById(id);
      if (buttonSubtractStartVoltage == null) {
        break missingId;
      }

      id = R.id.button_subtract_update_period;
      ImageButton buttonSubtractUpdatePeriod = rootView.findViewById(id);
      if (buttonSubtractUpdatePeriod == null) {
        break missingId;
      }

      // The binding keeps no link between an edit field and its add and subtract buttons; any
      // pairing by stem is left to the caller.
      id = R.id.edit_differential;
      EditText editDifferential = rootView.findViewById(id);
      if (editDifferential == null) {
        break missingId;
      }

      id = R.id.edit_emf_delay;
      EditText editEmfDelay = rootView.findViewById(id);
      if (editEmfDelay == null) {
        break missingId;
      }

      id = R.id.edit_feed_forward;
      EditText editFeedForward = rootView.findViewById(id);
      if (editFeedForward == null) {
        break missingId;
      }

      id = R.id.edit_integral;
      EditText editIntegral = rootView.findViewById(id);
      if (editIntegral == null) {
        break missingId;
      }

      id = R.id.edit_power_factor;
      EditText editPowerFactor = rootView.findViewById(id);
      if (editPowerFactor == null) {
        break missingId;
      }

      id = R.id.edit_proportional;
      EditText editProportional = rootView.findViewById(id);
      if (editProportional == null) {
        break missingId;
      }

      // The id is spelled edit_startVoltage, unlike the other edit ids, which use underscores
      // between all words. Renaming it in the layout means changing this lookup too, or bind
      // throws here.
      id = R.id.edit_startVoltage;
      EditText editStartVoltage = rootView.findViewById(id);
      if (editStartVoltage == null) {
        break missingId;
      }

      id = R.id.edit_update_period;
      EditText editUpdatePeriod = rootView.findViewById(id);
      if (editUpdatePeriod == null) {
        break missingId;
      }

      // The TextView lookups are required as well, so removing a label from the layout breaks bind
      // even if no code reads that field.
      id = R.id.textView10;
      TextView textView10 = rootView.findViewById(id);
      if (textView10 == null) {
        break missingId;
      }

      id = R.id.textView11;
      TextView textView11 = rootView.findViewById(id);
      if (textView11 == null) {
        break missingId;
      }

      id = R.id.textView12;
      TextView textView12 = rootView.findViewById(id);
      if (textView12 == null) {
        break missingId;
      }

      id = R.id.textView13;
      TextView textView13 = rootView.findViewById(id);
      if (textView13 == null) {
        break missingId;
      }

      id = R.id.textView14;
      TextView textView14 = rootView.findViewById(id);
      if (textView14 == null) {
        break missingId;
      }

      id = R.id.textView6;
      TextView textView6 = rootView.findViewById(id);
      if (textView6 == null) {
        break missingId;
      }

      id = R.id.textView7;
      TextView textView7 = rootView.findViewById(id);
      if (textView7 == null) {
        break missingId;
      }

      id = R.id.textView8;
      TextView textView8 = rootView.findViewById(id);
      if (textView8 == null) {
        break missingId;
      }

      // textView9 is the last lookup because of string order; getting past it means all thirty-six
      // views were found.
      id = R.id.textView9;
      TextView textView9 = rootView.findViewById(id);
      if (textView9 == null) {
        break missingId;
      }

      // Every local is non-null here because each null result left the block early. The
      // LinearLayout cast throws ClassCastException if rootView is some other kind of view.
      return new DialogTuningBinding((LinearLayout) rootView, buttonAddDifferential,
          buttonAddEmfDelay, buttonAddFeedForward, buttonAddIntegral, buttonAddPowerFactor,
          buttonAddProportional, buttonAddStartVoltage, buttonAddUpdatePeriod, buttonClose,
          buttonDefaults, buttonSave, buttonSubtractDifferential, buttonSubtractEmfDelay,
          buttonSubtractFeedForward, buttonSubtractIntegral, buttonSubtractPowerFactor,
          buttonSubtractProportional, buttonSubtractStartVoltage, buttonSubtractUpdatePeriod,
          editDifferential, editEmfDelay, editFeedForward, editIntegral, editPowerFactor,
          editProportional, editStartVoltage, editUpdatePeriod, textView10, textView11, textView12,
          textView13, textView14, textView6, textView7, textView8, textView9);
    }
    // getResourceName returns the package-qualified name, for example
    // com.pelbenex.traincontroller:id/button_save, so the message names the layout id rather
    // than its number.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception escapes bind and both inflate overloads, so a layout missing any of these ids
    // fails on every inflate or bind call.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
