/*
 * Binds the views of the registration-code fragment layout to typed fields so callers reach them
 * without repeated lookups. The inflate methods build the layout and hand its root to bind;
 * callers can also call bind on a root that is already inflated. bind resolves each required child
 * by id in a fixed order and throws a NullPointerException naming the first id it cannot find. The
 * root must be a ConstraintLayout, and it is returned both by getRoot and as registrationWidget.
 */
package com.selrivia.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lb.auto_fit_textview.AutoResizeTextView;
import com.selrivia.android_tv.R;

public final class FragmentRegistrationCodeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AutoResizeTextView autoResizeTextView;

  @NonNull
  public final AutoResizeTextView pairingCode;

  @NonNull
  public final ImageView qrcode;

  @NonNull
  public final ConstraintLayout registrationWidget;

  @NonNull
  public final Guideline section1;

  @NonNull
  public final Guideline section2;

  @NonNull
  public final Guideline section3;

  @NonNull
  public final View view;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so no field is null once an
   * instance exists.
   */
  private FragmentRegistrationCodeBinding(@NonNull ConstraintLayout rootView,
      @NonNull AutoResizeTextView autoResizeTextView, @NonNull AutoResizeTextView pairingCode,
      @NonNull ImageView qrcode, @NonNull ConstraintLayout registrationWidget,
      @NonNull Guideline section1, @NonNull Guideline section2, @NonNull Guideline section3,
      @NonNull View view) {
    this.rootView = rootView;
    this.autoResizeTextView = autoResizeTextView;
    this.pairingCode = pairingCode;
    this.qrcode = qrcode;
    this.registrationWidget = registrationWidget;
    this.section1 = section1;
    this.section2 = section2;
    this.section3 = section3;
    this.view = view;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegistrationCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. The parent is passed only so the inflater can build layout
    // params for the root, and when attachment is requested it happens afterwards through addView.
    View root = inflater.inflate(R.layout.fragment_registration_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationCodeBinding bind(@NonNull View rootView) {
    // Each lookup records its id; a missing view breaks out so the id can be reported.
    int id;
    missingId: {
      id = R.id.autoResizeTextView;
      AutoResizeTextView autoResizeTextView = ViewBindings.findChildViewById(rootView, id);
      if (autoResizeTextView == null) {
        break missingId;
      }

      id = R.id.pairing_code;
      AutoResizeTextView pairingCode = ViewBindings.findChildViewById(rootView, id);
      if (pairingCode == null) {
        break missingId;
      }

      id = R.id.qrcode;
      ImageView qrcode = ViewBindings.findChildViewById(rootView, id);
      if (qrcode == null) {
        break missingId;
      }

      // The root is not looked up: registrationWidget is the root view itself, cast, so it and
      // rootView are the same object. A root of any other type throws ClassCastException.
      ConstraintLayout registrationWidget = (ConstraintLayout) rootView;

      id = R.id.section_1;
      Guideline section1 = ViewBindings.findChildViewById(rootView, id);
      if (section1 == null) {
        break missingId;
      }

      id = R.id.section_2;
      Guideline section2 = ViewBindings.findChildViewById(rootView, id);
      if (section2 == null) {
        break missingId;
      }

      id = R.id.section_3;
      Guideline section3 = ViewBindings.findChildViewById(rootView, id);
      if (section3 == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      return new FragmentRegistrationCodeBinding((ConstraintLayout) rootView, autoResizeTextView,
          pairingCode, qrcode, registrationWidget, section1, section2, section3, view);
    }
    // id still holds the id of the lookup that failed. For example, if qrcode is absent, the block
    // exits at R.id.qrcode, the section and view lookups never run, and the message carries that
    // id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
