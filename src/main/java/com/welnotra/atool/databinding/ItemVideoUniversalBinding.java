/*
 * Binds the item_video_universal layout: a Material RangeSlider and two TextViews under a
 * LinearLayout root. inflate always routes through bind, which checks the three children in order
 * and constructs the binding only when all of them exist, so callers can use rangeSlider, tvName
 * and tvTimeRange without null checks.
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

public final class ItemVideoUniversalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only the reference is kept; the slider's range, step and selected values come from the layout
   * or from the caller, since this class configures nothing.
   */
  @NonNull
  public final RangeSlider rangeSlider;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTimeRange;

  private ItemVideoUniversalBinding(@NonNull LinearLayout rootView,
      @NonNull RangeSlider rangeSlider, @NonNull TextView tvName, @NonNull TextView tvTimeRange) {
    this.rootView = rootView;
    this.rangeSlider = rangeSlider;
    this.tvName = tvName;
    this.tvTimeRange = tvTimeRange;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoUniversalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoUniversalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_video_universal, parent, false);
    if (attachToParent) {
      // With attachToParent true and parent null, this line throws NullPointerException, so a
      // parent is required whenever attaching is requested.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoUniversalBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // A layout lacking the slider fails on this first check, and tvName and tvTimeRange are then
      // never looked up.
      id = R.id.rangeSlider;
      RangeSlider rangeSlider = ViewBindings.findChildViewById(rootView, id);
      if (rangeSlider == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvTimeRange;
      TextView tvTimeRange = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeRange == null) {
        break missingId;
      }

      return new ItemVideoUniversalBinding((LinearLayout) rootView, rangeSlider, tvName, tvTimeRange);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
