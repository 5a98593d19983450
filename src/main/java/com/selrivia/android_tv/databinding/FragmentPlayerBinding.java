/*
 * Binds the fragment_player layout to typed fields: a ConstraintLayout root and twelve child
 * views, among them an ExoPlayer PlayerView and a WebView. bind looks each id up in turn and
 * throws a NullPointerException naming the first one that is absent, so a returned binding has
 * every field set. The two inflate overloads differ only in whether the new root is attached to a
 * parent.
 */
package com.selrivia.android_tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;
import com.selrivia.android_tv.R;

public final class FragmentPlayerBinding implements ViewBinding {
  /**
   * Reachable only through getRoot; no public field refers to the root.
   */
  private final ConstraintLayout rootView;

  public final LinearLayout content;

  public final ImageView disconnectedIcon;

  public final Guideline halfHeight;

  public final Guideline halfWidth;

  public final ImageView imageView;

  public final ImageView ipChanelBroke;

  public final ImageView ipStopPlaylist;

  public final ProgressBar progress;

  public final TextView progressText;

  public final FrameLayout registrationWidget;

  /**
   * Typed as the ExoPlayer library's PlayerView, so the view with id video_view must be that class
   * or a subclass, or bind fails with ClassCastException at its lookup.
   */
  public final PlayerView videoView;

  public final WebView webView;

  private FragmentPlayerBinding(ConstraintLayout rootView, LinearLayout content,
      ImageView disconnectedIcon, Guideline halfHeight,
      Guideline halfWidth, ImageView imageView, ImageView ipChanelBroke,
      ImageView ipStopPlaylist, ProgressBar progress,
      TextView progressText, FrameLayout registrationWidget,
      PlayerView videoView, WebView webView) {
    this.rootView = rootView;
    this.content = content;
    this.disconnectedIcon = disconnectedIcon;
    this.halfHeight = halfHeight;
    this.halfWidth = halfWidth;
    this.imageView = imageView;
    this.ipChanelBroke = ipChanelBroke;
    this.ipStopPlaylist = ipStopPlaylist;
    this.progress = progress;
    this.progressText = progressText;
    this.registrationWidget = registrationWidget;
    this.videoView = videoView;
    this.webView = webView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FragmentPlayerBinding inflate(LayoutInflater inflater) {
    // No parent and no attachment, so the root gets no container layout params.
    return inflate(inflater, null, false);
  }

  public static FragmentPlayerBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout params without the inflater attaching the view; the manual addView
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookup order matters for error reporting. If both progress and web_view are missing, the
   * exception names progress, because the block is left at the first null while id still holds
   * that lookup.
   */
  public static FragmentPlayerBinding bind(View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.disconnectedIcon;
      ImageView disconnectedIcon = ViewBindings.findChildViewById(rootView, id);
      if (disconnectedIcon == null) {
        break missingId;
      }

      id = R.id.half_height;
      Guideline halfHeight = ViewBindings.findChildViewById(rootView, id);
      if (halfHeight == null) {
        break missingId;
      }

      id = R.id.half_width;
      Guideline halfWidth = ViewBindings.findChildViewById(rootView, id);
      if (halfWidth == null) {
        break missingId;
      }

      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.ip_chanel_broke;
      ImageView ipChanelBroke = ViewBindings.findChildViewById(rootView, id);
      if (ipChanelBroke == null) {
        break missingId;
      }

      id = R.id.ip_stop_playlist;
      ImageView ipStopPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (ipStopPlaylist == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_text;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.registration_widget;
      FrameLayout registrationWidget = ViewBindings.findChildViewById(rootView, id);
      if (registrationWidget == null) {
        break missingId;
      }

      id = R.id.video_view;
      PlayerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root type is checked only here, after all twelve lookups; a root of another type
      // throws ClassCastException rather than the missing-view exception.
      return new FragmentPlayerBinding((ConstraintLayout) rootView, content, disconnectedIcon,
          halfHeight, halfWidth, imageView, ipChanelBroke, ipStopPlaylist, progress, progressText,
          registrationWidget, videoView, webView);
    }
    // The break target: id holds the failed lookup, and getResourceName turns it into a readable
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
