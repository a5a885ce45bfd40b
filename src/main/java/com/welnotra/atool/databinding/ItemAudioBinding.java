/*
 * Holds typed references to the views of the item_audio layout, whose root is a MaterialCardView
 * that also serves as itemLayout. Both inflate overloads lead to bind, which looks up six child
 * views by ID in a fixed order and either builds the binding or throws an exception naming the
 * first missing ID. Every field is final and set once by the private constructor.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.welnotra.atool.R;

public final class ItemAudioBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final CheckBox cbSelect;

  /**
   * The same object as rootView, so getRoot and itemLayout return one view.
   */
  @NonNull
  public final MaterialCardView itemLayout;

  @NonNull
  public final AppCompatImageView ivIcon;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFormat;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvSize;

  private ItemAudioBinding(@NonNull MaterialCardView rootView, @NonNull CheckBox cbSelect,
      @NonNull MaterialCardView itemLayout, @NonNull AppCompatImageView ivIcon,
      @NonNull TextView tvDate, @NonNull TextView tvDuration, @NonNull TextView tvFormat,
      @NonNull TextView tvName, @NonNull TextView tvSize) {
    this.rootView = rootView;
    this.cbSelect = cbSelect;
    this.itemLayout = itemLayout;
    this.ivIcon = ivIcon;
    this.tvDate = tvDate;
    this.tvDuration = tvDuration;
    this.tvFormat = tvFormat;
    this.tvName = tvName;
    this.tvSize = tvSize;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the view unattached, with no parent used to build its layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the card itself, then adds it by hand
    // when asked; parent must be non-null in that case.
    View root = inflater.inflate(R.layout.item_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAudioBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from any failed lookup jumps straight to the throw below.
    missingId: {
      id = R.id.cbSelect;
      CheckBox cbSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbSelect == null) {
        break missingId;
      }

      // Not looked up: the root itself is used, so the cast throws ClassCastException if the
      // layout's top element is not a MaterialCardView, and does so before the later lookups run.
      MaterialCardView itemLayout = (MaterialCardView) rootView;

      id = R.id.ivIcon;
      AppCompatImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvFormat;
      TextView tvFormat = ViewBindings.findChildViewById(rootView, id);
      if (tvFormat == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvSize;
      TextView tvSize = ViewBindings.findChildViewById(rootView, id);
      if (tvSize == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as itemLayout.
      return new ItemAudioBinding((MaterialCardView) rootView, cbSelect, itemLayout, ivIcon, tvDate,
          tvDuration, tvFormat, tvName, tvSize);
    }
    // Only reached through a break, so id is the first required view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
