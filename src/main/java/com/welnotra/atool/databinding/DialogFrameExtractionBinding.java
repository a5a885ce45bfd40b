/*
 * Binds the frame-extraction dialog: a LinearLayout root with the RadioGroup rgFormat, the
 * RadioButtons rbJpg, rbPng and rbWebp, the SeekBars seekFps and seekQuality, and the TextViews
 * tvFpsValue and tvQualityValue. The inflate overloads produce the view tree and pass it to bind.
 * bind finds the eight children by ID in field order and constructs the holder only when all are
 * present; otherwise it throws a NullPointerException naming the first missing ID. Callers then
 * read the public final fields directly.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class DialogFrameExtractionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton rbJpg;

  @NonNull
  public final RadioButton rbPng;

  @NonNull
  public final RadioButton rbWebp;

  /**
   * The group is looked up by its own ID, just like the buttons, so this binding does not depend
   * on the buttons sitting inside it.
   */
  @NonNull
  public final RadioGroup rgFormat;

  @NonNull
  public final SeekBar seekFps;

  @NonNull
  public final SeekBar seekQuality;

  @NonNull
  public final TextView tvFpsValue;

  @NonNull
  public final TextView tvQualityValue;

  /**
   * Only bind calls this constructor, after every argument has passed its null check.
   */
  private DialogFrameExtractionBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton rbJpg, @NonNull RadioButton rbPng, @NonNull RadioButton rbWebp,
      @NonNull RadioGroup rgFormat, @NonNull SeekBar seekFps, @NonNull SeekBar seekQuality,
      @NonNull TextView tvFpsValue, @NonNull TextView tvQualityValue) {
    this.rootView = rootView;
    this.rbJpg = rbJpg;
    this.rbPng = rbPng;
    this.rbWebp = rbWebp;
    this.rgFormat = rgFormat;
    this.seekFps = seekFps;
    this.seekQuality = seekQuality;
    this.tvFpsValue = tvFpsValue;
    this.tvQualityValue = tvQualityValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFrameExtractionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFrameExtractionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated with attachToRoot false, so attachment depends only on attachToParent.
    // A true flag with a null parent throws a NullPointerException in addView.
    View root = inflater.inflate(R.layout.dialog_frame_extraction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFrameExtractionBinding bind(@NonNull View rootView) {
    int id;
    // The label lets any failed lookup jump past the constructor. id is reassigned before each
    // lookup, so it always names the view that was just not found. For example, if seekQuality is
    // missing and all earlier views are present, the message names seekQuality.
    missingId: {
      id = R.id.rbJpg;
      RadioButton rbJpg = ViewBindings.findChildViewById(rootView, id);
      if (rbJpg == null) {
        break missingId;
      }

      id = R.id.rbPng;
      RadioButton rbPng = ViewBindings.findChildViewById(rootView, id);
      if (rbPng == null) {
        break missingId;
      }

      id = R.id.rbWebp;
      RadioButton rbWebp = ViewBindings.findChildViewById(rootView, id);
      if (rbWebp == null) {
        break missingId;
      }

      id = R.id.rgFormat;
      RadioGroup rgFormat = ViewBindings.findChildViewById(rootView, id);
      if (rgFormat == null) {
        break missingId;
      }

      id = R.id.seekFps;
      SeekBar seekFps = ViewBindings.findChildViewById(rootView, id);
      if (seekFps == null) {
        break missingId;
      }

      id = R.id.seekQuality;
      SeekBar seekQuality = ViewBindings.findChildViewById(rootView, id);
      if (seekQuality == null) {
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

      // The root cast requires a LinearLayout root; any other class throws ClassCastException.
      return new DialogFrameExtractionBinding((LinearLayout) rootView, rbJpg, rbPng, rbWebp, rgFormat,
          seekFps, seekQuality, tvFpsValue, tvQualityValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
