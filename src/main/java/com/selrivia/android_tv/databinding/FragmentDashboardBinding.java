/*
 * Binds the fragment_dashboard layout, whose root is a LinearLayout, to typed fields. Fifteen
 * child views are found by id, and the root itself is exposed twice, as rootView and as dashboard.
 * Both inflate overloads funnel into bind, which checks each lookup in turn. On the first missing
 * id it throws a NullPointerException naming that id, so it never returns a partly filled binding.
 */
package com.selrivia.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lb.auto_fit_textview.AutoResizeTextView;
import com.selrivia.android_tv.R;

public final class FragmentDashboardBinding implements ViewBinding {
  /**
   * Root view returned by getRoot; the same object is also published as dashboard.
   */
  private final LinearLayout rootView;

  public final Guideline contentStart;

  /**
   * Not looked up by id: bind assigns the root itself here, so this field's type must match the
   * root's layout type.
   */
  public final LinearLayout dashboard;

  public final Guideline halfHeight;

  public final Guideline logoBottom;

  public final ImageView logoImage;

  public final Guideline logoTextEnd;

  public final Guideline logoTextStart;

  public final Guideline logoTop;

  public final Guideline mediaBadgeMiddle;

  public final Guideline mediaTitleMiddle;

  public final FrameLayout registrationWidget;

  public final TextView selectedMediaBadge;

  /**
   * Declared as the AutoResizeTextView library type, so the view with id
   * selected_media_description must be that class or a subclass. Otherwise the implicit cast of
   * the generic lookup result throws ClassCastException in bind.
   */
  public final AutoResizeTextView selectedMediaDescription;

  public final TextView selectedMediaTitle;

  public final Button senLogButton;

  public final ImageView venueItemPreview;

  private FragmentDashboardBinding(LinearLayout rootView,
      Guideline contentStart, LinearLayout dashboard,
      Guideline halfHeight, Guideline logoBottom, ImageView logoImage,
      Guideline logoTextEnd, Guideline logoTextStart, Guideline logoTop,
      Guideline mediaBadgeMiddle, Guideline mediaTitleMiddle,
      FrameLayout registrationWidget, TextView selectedMediaBadge,
      AutoResizeTextView selectedMediaDescription, TextView selectedMediaTitle,
      Button senLogButton, ImageView venueItemPreview) {
    this.rootView = rootView;
    this.contentStart = contentStart;
    this.dashboard = dashboard;
    this.halfHeight = halfHeight;
    this.logoBottom = logoBottom;
    this.logoImage = logoImage;
    this.logoTextEnd = logoTextEnd;
    this.logoTextStart = logoTextStart;
    this.logoTop = logoTop;
    this.mediaBadgeMiddle = mediaBadgeMiddle;
    this.mediaTitleMiddle = mediaTitleMiddle;
    this.registrationWidget = registrationWidget;
    this.selectedMediaBadge = selectedMediaBadge;
    this.selectedMediaDescription = selectedMediaDescription;
    this.selectedMediaTitle = selectedMediaTitle;
    this.senLogButton = senLogButton;
    this.venueItemPreview = venueItemPreview;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static FragmentDashboardBinding inflate(LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the root has no layout params from a container
    // until it is added somewhere.
    return inflate(inflater, null, false);
  }

  public static FragmentDashboardBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // false is passed to the inflater whatever attachToParent is, so attaching happens only
    // through the addView below; parent may be null only when attachToParent is false.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fifteen lookups run in declaration order, each followed by a null check that leaves the
   * labeled block. For example, a root without a half_height child fails there and reports
   * half_height, even if later ids are also absent.
   */
  public static FragmentDashboardBinding bind(View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.content_start;
      Guideline contentStart = ViewBindings.findChildViewById(rootView, id);
      if (contentStart == null) {
        break missingId;
      }

      // This cast runs after the content_start lookup, so a missing content_start is reported
      // before a wrong root type could surface as ClassCastException.
      LinearLayout dashboard = (LinearLayout) rootView;

      id = R.id.half_height;
      Guideline halfHeight = ViewBindings.findChildViewById(rootView, id);
      if (halfHeight == null) {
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

      id = R.id.logo_text_end;
      Guideline logoTextEnd = ViewBindings.findChildViewById(rootView, id);
      if (logoTextEnd == null) {
        break missingId;
      }

      id = R.id.logo_text_start;
      Guideline logoTextStart = ViewBindings.findChildViewById(rootView, id);
      if (logoTextStart == null) {
        break missingId;
      }

      id = R.id.logo_top;
      Guideline logoTop = ViewBindings.findChildViewById(rootView, id);
      if (logoTop == null) {
        break missingId;
      }

      id = R.id.media_badge_middle;
      Guideline mediaBadgeMiddle = ViewBindings.findChildViewById(rootView, id);
      if (mediaBadgeMiddle == null) {
        break missingId;
      }

      id = R.id.media_title_middle;
      Guideline mediaTitleMiddle = ViewBindings.findChildViewById(rootView, id);
      if (mediaTitleMiddle == null) {
        break missingId;
      }

      id = R.id.registration_widget;
      FrameLayout registrationWidget = ViewBindings.findChildViewById(rootView, id);
      if (registrationWidget == null) {
        break missingId;
      }

      id = R.id.selected_media_badge;
      TextView selectedMediaBadge = ViewBindings.findChildViewById(rootView, id);
      if (selectedMediaBadge == null) {
        break missingId;
      }

      id = R.id.selected_media_description;
      AutoResizeTextView selectedMediaDescription = ViewBindings.findChildViewById(rootView, id);
      if (selectedMediaDescription == null) {
        break missingId;
      }

      id = R.id.selected_media_title;
      TextView selectedMediaTitle = ViewBindings.findChildViewById(rootView, id);
      if (selectedMediaTitle == null) {
        break missingId;
      }

      id = R.id.sen_log_button;
      Button senLogButton = ViewBindings.findChildViewById(rootView, id);
      if (senLogButton == null) {
        break missingId;
      }

      id = R.id.venue_item_preview;
      ImageView venueItemPreview = ViewBindings.findChildViewById(rootView, id);
      if (venueItemPreview == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned non-null; the root is cast again for the
      // rootView slot, giving the same reference as dashboard.
      return new FragmentDashboardBinding((LinearLayout) rootView, contentStart, dashboard,
          halfHeight, logoBottom, logoImage, logoTextEnd, logoTextStart, logoTop, mediaBadgeMiddle,
          mediaTitleMiddle, registrationWidget, selectedMediaBadge, selectedMediaDescription,
          selectedMediaTitle, senLogButton, venueItemPreview);
    }
    // Converts the failing numeric id to its resource name, so the message reads as an id name
    // rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
