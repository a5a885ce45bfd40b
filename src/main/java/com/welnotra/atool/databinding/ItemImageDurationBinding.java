/*
 * Inflates item_image_duration, whose root must be a LinearLayout, and binds five children into
 * final fields: an ImageButton, two ImageViews, a SeekBar and a TextView. bind finds them by id in
 * constructor order and returns a holder only when every lookup succeeds. Otherwise it throws a
 * NullPointerException with the resource name of the first missing id. Each inflate yields a new
 * view tree and holder, and no state is kept between calls.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class ItemImageDurationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final ImageView ivDragHandle;

  @NonNull
  public final ImageView ivThumbnail;

  @NonNull
  public final SeekBar seekDuration;

  @NonNull
  public final TextView tvDurationValue;

  /**
   * ivDragHandle and ivThumbnail are both ImageViews and sit next to each other, so a swapped
   * argument would compile and mix them up; keep this order in step with the call in bind.
   */
  private ItemImageDurationBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnDelete,
      @NonNull ImageView ivDragHandle, @NonNull ImageView ivThumbnail,
      @NonNull SeekBar seekDuration, @NonNull TextView tvDurationValue) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.ivDragHandle = ivDragHandle;
    this.ivThumbnail = ivThumbnail;
    this.seekDuration = seekDuration;
    this.tvDurationValue = tvDurationValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemImageDurationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemImageDurationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent yields layout params suited to it, while false leaves attachment to
    // addView, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_image_duration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemImageDurationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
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

      // The SeekBar and the value TextView are looked up only after the ImageButton and both
      // ImageViews. A layout missing btnDelete reports btnDelete even if seekDuration is missing
      // too.
      id = R.id.seekDuration;
      SeekBar seekDuration = ViewBindings.findChildViewById(rootView, id);
      if (seekDuration == null) {
        break missingId;
      }

      id = R.id.tvDurationValue;
      TextView tvDurationValue = ViewBindings.findChildViewById(rootView, id);
      if (tvDurationValue == null) {
        break missingId;
      }

      return new ItemImageDurationBinding((LinearLayout) rootView, btnDelete, ivDragHandle,
          ivThumbnail, seekDuration, tvDurationValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
