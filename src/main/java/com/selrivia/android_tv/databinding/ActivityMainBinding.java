/*
 * Binds the views of the activity_main layout to typed fields so callers need no per-view lookups.
 * Both inflate overloads create the layout and hand its root to bind. bind looks up ten child ids
 * in a fixed order and builds the binding only when every one is found. The first absent id stops
 * it with a NullPointerException that names that id. The binding keeps no state beyond these final
 * view references.
 */
package com.selrivia.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.selrivia.android_tv.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; bind casts the given view to
   * ConstraintLayout, so a root of any other type fails with ClassCastException.
   */
  private final ConstraintLayout rootView;

  public final ProgressBar connecting;

  public final FrameLayout contentContainer;

  public final Guideline contentMiddle;

  public final Guideline logoBottom;

  public final ImageView logoImage;

  public final Guideline logoTop;

  /**
   * Refers to the same object as rootView, because bind fills it by casting the root itself rather
   * than by looking it up by id.
   */
  public final ConstraintLayout mainActivityParent;

  public final Button skipVideo;

  public final LottieAnimationView startupSplash;

  public final TextView startupStatus;

  public final Guideline statusBottom;

  private ActivityMainBinding(ConstraintLayout rootView, ProgressBar connecting,
      FrameLayout contentContainer, Guideline contentMiddle,
      Guideline logoBottom, ImageView logoImage, Guideline logoTop,
      ConstraintLayout mainActivityParent, Button skipVideo,
      LottieAnimationView startupSplash, TextView startupStatus,
      Guideline statusBottom) {
    this.rootView = rootView;
    this.connecting = connecting;
    this.contentContainer = contentContainer;
    this.contentMiddle = contentMiddle;
    this.logoBottom = logoBottom;
    this.logoImage = logoImage;
    this.logoTop = logoTop;
    this.mainActivityParent = mainActivityParent;
    this.skipVideo = skipVideo;
    this.startupSplash = startupSplash;
    this.startupStatus = startupStatus;
    this.statusBottom = statusBottom;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater take layout params from parent
    // without adding the view; attaching happens on the next lines only when asked, so parent must
    // not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup is checked right away, and breaking out of the labeled block skips the constructor
   * and falls through to the exception code. The order of the lookups therefore decides which id
   * is reported when several are missing.
   */
  public static ActivityMainBinding bind(View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.connecting;
      ProgressBar connecting = ViewBindings.findChildViewById(rootView, id);
      if (connecting == null) {
        break missingId;
      }

      id = R.id.content_container;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.content_middle;
      Guideline contentMiddle = ViewBindings.findChildViewById(rootView, id);
      if (contentMiddle == null) {
        break missingId;
      }

      id = R.id.logo_bottom;
      Guideline logoBottom = ViewBindings.findChildViewById(rootView, id);
      if (logoBottom == null) {
        break missingId;
      }

      id = R.id.logo_image;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.logo_top;
      Guideline logoTop = ViewBindings.findChildViewById(rootView, id);
      if (logoTop == null) {
        break missingId;
      }

      // No lookup here because this field is the root itself; the cast throws ClassCastException
      // if rootView is not a ConstraintLayout.
      ConstraintLayout mainActivityParent = (ConstraintLayout) rootView;

      id = R.id.skip_video;
      Button skipVideo = ViewBindings.findChildViewById(rootView, id);
      if (skipVideo == null) {
        break missingId;
      }

      id = R.id.startup_splash;
      LottieAnimationView startupSplash = ViewBindings.findChildViewById(rootView, id);
      if (startupSplash == null) {
        break missingId;
      }

      id = R.id.startup_status;
      TextView startupStatus = ViewBindings.findChildViewById(rootView, id);
      if (startupStatus == null) {
        break missingId;
      }

      id = R.id.status_bottom;
      Guideline statusBottom = ViewBindings.findChildViewById(rootView, id);
      if (statusBottom == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, connecting, contentContainer,
          contentMiddle, logoBottom, logoImage, logoTop, mainActivityParent, skipVideo,
          startupSplash, startupStatus, statusBottom);
    }
    // Reached only through a break; getResourceName turns the numeric id into its resource name,
    // so the message shows the id's name rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
