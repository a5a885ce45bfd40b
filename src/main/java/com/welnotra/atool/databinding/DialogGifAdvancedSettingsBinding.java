/*
 * Binds the GIF advanced-settings dialog: a ScrollView root containing the text fields etGifHeight
 * and etGifWidth, Material sliders for colors, fps and quality, the Spinner spinnerDither, and the
 * TextViews tvColorsValue, tvDitherDesc, tvFpsValue and tvQualityValue. Both inflate overloads
 * build the views and pass them to bind. bind resolves the ten children by ID in field order and
 * creates the holder only after every lookup succeeds. A missing view ends in a
 * NullPointerException naming its resource, so no partially bound instance is returned.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.R;

public final class DialogGifAdvancedSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText etGifHeight;

  @NonNull
  public final TextInputEditText etGifWidth;

  /**
   * This is a Material Slider, which reports a float value rather than the int progress of a
   * platform SeekBar.
   */
  @NonNull
  public final Slider sliderColors;

  @NonNull
  public final Slider sliderFps;

  @NonNull
  public final Slider sliderQuality;

  @NonNull
  public final Spinner spinnerDither;

  @NonNull
  public final TextView tvColorsValue;

  @NonNull
  public final TextView tvDitherDesc;

  @NonNull
  public final TextView tvFpsValue;

  @NonNull
  public final TextView tvQualityValue;

  /**
   * The constructor is private, so instances come only from bind, which null-checks each argument
   * first.
   */
  private DialogGifAdvancedSettingsBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText etGifHeight, @NonNull TextInputEditText etGifWidth,
      @NonNull Slider sliderColors, @NonNull Slider sliderFps, @NonNull Slider sliderQuality,
      @NonNull Spinner spinnerDither, @NonNull TextView tvColorsValue,
      @NonNull TextView tvDitherDesc, @NonNull TextView tvFpsValue,
      @NonNull TextView tvQualityValue) {
    this.rootView = rootView;
    this.etGifHeight = etGifHeight;
    this.etGifWidth = etGifWidth;
    this.sliderColors = sliderColors;
    this.sliderFps = sliderFps;
    this.sliderQuality = sliderQuality;
    this.spinnerDither = spinnerDither;
    this.tvColorsValue = tvColorsValue;
    this.tvDitherDesc = tvDitherDesc;
    this.tvFpsValue = tvFpsValue;
    this.tvQualityValue = tvQualityValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGifAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, there is nothing to attach to and no parent layout parameters for the
    // root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGifAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached, and the flag below decides attachment. A true flag with a
    // null parent throws a NullPointerException in addView.
    View root = inflater.inflate(R.layout.dialog_gif_advanced_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGifAdvancedSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups follow field order, height before width, so if both text fields are missing the
    // message names etGifHeight. The first failure jumps out with id still set to its ID.
    missingId: {
      id = R.id.etGifHeight;
      TextInputEditText etGifHeight = ViewBindings.findChildViewById(rootView, id);
      if (etGifHeight == null) {
        break missingId;
      }

      id = R.id.etGifWidth;
      TextInputEditText etGifWidth = ViewBindings.findChildViewById(rootView, id);
      if (etGifWidth == null) {
        break missingId;
      }

      id = R.id.sliderColors;
      Slider sliderColors = ViewBindings.findChildViewById(rootView, id);
      if (sliderColors == null) {
        break missingId;
      }

      id = R.id.sliderFps;
      Slider sliderFps = ViewBindings.findChildViewById(rootView, id);
      if (sliderFps == null) {
        break missingId;
      }

      id = R.id.sliderQuality;
      Slider sliderQuality = ViewBindings.findChildViewById(rootView, id);
      if (sliderQuality == null) {
        break missingId;
      }

      id = R.id.spinnerDither;
      // A view with this ID that is not a Spinner fails with ClassCastException at this
      // assignment, not with the missing-view error.
      Spinner spinnerDither = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDither == null) {
        break missingId;
      }

      id = R.id.tvColorsValue;
      TextView tvColorsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvColorsValue == null) {
        break missingId;
      }

      id = R.id.tvDitherDesc;
      TextView tvDitherDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDitherDesc == null) {
        break missingId;
      }

      id = R.id.tvFpsValue;
      TextView tvFpsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFpsValue == null) {
        break missingId;
      }

      id = R.id.tvQualityValue;
      TextView tvQualityValue = ViewBindings.findChildViewById(rootView, id);
      if (tvQualityValue == null) {
        break missingId;
      }

      // The ScrollView cast means the layout root must be a ScrollView; otherwise this throws
      // ClassCastException.
      return new DialogGifAdvancedSettingsBinding((ScrollView) rootView, etGifHeight, etGifWidth,
          sliderColors, sliderFps, sliderQuality, spinnerDither, tvColorsValue, tvDitherDesc,
          tvFpsValue, tvQualityValue);
    }
    // getResourceName gives the package:type/name form of the failed ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
