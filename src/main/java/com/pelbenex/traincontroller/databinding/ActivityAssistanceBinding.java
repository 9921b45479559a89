/*
 * Binds the activity_assistance layout to typed fields. inflate builds the view tree from the
 * layout resource and hands its root to bind. bind finds a send button, a comment text box and
 * four text views by id and stores them with the root. Both entry points end in bind, so a tree
 * lacking any of the six ids fails the same way. The fields are final and set once in the private
 * constructor.
 */
package com.pelbenex.traincontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelbenex.traincontroller.R;

public final class ActivityAssistanceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buttonSend;

  @NonNull
  public final EditText editComment;

  @NonNull
  public final TextView textFive;

  @NonNull
  public final TextView textOne;

  @NonNull
  public final TextView textThree;

  @NonNull
  public final TextView textTwo;

  private ActivityAssistanceBinding(@NonNull RelativeLayout rootView, @NonNull Button buttonSend,
      @NonNull EditText editComment, @NonNull TextView textFive, @NonNull TextView textOne,
      @NonNull TextView textThree, @NonNull TextView textTwo) {
    this.rootView = rootView;
    this.buttonSend = buttonSend;
    this.editComment = editComment;
    this.textFive = textFive;
    this.textOne = textOne;
    this.textThree = textThree;
    this.textTwo = textTwo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAssistanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAssistanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attaching is done by hand afterwards; with
    // attachToParent true and a null parent, parent.addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_assistance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAssistanceBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so after a break it still holds the id that failed; the
    // message names only the first missing view in this order.
    missingId: {
      id = R.id.button_send;
      Button buttonSend = rootView.findViewById(id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.edit_comment;
      EditText editComment = rootView.findViewById(id);
      if (editComment == null) {
        break missingId;
      }

      id = R.id.text_five;
      TextView textFive = rootView.findViewById(id);
      if (textFive == null) {
        break missingId;
      }

      id = R.id.text_one;
      TextView textOne = rootView.findViewById(id);
      if (textOne == null) {
        break missingId;
      }

      id = R.id.text_three;
      TextView textThree = rootView.findViewById(id);
      if (textThree == null) {
        break missingId;
      }

      id = R.id.text_two;
      TextView textTwo = rootView.findViewById(id);
      if (textTwo == null) {
        break missingId;
      }

      // The cast to RelativeLayout comes after all lookups, so a root of another type passes every
      // check and then fails here with a ClassCastException.
      return new ActivityAssistanceBinding((RelativeLayout) rootView, buttonSend, editComment,
          textFive, textOne, textThree, textTwo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
