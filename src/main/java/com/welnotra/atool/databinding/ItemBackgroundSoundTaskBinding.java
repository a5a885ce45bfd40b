/*
 * Holds typed references to the views of one inflated item_background_sound_task layout, which
 * include a slider, a button, radio buttons with their group and several text views. Both inflate
 * overloads end in bind, which looks up each required child by id and passes all 14 of them to the
 * private constructor. If a child is absent, bind throws an exception naming the first missing id,
 * so a usable instance always has every reference set.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.R;

/**
 * Implements ViewBinding so generic code can obtain the top view through getRoot.
 */
public final class ItemBackgroundSoundTaskBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The two nested LinearLayouts are found by id like any other child, because the lookup searches
   * the whole subtree below the root.
   */
  @NonNull
  public final LinearLayout audioOptionsLayout;

  @NonNull
  public final LinearLayout audioTimeRangeLayout;

  @NonNull
  public final Button btnSelectAudio;

  /**
   * A RangeSlider can hold more than one thumb value. This class only stores the reference and
   * sets no values or bounds.
   */
  @NonNull
  public final RangeSlider rangeSlider;

  /**
   * rbAdd, rbMute and rbReplace are kept apart from rgAction. Which button is checked is not read
   * or set here.
   */
  @NonNull
  public final MaterialRadioButton rbAdd;

  @NonNull
  public final MaterialRadioButton rbMute;

  @NonNull
  public final MaterialRadioButton rbReplace;

  @NonNull
  public final RadioGroup rgAction;

  @NonNull
  public final TextView tvAudioInfo;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvSliderHint;

  @NonNull
  public final TextView tvTimeRange;

  @NonNull
  public final TextView tvVideoLimitHint;

  /**
   * Private, so the only way to get an instance is through bind, after each argument has been
   * checked for null.
   */
  private ItemBackgroundSoundTaskBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout audioOptionsLayout, @NonNull LinearLayout audioTimeRangeLayout,
      @NonNull Button btnSelectAudio, @NonNull RangeSlider rangeSlider,
      @NonNull MaterialRadioButton rbAdd, @NonNull MaterialRadioButton rbMute,
      @NonNull MaterialRadioButton rbReplace, @NonNull RadioGroup rgAction,
      @NonNull TextView tvAudioInfo, @NonNull TextView tvDuration, @NonNull TextView tvFileName,
      @NonNull TextView tvSliderHint, @NonNull TextView tvTimeRange,
      @NonNull TextView tvVideoLimitHint) {
    this.rootView = rootView;
    this.audioOptionsLayout = audioOptionsLayout;
    this.audioTimeRangeLayout = audioTimeRangeLayout;
    this.btnSelectAudio = btnSelectAudio;
    this.rangeSlider = rangeSlider;
    this.rbAdd = rbAdd;
    this.rbMute = rbMute;
    this.rbReplace = rbReplace;
    this.rgAction = rgAction;
    this.tvAudioInfo = tvAudioInfo;
    this.tvDuration = tvDuration;
    this.tvFileName = tvFileName;
    this.tvSliderHint = tvSliderHint;
    this.tvTimeRange = tvTimeRange;
    this.tvVideoLimitHint = tvVideoLimitHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBackgroundSoundTaskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBackgroundSoundTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams for the root while attach is false. Adding the view is left
    // to the next step.
    View root = inflater.inflate(R.layout.item_background_sound_task, parent, false);
    // attachToParent set to true with a null parent makes addView be called on null and throw a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBackgroundSoundTaskBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from this block leaves id set to the lookup that failed. Lookups run in field order,
    // so the first absent view is the one reported.
    missingId: {
      id = R.id.audioOptionsLayout;
      LinearLayout audioOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (audioOptionsLayout == null) {
        break missingId;
      }

      id = R.id.audioTimeRangeLayout;
      LinearLayout audioTimeRangeLayout = ViewBindings.findChildViewById(rootView, id);
      if (audioTimeRangeLayout == null) {
        break missingId;
      }

      id = R.id.btnSelectAudio;
      Button btnSelectAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAudio == null) {
        break missingId;
      }

      id = R.id.rangeSlider;
      RangeSlider rangeSlider = ViewBindings.findChildViewById(rootView, id);
      if (rangeSlider == null) {
        break missingId;
      }

      id = R.id.rbAdd;
      MaterialRadioButton rbAdd = ViewBindings.findChildViewById(rootView, id);
      if (rbAdd == null) {
        break missingId;
      }

      id = R.id.rbMute;
      MaterialRadioButton rbMute = ViewBindings.findChildViewById(rootView, id);
      if (rbMute == null) {
        break missingId;
      }

      id = R.id.rbReplace;
      MaterialRadioButton rbReplace = ViewBindings.findChildViewById(rootView, id);
      if (rbReplace == null) {
        break missingId;
      }

      id = R.id.rgAction;
      RadioGroup rgAction = ViewBindings.findChildViewById(rootView, id);
      if (rgAction == null) {
        break missingId;
      }

      id = R.id.tvAudioInfo;
      TextView tvAudioInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioInfo == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      // The id name is the same as a field in the surround-sound binding, but each binding
      // searches only below its own root, so there is no clash.
      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvSliderHint;
      TextView tvSliderHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSliderHint == null) {
        break missingId;
      }

      id = R.id.tvTimeRange;
      TextView tvTimeRange = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeRange == null) {
        break missingId;
      }

      id = R.id.tvVideoLimitHint;
      TextView tvVideoLimitHint = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoLimitHint == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout and throws a ClassCastException
      // otherwise.
      return new ItemBackgroundSoundTaskBinding((LinearLayout) rootView, audioOptionsLayout,
          audioTimeRangeLayout, btnSelectAudio, rangeSlider, rbAdd, rbMute, rbReplace, rgAction,
          tvAudioInfo, tvDuration, tvFileName, tvSliderHint, tvTimeRange, tvVideoLimitHint);
    }
    // The numeric id is resolved to its resource name so the message identifies which view is
    // missing. bind never returns null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
