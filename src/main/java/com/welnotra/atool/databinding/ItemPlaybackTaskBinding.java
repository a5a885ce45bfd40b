/*
 * Binds the item_playback_task layout: a text view, a Material RangeSlider, a RadioGroup and three
 * RadioButtons, all under a LinearLayout root. inflate builds the view tree and forwards it to
 * bind, which resolves all six children by id before the private constructor stores them, so an
 * instance never carries a null field. The radio buttons and their group are looked up separately,
 * and each lookup searches below the root, so the buttons are found even when they sit inside the
 * group.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.R;

public final class ItemPlaybackTaskBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RangeSlider rangeSlider;

  @NonNull
  public final RadioButton rbKeepNormal;

  @NonNull
  public final RadioButton rbMute;

  @NonNull
  public final RadioButton rbReverseAudio;

  @NonNull
  public final RadioGroup rgAudio;

  @NonNull
  public final TextView tvName;

  private ItemPlaybackTaskBinding(@NonNull LinearLayout rootView,
      @NonNull RangeSlider rangeSlider, @NonNull RadioButton rbKeepNormal,
      @NonNull RadioButton rbMute, @NonNull RadioButton rbReverseAudio,
      @NonNull RadioGroup rgAudio, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.rangeSlider = rangeSlider;
    this.rbKeepNormal = rbKeepNormal;
    this.rbMute = rbMute;
    this.rbReverseAudio = rbReverseAudio;
    this.rgAudio = rgAudio;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlaybackTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes from the XML are not turned into layout
    // params, because there is no container to generate them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlaybackTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_playback_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlaybackTaskBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception.
    int id;
    // Six lookups run in the order rangeSlider, rbKeepNormal, rbMute, rbReverseAudio, rgAudio,
    // tvName. The first null jumps past the return with id still holding that view's id.
    missingId: {
      id = R.id.rangeSlider;
      RangeSlider rangeSlider = ViewBindings.findChildViewById(rootView, id);
      if (rangeSlider == null) {
        break missingId;
      }

      id = R.id.rbKeepNormal;
      RadioButton rbKeepNormal = ViewBindings.findChildViewById(rootView, id);
      if (rbKeepNormal == null) {
        break missingId;
      }

      id = R.id.rbMute;
      RadioButton rbMute = ViewBindings.findChildViewById(rootView, id);
      if (rbMute == null) {
        break missingId;
      }

      id = R.id.rbReverseAudio;
      RadioButton rbReverseAudio = ViewBindings.findChildViewById(rootView, id);
      if (rbReverseAudio == null) {
        break missingId;
      }

      id = R.id.rgAudio;
      RadioGroup rgAudio = ViewBindings.findChildViewById(rootView, id);
      if (rgAudio == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a LinearLayout; binding a view of another
      // type throws ClassCastException here, after all six lookups have succeeded.
      return new ItemPlaybackTaskBinding((LinearLayout) rootView, rangeSlider, rbKeepNormal, rbMute,
          rbReverseAudio, rgAudio, tvName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
