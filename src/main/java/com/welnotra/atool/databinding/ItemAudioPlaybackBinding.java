/*
 * Holds typed references to the four required child views of the item_audio_playback layout, whose
 * root is a LinearLayout, among them a RangeSlider. Both inflate overloads lead to bind, which
 * finds each child by ID in order and either builds the binding or throws with the name of the
 * first missing ID.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.R;

public final class ItemAudioPlaybackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RangeSlider rangeSlider;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvTimeRange;

  private ItemAudioPlaybackBinding(@NonNull LinearLayout rootView,
      @NonNull RangeSlider rangeSlider, @NonNull TextView tvDuration,
      @NonNull TextView tvFileName, @NonNull TextView tvTimeRange) {
    this.rootView = rootView;
    this.rangeSlider = rangeSlider;
    this.tvDuration = tvDuration;
    this.tvFileName = tvFileName;
    this.tvTimeRange = tvTimeRange;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAudioPlaybackBinding inflate(@NonNull LayoutInflater inflater) {
    // The result is unattached, with no parent used to build its layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAudioPlaybackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached so the returned view is the new root; when attachToParent is
    // true, parent must be non-null.
    View root = inflater.inflate(R.layout.item_audio_playback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAudioPlaybackBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order shown, and a failed one breaks out of the block to the error path.
    missingId: {
      id = R.id.rangeSlider;
      RangeSlider rangeSlider = ViewBindings.findChildViewById(rootView, id);
      if (rangeSlider == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvTimeRange;
      TextView tvTimeRange = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeRange == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's top element is not a LinearLayout.
      return new ItemAudioPlaybackBinding((LinearLayout) rootView, rangeSlider, tvDuration,
          tvFileName, tvTimeRange);
    }
    // id still holds the ID whose lookup returned null, which goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
