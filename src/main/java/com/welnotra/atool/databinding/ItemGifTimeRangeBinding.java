/*
 * Inflates item_gif_time_range, whose root must be a LinearLayout, and binds two Material Slider
 * children and three TextViews into final fields. bind looks up sliderEnd before sliderStart, then
 * the three TextViews, and builds the holder only if all five are present. A missing view ends the
 * search, and its resource name goes into the thrown exception.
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

import com.google.android.material.slider.Slider;
import com.welnotra.atool.R;

public final class ItemGifTimeRangeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Slider sliderEnd;

  @NonNull
  public final Slider sliderStart;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvTimeRange;

  @NonNull
  public final TextView tvVideoName;

  /**
   * Parameter order is the end slider first, then the start slider. Both are Slider, so a call
   * that swaps them compiles and each field would hold the other view.
   */
  private ItemGifTimeRangeBinding(@NonNull LinearLayout rootView, @NonNull Slider sliderEnd,
      @NonNull Slider sliderStart, @NonNull TextView tvDuration, @NonNull TextView tvTimeRange,
      @NonNull TextView tvVideoName) {
    this.rootView = rootView;
    this.sliderEnd = sliderEnd;
    this.sliderStart = sliderStart;
    this.tvDuration = tvDuration;
    this.tvTimeRange = tvTimeRange;
    this.tvVideoName = tvVideoName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGifTimeRangeBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a root not yet attached anywhere, the same as calling the three-argument form
    // with a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGifTimeRangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. The addView
    // below does the attaching, so a true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.item_gif_time_range, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGifTimeRangeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.sliderEnd;
      Slider sliderEnd = ViewBindings.findChildViewById(rootView, id);
      if (sliderEnd == null) {
        break missingId;
      }

      id = R.id.sliderStart;
      Slider sliderStart = ViewBindings.findChildViewById(rootView, id);
      if (sliderStart == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      // If sliderEnd, sliderStart and tvDuration are found but tvTimeRange is not, id ends as
      // R.id.tvTimeRange and tvVideoName is never searched.
      id = R.id.tvTimeRange;
      TextView tvTimeRange = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeRange == null) {
        break missingId;
      }

      id = R.id.tvVideoName;
      TextView tvVideoName = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoName == null) {
        break missingId;
      }

      return new ItemGifTimeRangeBinding((LinearLayout) rootView, sliderEnd, sliderStart,
          tvDuration, tvTimeRange, tvVideoName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
