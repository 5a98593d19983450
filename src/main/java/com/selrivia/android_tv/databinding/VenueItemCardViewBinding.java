/*
 * Binds the venue card layout's image, selection view and title text to typed fields. inflate
 * builds the layout and passes the root to bind, which looks up each child by id in order. bind
 * throws a NullPointerException naming the first missing id. The root must be a ConstraintLayout,
 * and both getRoot and venueCardLayout return it.
 */
package com.selrivia.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrivia.android_tv.R;

public final class VenueItemCardViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView cardImage;

  @NonNull
  public final View selection;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ConstraintLayout venueCardLayout;

  private VenueItemCardViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView cardImage, @NonNull View selection, @NonNull TextView titleText,
      @NonNull ConstraintLayout venueCardLayout) {
    this.rootView = rootView;
    this.cardImage = cardImage;
    this.selection = selection;
    this.titleText = titleText;
    this.venueCardLayout = venueCardLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VenueItemCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VenueItemCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attachment happens below through addView when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.venue_item_card_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VenueItemCardViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id; a missing view breaks out so the id can be reported.
    int id;
    missingId: {
      id = R.id.card_image;
      ImageView cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.selection;
      View selection = ViewBindings.findChildViewById(rootView, id);
      if (selection == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // venueCardLayout is the root itself rather than a child, so it needs no null check. It is
      // cast here, and the constructor call below casts the same object again.
      ConstraintLayout venueCardLayout = (ConstraintLayout) rootView;

      return new VenueItemCardViewBinding((ConstraintLayout) rootView, cardImage, selection,
          titleText, venueCardLayout);
    }
    // For example, if title_text is missing, id equals R.id.title_text when the break occurs, and
    // its resource name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
