/*
 * Binds the item_video_cover layout: a Button, an ImageView and two TextViews under a LinearLayout
 * root. inflate and bind share one path; bind checks each child by id in field order and only then
 * constructs, so the final fields are set once. Click listeners and image content are left to the
 * caller, since this class sets none.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class ItemVideoCoverBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The binding attaches no listener to the button; whatever it triggers is wired by the code that
   * holds this binding.
   */
  @NonNull
  public final Button btnPickCover;

  @NonNull
  public final ImageView ivCoverThumb;

  @NonNull
  public final TextView tvCoverStatus;

  @NonNull
  public final TextView tvVideoName;

  private ItemVideoCoverBinding(@NonNull LinearLayout rootView, @NonNull Button btnPickCover,
      @NonNull ImageView ivCoverThumb, @NonNull TextView tvCoverStatus,
      @NonNull TextView tvVideoName) {
    this.rootView = rootView;
    this.btnPickCover = btnPickCover;
    this.ivCoverThumb = ivCoverThumb;
    this.tvCoverStatus = tvCoverStatus;
    this.tvVideoName = tvVideoName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoCoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoCoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated detached. When attachToParent is true the view is added
    // afterwards, so the returned binding's root is the same object now inside parent.
    View root = inflater.inflate(R.layout.item_video_cover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoCoverBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.btnPickCover;
      Button btnPickCover = ViewBindings.findChildViewById(rootView, id);
      if (btnPickCover == null) {
        break missingId;
      }

      id = R.id.ivCoverThumb;
      ImageView ivCoverThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivCoverThumb == null) {
        break missingId;
      }

      id = R.id.tvCoverStatus;
      TextView tvCoverStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCoverStatus == null) {
        break missingId;
      }

      id = R.id.tvVideoName;
      TextView tvVideoName = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoName == null) {
        break missingId;
      }

      return new ItemVideoCoverBinding((LinearLayout) rootView, btnPickCover, ivCoverThumb,
          tvCoverStatus, tvVideoName);
    }
    // Control reaches here only through a break, because the block's last statement returns; the
    // message therefore always names a lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
