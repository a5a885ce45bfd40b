/*
 * Holds typed references to the views of one inflated item_audio_surround_sound layout, so callers
 * look each view up once instead of on every use. Both inflate overloads end in bind, which finds
 * each required child by id and passes them all to the private constructor. If any child is
 * absent, bind stops at the first one missing and throws an exception naming it. Every reference
 * is final and set once, and each points into the view tree that the caller inflated or passed in.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.R;

/**
 * Implements ViewBinding so that generic code can reach the layout's top view through getRoot
 * without knowing this concrete type.
 */
public final class ItemAudioSurroundSoundBinding implements ViewBinding {
  /**
   * Top view of the layout, kept private and exposed only through getRoot. bind casts it to
   * LinearLayout, so the layout's root must stay a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Public final fields are set once in the constructor and are never null after a successful
   * bind, so callers can use them without null checks.
   */
  @NonNull
  public final MaterialCheckBox checkKeepOriginal;

  @NonNull
  public final TextInputEditText etCustomBitrate;

  @NonNull
  public final TextInputLayout inputLayoutCustomBitrate;

  /**
   * Field names drop the underscore of their ids: radio21 is bound to R.id.radio2_1, radio30 to
   * R.id.radio3_0, and so on through radio71 and R.id.radio7_1.
   */
  @NonNull
  public final MaterialRadioButton radio21;

  @NonNull
  public final MaterialRadioButton radio30;

  @NonNull
  public final MaterialRadioButton radio31;

  @NonNull
  public final MaterialRadioButton radio51;

  @NonNull
  public final MaterialRadioButton radio71;

  @NonNull
  public final MaterialRadioButton radioAlternating;

  /**
   * The bitrate buttons are separate fields from radioGroupBitrate. Nothing in this class ties a
   * button to its group or reads which button is checked.
   */
  @NonNull
  public final MaterialRadioButton radioBitrate128;

  @NonNull
  public final MaterialRadioButton radioBitrate192;

  @NonNull
  public final MaterialRadioButton radioBitrate256;

  @NonNull
  public final MaterialRadioButton radioBitrate320;

  @NonNull
  public final MaterialRadioButton radioBitrate384;

  @NonNull
  public final MaterialRadioButton radioBitrate512;

  @NonNull
  public final MaterialRadioButton radioBitrate640;

  @NonNull
  public final MaterialRadioButton radioBitrate768;

  @NonNull
  public final MaterialRadioButton radioBitrateCustom;

  @NonNull
  public final MaterialRadioButton radioBitrateDefault;

  /**
   * The three groups are found by their own ids, independently of their buttons. Which buttons sit
   * inside which group is set by the layout, not by this class.
   */
  @NonNull
  public final RadioGroup radioGroupBitrate;

  @NonNull
  public final RadioGroup radioGroupLayout;

  @NonNull
  public final RadioGroup radioGroupSampleRate;

  @NonNull
  public final MaterialRadioButton radioMono;

  @NonNull
  public final MaterialRadioButton radioSampleRate22050;

  @NonNull
  public final MaterialRadioButton radioSampleRate32000;

  @NonNull
  public final MaterialRadioButton radioSampleRate44100;

  @NonNull
  public final MaterialRadioButton radioSampleRate48000;

  @NonNull
  public final MaterialRadioButton radioSampleRate96000;

  @NonNull
  public final MaterialRadioButton radioSampleRateOriginal;

  @NonNull
  public final MaterialRadioButton radioStereo;

  @NonNull
  public final TextView tvBitrateTitle;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvFormatInfo;

