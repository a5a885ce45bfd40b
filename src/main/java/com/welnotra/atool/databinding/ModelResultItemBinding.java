/*
 * Binds the model_result_item layout, whose root is a MaterialCardView rather than a LinearLayout,
 * holding three MaterialButtons, an ImageView and three TextViews. inflate inflates and forwards
 * to bind. bind resolves the seven children in field order and throws a NullPointerException
 * naming the first missing one; otherwise it casts the root to MaterialCardView and calls the
 * private constructor. getRoot returns the card type, so callers can use card-specific methods on
 * the root without casting.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.welnotra.atool.R;

public final class ModelResultItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnAction;

  @NonNull
  public final MaterialButton btnPlay;

  @NonNull
  public final MaterialButton btnStop;

  @NonNull
  public final ImageView ivImage;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUrl;

  private ModelResultItemBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnAction, @NonNull MaterialButton btnPlay,
      @NonNull MaterialButton btnStop, @NonNull ImageView ivImage, @NonNull TextView tvContent,
      @NonNull TextView tvTitle, @NonNull TextView tvUrl) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.btnPlay = btnPlay;
    this.btnStop = btnStop;
    this.ivImage = ivImage;
    this.tvContent = tvContent;
    this.tvTitle = tvTitle;
    this.tvUrl = tvUrl;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ModelResultItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the card's layout_ attributes in the XML produce no layout
    // params at inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ModelResultItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.model_result_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ModelResultItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception.
    int id;
    // Seven lookups run in the order btn_action, btn_play, btn_stop, iv_image, tv_content,
    // tv_title, tv_url. For example, a layout lacking only iv_image passes the three button checks
    // and fails at the fourth, and the message names iv_image.
    missingId: {
      id = R.id.btn_action;
      MaterialButton btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.btn_play;
      MaterialButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_stop;
      MaterialButton btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.iv_image;
      ImageView ivImage = ViewBindings.findChildViewById(rootView, id);
      if (ivImage == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_url;
      TextView tvUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvUrl == null) {
        break missingId;
      }

      // A root of any type other than MaterialCardView throws ClassCastException here, and only
      // after all seven lookups have succeeded.
      return new ModelResultItemBinding((MaterialCardView) rootView, btnAction, btnPlay, btnStop,
          ivImage, tvContent, tvTitle, tvUrl);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
