/*
 * Binds the dialog_crop_audio layout: a FrameLayout root with a ScrollView content area, two
 * LinearLayout containers, two range sliders, two buttons, ten text views and a custom
 * AudioWaveformView. bind looks up all eighteen child views by ID, in field order, and builds the
 * binding only when each one is found. inflate produces the tree from the layout resource and
 * feeds it to bind. This class only stores references and never changes any view's visibility or
 * value.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.AudioWaveformView;

public final class DialogCropAudioBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnPlay;

  @NonNull
  public final MaterialButton btnProcess;

  /**
   * contentLayout is a ScrollView nested under the FrameLayout root and is not the root itself;
   * getRoot returns the FrameLayout.
   */
  @NonNull
  public final ScrollView contentLayout;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final LinearLayout progressLayout;

  /**
   * Both range sliders are stored as they are; this class reads and sets none of their values, so
   * thumb count and bounds come from the layout or from code using the binding.
   */
  @NonNull
  public final RangeSlider rangeSliderCrop;

  @NonNull
  public final RangeSlider rangeSliderFade;

  @NonNull
  public final TextView tvCropDuration;

  @NonNull
  public final TextView tvCropEndTime;

  @NonNull
  public final TextView tvCropStartTime;

  @NonNull
  public final TextView tvCropTitle;

  @NonNull
  public final TextView tvFadeEndTime;

  @NonNull
  public final TextView tvFadeInDuration;

  @NonNull
  public final TextView tvFadeOutDuration;

  @NonNull
  public final TextView tvFadeStartTime;

  @NonNull
  public final TextView tvPlaybackPosition;

  @NonNull
  public final TextView tvTotalDuration;

  /**
   * The lookup in bind casts to this app-defined view type, so the layout element with this ID
   * must be an AudioWaveformView or a subclass, or the assignment fails with ClassCastException.
   */
  @NonNull
  public final AudioWaveformView waveformView;

  /**
   * The eighteen view parameters after the root follow the order of the fields and the lookups.
   * Ten share the TextView type, so an argument swapped between two of them would compile but bind
   * the wrong label.
   */
  private DialogCropAudioBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnPlay,
      @NonNull MaterialButton btnProcess, @NonNull ScrollView contentLayout,
      @NonNull LinearLayout loadingLayout, @NonNull LinearLayout progressLayout,
      @NonNull RangeSlider rangeSliderCrop, @NonNull RangeSlider rangeSliderFade,
      @NonNull TextView tvCropDuration, @NonNull TextView tvCropEndTime,
      @NonNull TextView tvCropStartTime, @NonNull TextView tvCropTitle,
      @NonNull TextView tvFadeEndTime, @NonNull TextView tvFadeInDuration,
      @NonNull TextView tvFadeOutDuration, @NonNull TextView tvFadeStartTime,
      @NonNull TextView tvPlaybackPosition, @NonNull TextView tvTotalDuration,
      @NonNull AudioWaveformView waveformView) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
    this.btnProcess = btnProcess;
    this.contentLayout = contentLayout;
    this.loadingLayout = loadingLayout;
    this.progressLayout = progressLayout;
    this.rangeSliderCrop = rangeSliderCrop;
    this.rangeSliderFade = rangeSliderFade;
    this.tvCropDuration = tvCropDuration;
    this.tvCropEndTime = tvCropEndTime;
    this.tvCropStartTime = tvCropStartTime;
    this.tvCropTitle = tvCropTitle;
    this.tvFadeEndTime = tvFadeEndTime;
    this.tvFadeInDuration = tvFadeInDuration;
    this.tvFadeOutDuration = tvFadeOutDuration;
    this.tvFadeStartTime = tvFadeStartTime;
    this.tvPlaybackPosition = tvPlaybackPosition;
    this.tvTotalDuration = tvTotalDuration;
    this.waveformView = waveformView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCropAudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCropAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached and added by hand afterwards, so bind always gets the
    // FrameLayout root; attachToParent true needs a non-null parent or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.dialog_crop_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCropAudioBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup first stores its ID in id, so a break leaves id naming the failed view. For
    // example, if only waveformView, the last lookup, is missing, all seventeen earlier lookups
    // succeed, id ends as R.id.waveformView, and the break skips the constructor call.
    missingId: {
      id = R.id.btnPlay;
      MaterialButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btnProcess;
      MaterialButton btnProcess = ViewBindings.findChildViewById(rootView, id);
      if (btnProcess == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      ScrollView contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.loadingLayout;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.rangeSliderCrop;
      RangeSlider rangeSliderCrop = ViewBindings.findChildViewById(rootView, id);
      if (rangeSliderCrop == null) {
        break missingId;
      }

      id = R.id.rangeSliderFade;
      RangeSlider rangeSliderFade = ViewBindings.findChildViewById(rootView, id);
      if (rangeSliderFade == null) {
        break missingId;
      }

      id = R.id.tvCropDuration;
      TextView tvCropDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvCropDuration == null) {
        break missingId;
      }

      id = R.id.tvCropEndTime;
      TextView tvCropEndTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCropEndTime == null) {
        break missingId;
      }

      id = R.id.tvCropStartTime;
      TextView tvCropStartTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCropStartTime == null) {
        break missingId;
      }

      id = R.id.tvCropTitle;
      TextView tvCropTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCropTitle == null) {
        break missingId;
      }

      id = R.id.tvFadeEndTime;
      TextView tvFadeEndTime = ViewBindings.findChildViewById(rootView, id);
      if (tvFadeEndTime == null) {
        break missingId;
      }

      id = R.id.tvFadeInDuration;
      TextView tvFadeInDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvFadeInDuration == null) {
        break missingId;
      }

      id = R.id.tvFadeOutDuration;
      TextView tvFadeOutDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvFadeOutDuration == null) {
        break missingId;
      }

      id = R.id.tvFadeStartTime;
      TextView tvFadeStartTime = ViewBindings.findChildViewById(rootView, id);
      if (tvFadeStartTime == null) {
        break missingId;
      }

      id = R.id.tvPlaybackPosition;
      TextView tvPlaybackPosition = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaybackPosition == null) {
        break missingId;
      }

      id = R.id.tvTotalDuration;
      TextView tvTotalDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalDuration == null) {
        break missingId;
      }

      // Looked up last, so a missing waveform element is reported only when every earlier ID has
      // been found; otherwise the earlier missing ID is named instead.
      id = R.id.waveformView;
      AudioWaveformView waveformView = ViewBindings.findChildViewById(rootView, id);
      if (waveformView == null) {
        break missingId;
      }

      // The FrameLayout cast must match the layout's root element; any other root type throws
      // ClassCastException even though every lookup succeeded.
      return new DialogCropAudioBinding((FrameLayout) rootView, btnPlay, btnProcess, contentLayout,
          loadingLayout, progressLayout, rangeSliderCrop, rangeSliderFade, tvCropDuration,
          tvCropEndTime, tvCropStartTime, tvCropTitle, tvFadeEndTime, tvFadeInDuration,
          tvFadeOutDuration, tvFadeStartTime, tvPlaybackPosition, tvTotalDuration, waveformView);
    }
    // Reached only by a break, with id holding the failed lookup; getResourceName converts it to a
    // package-qualified name, and the failure surfaces as a NullPointerException instead of a null
    // field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