  @NonNull
  public final TextView tvSampleRateTitle;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null. The constructor just stores the references.
   */
  private ItemAudioSurroundSoundBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCheckBox checkKeepOriginal, @NonNull TextInputEditText etCustomBitrate,
      @NonNull TextInputLayout inputLayoutCustomBitrate, @NonNull MaterialRadioButton radio21,
      @NonNull MaterialRadioButton radio30, @NonNull MaterialRadioButton radio31,
      @NonNull MaterialRadioButton radio51, @NonNull MaterialRadioButton radio71,
      @NonNull MaterialRadioButton radioAlternating, @NonNull MaterialRadioButton radioBitrate128,
      @NonNull MaterialRadioButton radioBitrate192, @NonNull MaterialRadioButton radioBitrate256,
      @NonNull MaterialRadioButton radioBitrate320, @NonNull MaterialRadioButton radioBitrate384,
      @NonNull MaterialRadioButton radioBitrate512, @NonNull MaterialRadioButton radioBitrate640,
      @NonNull MaterialRadioButton radioBitrate768, @NonNull MaterialRadioButton radioBitrateCustom,
      @NonNull MaterialRadioButton radioBitrateDefault, @NonNull RadioGroup radioGroupBitrate,
      @NonNull RadioGroup radioGroupLayout, @NonNull RadioGroup radioGroupSampleRate,
      @NonNull MaterialRadioButton radioMono, @NonNull MaterialRadioButton radioSampleRate22050,
      @NonNull MaterialRadioButton radioSampleRate32000,
      @NonNull MaterialRadioButton radioSampleRate44100,
      @NonNull MaterialRadioButton radioSampleRate48000,
      @NonNull MaterialRadioButton radioSampleRate96000,
      @NonNull MaterialRadioButton radioSampleRateOriginal,
      @NonNull MaterialRadioButton radioStereo, @NonNull TextView tvBitrateTitle,
      @NonNull TextView tvFileName, @NonNull TextView tvFormatInfo,
      @NonNull TextView tvSampleRateTitle) {
    this.rootView = rootView;
    this.checkKeepOriginal = checkKeepOriginal;
    this.etCustomBitrate = etCustomBitrate;
    this.inputLayoutCustomBitrate = inputLayoutCustomBitrate;
    this.radio21 = radio21;
    this.radio30 = radio30;
    this.radio31 = radio31;
    this.radio51 = radio51;
    this.radio71 = radio71;
    this.radioAlternating = radioAlternating;
    this.radioBitrate128 = radioBitrate128;
    this.radioBitrate192 = radioBitrate192;
    this.radioBitrate256 = radioBitrate256;
    this.radioBitrate320 = radioBitrate320;
    this.radioBitrate384 = radioBitrate384;
    this.radioBitrate512 = radioBitrate512;
    this.radioBitrate640 = radioBitrate640;
    this.radioBitrate768 = radioBitrate768;
    this.radioBitrateCustom = radioBitrateCustom;
    this.radioBitrateDefault = radioBitrateDefault;
    this.radioGroupBitrate = radioGroupBitrate;
    this.radioGroupLayout = radioGroupLayout;
    this.radioGroupSampleRate = radioGroupSampleRate;
    this.radioMono = radioMono;
    this.radioSampleRate22050 = radioSampleRate22050;
    this.radioSampleRate32000 = radioSampleRate32000;
    this.radioSampleRate44100 = radioSampleRate44100;
    this.radioSampleRate48000 = radioSampleRate48000;
    this.radioSampleRate96000 = radioSampleRate96000;
    this.radioSampleRateOriginal = radioSampleRateOriginal;
    this.radioStereo = radioStereo;
    this.tvBitrateTitle = tvBitrateTitle;
    this.tvFileName = tvFileName;
    this.tvFormatInfo = tvFormatInfo;
    this.tvSampleRateTitle = tvSampleRateTitle;
  }

  /**
   * Returns the same LinearLayout that bind received, not a copy or a new view.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no parent-derived LayoutParams and the caller must
   * add the view to a hierarchy itself.
   */
  @NonNull
  public static ItemAudioSurroundSoundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAudioSurroundSoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so LayoutInflater can build the root's
    // LayoutParams from that parent. The view is then added only when the caller asks, in the next
    // step.
    View root = inflater.inflate(R.layout.item_audio_surround_sound, parent, false);
    // A non-null parent is required when attachToParent is true. With a null parent, addView is
    // called on null and throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can also wrap a view inflated elsewhere, such as a recycled list item. That root must be a
   * LinearLayout that contains every id looked up below.
   */
  @NonNull
  public static ItemAudioSurroundSoundBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id in id before searching. A break out of this labeled block
    // therefore leaves id holding the view that was not found, and all later lookups are skipped.
    missingId: {
      id = R.id.checkKeepOriginal;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // when no descendant has the id.
      MaterialCheckBox checkKeepOriginal = ViewBindings.findChildViewById(rootView, id);
      if (checkKeepOriginal == null) {
        break missingId;
      }

      id = R.id.etCustomBitrate;
      TextInputEditText etCustomBitrate = ViewBindings.findChildViewById(rootView, id);
      if (etCustomBitrate == null) {
        break missingId;
      }

      id = R.id.inputLayoutCustomBitrate;
      TextInputLayout inputLayoutCustomBitrate = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutCustomBitrate == null) {
        break missingId;
      }

      // Lookups run in this fixed order, so only the first absent id is reported. For example, if
      // both radio2_1 and radio5_1 were absent, the block breaks here and the error names only
      // radio2_1.
      id = R.id.radio2_1;
      MaterialRadioButton radio21 = ViewBindings.findChildViewById(rootView, id);
      if (radio21 == null) {
        break missingId;
      }

      id = R.id.radio3_0;
      MaterialRadioButton radio30 = ViewBindings.findChildViewById(rootView, id);
      if (radio30 == null) {
        break missingId;
      }

      id = R.id.radio3_1;
      MaterialRadioButton radio31 = ViewBindings.findChildViewById(rootView, id);
      if (radio31 == null) {
        break missingId;
      }

      id = R.id.radio5_1;
      MaterialRadioButton radio51 = ViewBindings.findChildViewById(rootView, id);
      if (radio51 == null) {
        break missingId;
      }

      id = R.id.radio7_1;
      MaterialRadioButton radio71 = ViewBindings.findChildViewById(rootView, id);
      if (radio71 == null) {
        break missingId;
      }

      id = R.id.radioAlternating;
      MaterialRadioButton radioAlternating = ViewBindings.findChildViewById(rootView, id);
      if (radioAlternating == null) {
        break missingId;
      }

      id = R.id.radioBitrate128;
      MaterialRadioButton radioBitrate128 = ViewBindings.findChildViewById(rootView, id);
      if (radioBitrate128 == null) {
        break missingId;
      }

      id = R.id.radioBitrate192;
      MaterialRadioButton radioBitrate192 = ViewBindings.findChildViewById(rootView, id);
      if (radioBitrate192 == null) {
        break missingId;
      }

      id = R.id.radioBitrate256;
      MaterialRadioButton radioBitrate256 = ViewBindings.findChildViewById(rootView, id);
      if (radioBitrate256 == null) {
        break missingId;
      }

      id = R.id.radioBitrate320;
      MaterialRadioButton radioBitrate320 = ViewBindings.findChildViewById(rootView, id);
      if (radioBitrate320 == null) {
        break missingId;
      }

      id = R.id.radioBitrate384;
      MaterialRadioButton radioBitrate384 = ViewBindings.findChildViewById(rootView, id);
      if (radioBitrate384 == null) {
        break missingId;
      }

      id = R.id.radioBitrate512;
      MaterialRadioButton radioBitrate512 = ViewBindings.findChildViewById(rootView, id);
      if (radioBitrate512 == null) {
        break missingId;
      }

      id = R.id.radioBitrate640;
      MaterialRadioButton radioBitrate640 = ViewBindings.findChildViewById(rootView, id);
      if (radioBitrate640 == null) {
        break missingId;
      }

      id = R.id.radioBitrate768;
      MaterialRadioButton radioBitrate768 = ViewBindings.findChildViewById(rootView, id);
      if (radioBitrate768 == null) {
        break missingId;
      }

      id = R.id.radioBitrateCustom;
      MaterialRadioButton radioBitrateCustom = ViewBindings.findChildViewById(rootView, id);
      if (radioBitrateCustom == null) {
        break missingId;
      }

      id = R.id.radioBitrateDefault;
      MaterialRadioButton radioBitrateDefault = ViewBindings.findChildViewById(rootView, id);
      if (radioBitrateDefault == null) {
        break missingId;
      }

      // Groups are found like any other view, so a group may be missing while its buttons are
      // present, and it is still reported as missing.
      id = R.id.radioGroupBitrate;
      RadioGroup radioGroupBitrate = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupBitrate == null) {
        break missingId;
      }

      id = R.id.radioGroupLayout;
      RadioGroup radioGroupLayout = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupLayout == null) {
        break missingId;
      }

      id = R.id.radioGroupSampleRate;
      RadioGroup radioGroupSampleRate = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupSampleRate == null) {
        break missingId;
      }

      id = R.id.radioMono;
      MaterialRadioButton radioMono = ViewBindings.findChildViewById(rootView, id);
      if (radioMono == null) {
        break missingId;
      }

      id = R.id.radioSampleRate22050;
      MaterialRadioButton radioSampleRate22050 = ViewBindings.findChildViewById(rootView, id);
      if (radioSampleRate22050 == null) {
        break missingId;
      }

      id = R.id.radioSampleRate32000;
      MaterialRadioButton radioSampleRate32000 = ViewBindings.findChildViewById(rootView, id);
      if (radioSampleRate32000 == null) {
        break missingId;
      }

      id = R.id.radioSampleRate44100;
      MaterialRadioButton radioSampleRate44100 = ViewBindings.findChildViewById(rootView, id);
      if (radioSampleRate44100 == null) {
        break missingId;
      }

      id = R.id.radioSampleRate48000;
      MaterialRadioButton radioSampleRate48000 = ViewBindings.findChildViewById(rootView, id);
      if (radioSampleRate48000 == null) {
        break missingId;
      }

      id = R.id.radioSampleRate96000;
      MaterialRadioButton radioSampleRate96000 = ViewBindings.findChildViewById(rootView, id);
      if (radioSampleRate96000 == null) {
        break missingId;
      }

      id = R.id.radioSampleRateOriginal;
      MaterialRadioButton radioSampleRateOriginal = ViewBindings.findChildViewById(rootView, id);
      if (radioSampleRateOriginal == null) {
        break missingId;
      }

      id = R.id.radioStereo;
      MaterialRadioButton radioStereo = ViewBindings.findChildViewById(rootView, id);
      if (radioStereo == null) {
        break missingId;
      }

      id = R.id.tvBitrateTitle;
      TextView tvBitrateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBitrateTitle == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvFormatInfo;
      TextView tvFormatInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvFormatInfo == null) {
        break missingId;
      }

      id = R.id.tvSampleRateTitle;
      TextView tvSampleRateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSampleRateTitle == null) {
        break missingId;
      }

      // Reached only when all 34 lookups succeed. The cast throws a ClassCastException if the root
      // is not a LinearLayout, even though every child was found.
      return new ItemAudioSurroundSoundBinding((LinearLayout) rootView, checkKeepOriginal,
          etCustomBitrate, inputLayoutCustomBitrate, radio21, radio30, radio31, radio51, radio71,
          radioAlternating, radioBitrate128, radioBitrate192, radioBitrate256, radioBitrate320,
          radioBitrate384, radioBitrate512, radioBitrate640, radioBitrate768, radioBitrateCustom,
          radioBitrateDefault, radioGroupBitrate, radioGroupLayout, radioGroupSampleRate, radioMono,
          radioSampleRate22050, radioSampleRate32000, radioSampleRate44100, radioSampleRate48000,
          radioSampleRate96000, radioSampleRateOriginal, radioStereo, tvBitrateTitle, tvFileName,
          tvFormatInfo, tvSampleRateTitle);
    }
    // getResourceName turns the numeric id into a readable name of the form package:type/entry for
    // the message. It throws Resources.NotFoundException instead if these resources do not know
    // the id.
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null. A missing view is reported only through this exception, whose
    // message carries the resolved id name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
