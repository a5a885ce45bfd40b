/*
 * Binds the item_video_merge layout, whose LinearLayout root holds an ImageButton, two ImageViews
 * and two TextViews. inflate produces the view tree and hands it to bind. bind looks up five
 * children by id and stops at the first absent one with a NullPointerException carrying the
 * resource name; if all are present, it casts the root and calls the private constructor. Because
 * the constructor is private and both inflate overloads end in bind, every instance comes from
 * bind, so each field is non-null.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class ItemVideoMergeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnDelete;

  /**
   * Held only as a view; the binding installs no touch or drag handling on it, so any such
   * behaviour comes from the code using this binding.
   */
  @NonNull
  public final ImageView ivDragHandle;

  @NonNull
  public final ImageView ivThumbnail;

  @NonNull
  public final TextView tvVideoInfo;

  @NonNull
  public final TextView tvVideoName;

  private ItemVideoMergeBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnDelete,
      @NonNull ImageView ivDragHandle, @NonNull ImageView ivThumbnail,
      @NonNull TextView tvVideoInfo, @NonNull TextView tvVideoName) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.ivDragHandle = ivDragHandle;
    this.ivThumbnail = ivThumbnail;
    this.tvVideoInfo = tvVideoInfo;
    this.tvVideoName = tvVideoName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoMergeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with a null parent and no attach, so the attach
    // branch cannot run and no parent is touched.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoMergeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_video_merge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoMergeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.btnDelete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.ivDragHandle;
      ImageView ivDragHandle = ViewBindings.findChildViewById(rootView, id);
      if (ivDragHandle == null) {
        break missingId;
      }

      id = R.id.ivThumbnail;
      ImageView ivThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivThumbnail == null) {
        break missingId;
      }

      id = R.id.tvVideoInfo;
      TextView tvVideoInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoInfo == null) {
        break missingId;
      }

      id = R.id.tvVideoName;
      TextView tvVideoName = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoName == null) {
        break missingId;
      }

      // The root cast runs last, after all five lookups, so a root of the wrong type surfaces as
      // ClassCastException only when every child id matched.
      return new ItemVideoMergeBinding((LinearLayout) rootView, btnDelete, ivDragHandle, ivThumbnail,
          tvVideoInfo, tvVideoName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
