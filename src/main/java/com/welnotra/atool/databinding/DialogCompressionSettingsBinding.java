/*
 * Holds typed references to every input and label of the dialog_compression_settings layout, whose
 * root is a ScrollView: five text input fields, one checkbox, three sliders, four spinners and
 * three text views. bind resolves all sixteen children by ID in field order and constructs the
 * binding only if every one is present; inflate creates the tree and delegates to bind. Callers
 * read and set values through the public final fields, and getRoot returns the ScrollView itself.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

public final class DialogCompressionSettingsBinding implements ViewBinding {
  /**
   * rootView is private and reachable only via getRoot, which is typed as ScrollView rather than
   * View, so call sites need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field below is assigned once in the constructor and stays non-null for the life
   * of the binding, because bind refuses to construct an instance with any view missing.
   */
  @NonNull
  public final CheckBox cbKeepAspect;

  @NonNull
  public final TextInputEditText etAvgBitrate;

  @NonNull
  public final TextInputEditText etFps;

  @NonNull
  public final TextInputEditText etHeight;

  @NonNull
  public final TextInputEditText etMaxBitrate;

  @NonNull
  public final TextInputEditText etWidth;

  /**
   * This class sets no range, step or listener on the sliders; it only stores the references.
   */
  @NonNull
  public final Slider sliderAudioBitrate;

  @NonNull
  public final Slider sliderCrf;

  @NonNull
  public final Slider sliderThreads;

  @NonNull
  public final Spinner spinnerAudioCodec;

  @NonNull
  public final Spinner spinnerAudioSampleRate;

  @NonNull
  public final Spinner spinnerPreset;

  @NonNull
  public final Spinner spinnerVideoCodec;

  @NonNull
  public final TextView tvAudioBitrateValue;

  @NonNull
  public final TextView tvCrfValue;

  @NonNull
  public final TextView tvThreadsValue;

  /**
   * The sixteen view parameters follow the same order as the fields and the bind lookups. Many
   * share a type, so swapping two of them would still compile but wire the wrong widget to a
   * field.
   */
  private DialogCompressionSettingsBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox cbKeepAspect, @NonNull TextInputEditText etAvgBitrate,
      @NonNull TextInputEditText etFps, @NonNull TextInputEditText etHeight,
      @NonNull TextInputEditText etMaxBitrate, @NonNull TextInputEditText etWidth,
      @NonNull Slider sliderAudioBitrate, @NonNull Slider sliderCrf, @NonNull Slider sliderThreads,
      @NonNull Spinner spinnerAudioCodec, @NonNull Spinner spinnerAudioSampleRate,
      @NonNull Spinner spinnerPreset, @NonNull Spinner spinnerVideoCodec,
      @NonNull TextView tvAudioBitrateValue, @NonNull TextView tvCrfValue,
      @NonNull TextView tvThreadsValue) {
    this.rootView = rootView;
    this.cbKeepAspect = cbKeepAspect;
    this.etAvgBitrate = etAvgBitrate;
    this.etFps = etFps;
    this.etHeight = etHeight;
    this.etMaxBitrate = etMaxBitrate;
    this.etWidth = etWidth;
    this.sliderAudioBitrate = sliderAudioBitrate;
    this.sliderCrf = sliderCrf;
    this.sliderThreads = sliderThreads;
    this.spinnerAudioCodec = spinnerAudioCodec;
    this.spinnerAudioSampleRate = spinnerAudioSampleRate;
    this.spinnerPreset = spinnerPreset;
    this.spinnerVideoCodec = spinnerVideoCodec;
    this.tvAudioBitrateValue = tvAudioBitrateValue;
    this.tvCrfValue = tvCrfValue;
    this.tvThreadsValue = tvThreadsValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCompressionSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCompressionSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching so the returned root is the ScrollView itself;
    // attachToParent true with a null parent makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_compression_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCompressionSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any failed lookup jumps out of the labeled block straight to the error path. id is
    // overwritten before each lookup, so after a break it names the first missing view in this
    // order. For example, if etFps were absent, cbKeepAspect and etAvgBitrate would be found, id
    // would be left as R.id.etFps, and the exception would name that entry even if later views
    // were missing too.
    missingId: {
      id = R.id.cbKeepAspect;
      CheckBox cbKeepAspect = ViewBindings.findChildViewById(rootView, id);
      if (cbKeepAspect == null) {
        break missingId;
      }

      id = R.id.etAvgBitrate;
      TextInputEditText etAvgBitrate = ViewBindings.findChildViewById(rootView, id);
      if (etAvgBitrate == null) {
        break missingId;
      }

      id = R.id.etFps;
      TextInputEditText etFps = ViewBindings.findChildViewById(rootView, id);
      if (etFps == null) {
        break missingId;
      }

      id = R.id.etHeight;
      TextInputEditText etHeight = ViewBindings.findChildViewById(rootView, id);
      if (etHeight == null) {
        break missingId;
      }

      id = R.id.etMaxBitrate;
      TextInputEditText etMaxBitrate = ViewBindings.findChildViewById(rootView, id);
      if (etMaxBitrate == null) {
        break missingId;
      }

      id = R.id.etWidth;
      TextInputEditText etWidth = ViewBindings.findChildViewById(rootView, id);
      if (etWidth == null) {
        break missingId;
      }

      id = R.id.sliderAudioBitrate;
      Slider sliderAudioBitrate = ViewBindings.findChildViewById(rootView, id);
      if (sliderAudioBitrate == null) {
        break missingId;
      }

      id = R.id.sliderCrf;
      Slider sliderCrf = ViewBindings.findChildViewById(rootView, id);
      if (sliderCrf == null) {
        break missingId;
      }

      id = R.id.sliderThreads;
      Slider sliderThreads = ViewBindings.findChildViewById(rootView, id);
      if (sliderThreads == null) {
        break missingId;
      }

      id = R.id.spinnerAudioCodec;
      Spinner spinnerAudioCodec = ViewBindings.findChildViewById(rootView, id);
      if (spinnerAudioCodec == null) {
        break missingId;
      }

      id = R.id.spinnerAudioSampleRate;
      Spinner spinnerAudioSampleRate = ViewBindings.findChildViewById(rootView, id);
      if (spinnerAudioSampleRate == null) {
        break missingId;
      }

      id = R.id.spinnerPreset;
      Spinner spinnerPreset = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPreset == null) {
        break missingId;
      }

      id = R.id.spinnerVideoCodec;
      Spinner spinnerVideoCodec = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVideoCodec == null) {
        break missingId;
      }

      id = R.id.tvAudioBitrateValue;
      TextView tvAudioBitrateValue = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioBitrateValue == null) {
        break missingId;
      }

      id = R.id.tvCrfValue;
      TextView tvCrfValue = ViewBindings.findChildViewById(rootView, id);
      if (tvCrfValue == null) {
        break missingId;
      }

      id = R.id.tvThreadsValue;
      TextView tvThreadsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvThreadsValue == null) {
        break missingId;
      }

      // The ScrollView cast matches the getRoot return type. A layout whose root is another view
      // type would throw ClassCastException here, only after all sixteen lookups succeeded.
      return new DialogCompressionSettingsBinding((ScrollView) rootView, cbKeepAspect, etAvgBitrate,
          etFps, etHeight, etMaxBitrate, etWidth, sliderAudioBitrate, sliderCrf, sliderThreads,
          spinnerAudioCodec, spinnerAudioSampleRate, spinnerPreset, spinnerVideoCodec,
          tvAudioBitrateValue, tvCrfValue, tvThreadsValue);
    }
    // getResourceName yields the package-qualified name, ending in id/etFps in the case above. The
    // failure is thrown as a NullPointerException rather than returned as null, so no caller ever
    // sees a partly bound instance.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
