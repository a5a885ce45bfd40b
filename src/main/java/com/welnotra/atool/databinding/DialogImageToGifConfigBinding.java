/*
 * Gives typed access to the views of the GIF configuration dialog: two text input fields, a
 * RecyclerView, a Material slider and a text view, all under a ScrollView root. inflate creates
 * the view tree from the layout and routes it through bind. bind can also take a view inflated
 * elsewhere, and it confirms that all five children exist before building the instance. As a
 * result, code that receives this object can use every field without null checks.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.R;

public final class DialogImageToGifConfigBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText etLoopCount;

  @NonNull
  public final TextInputEditText etResolution;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Slider sliderFps;

  @NonNull
  public final TextView tvFpsValue;

  private DialogImageToGifConfigBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText etLoopCount, @NonNull TextInputEditText etResolution,
      @NonNull RecyclerView recyclerView, @NonNull Slider sliderFps, @NonNull TextView tvFpsValue) {
    this.rootView = rootView;
    this.etLoopCount = etLoopCount;
    this.etResolution = etResolution;
    this.recyclerView = recyclerView;
    this.sliderFps = sliderFps;
    this.tvFpsValue = tvFpsValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogImageToGifConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImageToGifConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here and the view is never attached by the inflater
    // itself. attachToParent true with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.dialog_image_to_gif_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImageToGifConfigBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    // Children are resolved as loop count, resolution, recycler, slider, then text view. With
    // sliderFps missing, the first three lookups succeed and the exception names sliderFps, so
    // only the earliest absent id is ever reported.
    missingId: {
      id = R.id.etLoopCount;
      TextInputEditText etLoopCount = ViewBindings.findChildViewById(rootView, id);
      if (etLoopCount == null) {
        break missingId;
      }

      id = R.id.etResolution;
      TextInputEditText etResolution = ViewBindings.findChildViewById(rootView, id);
      if (etResolution == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.sliderFps;
      Slider sliderFps = ViewBindings.findChildViewById(rootView, id);
      if (sliderFps == null) {
        break missingId;
      }

      id = R.id.tvFpsValue;
      TextView tvFpsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFpsValue == null) {
        break missingId;
      }

      // The root must be a ScrollView for this cast to succeed; otherwise ClassCastException is
      // thrown even though every child was found.
      return new DialogImageToGifConfigBinding((ScrollView) rootView, etLoopCount, etResolution,
          recyclerView, sliderFps, tvFpsValue);
    }
    // The stored id is the one whose lookup failed, because each step assigns id before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
