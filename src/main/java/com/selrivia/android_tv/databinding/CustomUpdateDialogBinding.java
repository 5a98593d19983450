/*
 * Binds five child views of the custom_update_dialog layout and its ConstraintLayout root to typed
 * fields. Inflation goes through bind, which stops at the first id it cannot find and throws a
 * NullPointerException naming that id, so a returned binding holds a non-null reference in every
 * field.
 */
package com.selrivia.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrivia.android_tv.R;

public final class CustomUpdateDialogBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final Button buttonNo;

  public final Button buttonYes;

  public final TextView dialogText;

  public final ImageView logoView;

  public final ProgressBar progress;

  private CustomUpdateDialogBinding(ConstraintLayout rootView, Button buttonNo,
      Button buttonYes, TextView dialogText, ImageView logoView,
      ProgressBar progress) {
    this.rootView = rootView;
    this.buttonNo = buttonNo;
    this.buttonYes = buttonYes;
    this.dialogText = dialogText;
    this.logoView = logoView;
    this.progress = progress;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static CustomUpdateDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static CustomUpdateDialogBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Here parent only supplies layout params; the manual addView below needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.custom_update_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookup order is button_no, button_yes, dialog_text, logoView, progress; if both dialog_text
   * and progress are missing, only dialog_text is named, because the block is left at the first
   * null.
   */
  public static CustomUpdateDialogBinding bind(View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.button_no;
      Button buttonNo = ViewBindings.findChildViewById(rootView, id);
      if (buttonNo == null) {
        break missingId;
      }

      id = R.id.button_yes;
      Button buttonYes = ViewBindings.findChildViewById(rootView, id);
      if (buttonYes == null) {
        break missingId;
      }

      id = R.id.dialog_text;
      TextView dialogText = ViewBindings.findChildViewById(rootView, id);
      if (dialogText == null) {
        break missingId;
      }

      id = R.id.logoView;
      ImageView logoView = ViewBindings.findChildViewById(rootView, id);
      if (logoView == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The cast is the only check on the root type; a root that is not a ConstraintLayout throws
      // ClassCastException here even after all five lookups succeed.
      return new CustomUpdateDialogBinding((ConstraintLayout) rootView, buttonNo, buttonYes,
          dialogText, logoView, progress);
    }
    // Every break is preceded by an assignment to id, so id names the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
