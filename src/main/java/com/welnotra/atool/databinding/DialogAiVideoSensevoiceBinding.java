/*
 * Gives typed references to the views of the R.layout.dialog_ai_video_sensevoice layout, whose
 * root is a ScrollView. These are buttons, check boxes, linear layouts, radio buttons with their
 * radio groups, seek bars, a spinner and text views. The two inflate methods inflate that layout
 * and hand the root to bind, which can also be called directly on a root inflated elsewhere. bind
 * resolves each required ID under the root in a fixed order and stops with an exception at the
 * first one that is absent. Otherwise it passes all of them to the private constructor, so an
 * instance holds no null view fields and none of them can be reassigned.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class DialogAiVideoSensevoiceBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot. It is the view passed to bind, cast to ScrollView
   * only once every lookup has succeeded.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Resolved with the same R.id.btnManageModels constant that DialogAiVideoEnhanceBinding uses.
   * Each bind searches only beneath the root it is given, so the shared ID does not make one
   * layout's button appear in the other's binding.
   */
  @NonNull
  public final Button btnManageModels;

  @NonNull
  public final CheckBox cbKeepSubtitle;

  @NonNull
  public final CheckBox cbNeedTranslate;

  @NonNull
  public final LinearLayout llCrfSettings;

  @NonNull
  public final LinearLayout llThreadSettings;

  @NonNull
  public final LinearLayout llTranslateOptions;

  @NonNull
  public final RadioButton rbAiTranslation;

  @NonNull
  public final RadioButton rbAssFormat;

  @NonNull
  public final RadioButton rbBilingual;

  @NonNull
  public final RadioButton rbBurnSubtitle;

  @NonNull
  public final RadioButton rbExternalSubtitle;

  @NonNull
  public final RadioButton rbMachineTranslation;

  @NonNull
  public final RadioButton rbMonolingual;

  @NonNull
  public final RadioButton rbSrtFormat;

  @NonNull
  public final RadioGroup rgProcessMode;

  @NonNull
  public final RadioGroup rgSubtitleFormat;

  @NonNull
  public final RadioGroup rgSubtitleMode;

  @NonNull
  public final RadioGroup rgTranslationEngine;

  @NonNull
  public final SeekBar sbCrf;

  @NonNull
  public final SeekBar sbFontSize;

  @NonNull
  public final SeekBar sbThreadCount;

  @NonNull
  public final Spinner spinnerTargetLang;

  @NonNull
  public final TextView tvCrf;

  @NonNull
  public final TextView tvFontSize;

  @NonNull
  public final TextView tvModelStatus;

  @NonNull
  public final TextView tvModelStatus2;

  @NonNull
  public final TextView tvThreadCount;

  /**
   * Parameters follow the order in which bind resolves the views. Many share a type, including
   * eight RadioButtons and five TextViews, so swapping two same-typed arguments here or in the
   * call from bind still compiles but wires views to the wrong fields.
   */
  private DialogAiVideoSensevoiceBinding(@NonNull ScrollView rootView,
      @NonNull Button btnManageModels, @NonNull CheckBox cbKeepSubtitle,
      @NonNull CheckBox cbNeedTranslate, @NonNull LinearLayout llCrfSettings,
      @NonNull LinearLayout llThreadSettings, @NonNull LinearLayout llTranslateOptions,
      @NonNull RadioButton rbAiTranslation, @NonNull RadioButton rbAssFormat,
      @NonNull RadioButton rbBilingual, @NonNull RadioButton rbBurnSubtitle,
      @NonNull RadioButton rbExternalSubtitle, @NonNull RadioButton rbMachineTranslation,
      @NonNull RadioButton rbMonolingual, @NonNull RadioButton rbSrtFormat,
      @NonNull RadioGroup rgProcessMode, @NonNull RadioGroup rgSubtitleFormat,
      @NonNull RadioGroup rgSubtitleMode, @NonNull RadioGroup rgTranslationEngine,
      @NonNull SeekBar sbCrf, @NonNull SeekBar sbFontSize, @NonNull SeekBar sbThreadCount,
      @NonNull Spinner spinnerTargetLang, @NonNull TextView tvCrf, @NonNull TextView tvFontSize,
      @NonNull TextView tvModelStatus, @NonNull TextView tvModelStatus2,
      @NonNull TextView tvThreadCount) {
    this.rootView = rootView;
    this.btnManageModels = btnManageModels;
    this.cbKeepSubtitle = cbKeepSubtitle;
    this.cbNeedTranslate = cbNeedTranslate;
    this.llCrfSettings = llCrfSettings;
    this.llThreadSettings = llThreadSettings;
    this.llTranslateOptions = llTranslateOptions;
    this.rbAiTranslation = rbAiTranslation;
    this.rbAssFormat = rbAssFormat;
    this.rbBilingual = rbBilingual;
    this.rbBurnSubtitle = rbBurnSubtitle;
    this.rbExternalSubtitle = rbExternalSubtitle;
    this.rbMachineTranslation = rbMachineTranslation;
    this.rbMonolingual = rbMonolingual;
    this.rbSrtFormat = rbSrtFormat;
    this.rgProcessMode = rgProcessMode;
    this.rgSubtitleFormat = rgSubtitleFormat;
    this.rgSubtitleMode = rgSubtitleMode;
    this.rgTranslationEngine = rgTranslationEngine;
    this.sbCrf = sbCrf;
    this.sbFontSize = sbFontSize;
    this.sbThreadCount = sbThreadCount;
    this.spinnerTargetLang = spinnerTargetLang;
    this.tvCrf = tvCrf;
    this.tvFontSize = tvFontSize;
    this.tvModelStatus = tvModelStatus;
    this.tvModelStatus2 = tvModelStatus2;
    this.tvThreadCount = tvThreadCount;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAiVideoSensevoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent and no attaching, so the root's layout_ attributes are
    // not turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAiVideoSensevoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. With
    // attachToRoot false the call returns the root itself, which bind needs, and attaching is left
    // to the addView below.
    View root = inflater.inflate(R.layout.dialog_ai_video_sensevoice, parent, false);
    // A null parent with attachToParent set to true makes addView throw NullPointerException; with
    // false, a null parent is accepted.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAiVideoSensevoiceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup that returns null breaks out of this labeled block with id still set to that ID
    // and falls through to the error path after it; only a full pass reaches the return inside.
    // The check order is the field order. If rbSrtFormat and tvThreadCount were both absent, the
    // exception would name rbSrtFormat, and once rbSrtFormat was added it would name
    // tvThreadCount.
    missingId: {
      id = R.id.btnManageModels;
      Button btnManageModels = ViewBindings.findChildViewById(rootView, id);
      if (btnManageModels == null) {
        break missingId;
      }

      id = R.id.cbKeepSubtitle;
      // If a view carrying this ID exists but is not a CheckBox, the implicit cast in this
      // assignment throws ClassCastException rather than taking the missing-ID path. The same
      // holds for every typed lookup here.
      CheckBox cbKeepSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (cbKeepSubtitle == null) {
        break missingId;
      }

      id = R.id.cbNeedTranslate;
      CheckBox cbNeedTranslate = ViewBindings.findChildViewById(rootView, id);
      if (cbNeedTranslate == null) {
        break missingId;
      }

      id = R.id.llCrfSettings;
      LinearLayout llCrfSettings = ViewBindings.findChildViewById(rootView, id);
      if (llCrfSettings == null) {
        break missingId;
      }

      id = R.id.llThreadSettings;
      LinearLayout llThreadSettings = ViewBindings.findChildViewById(rootView, id);
      if (llThreadSettings == null) {
        break missingId;
      }

      id = R.id.llTranslateOptions;
      LinearLayout llTranslateOptions = ViewBindings.findChildViewById(rootView, id);
      if (llTranslateOptions == null) {
        break missingId;
      }

      id = R.id.rbAiTranslation;
      RadioButton rbAiTranslation = ViewBindings.findChildViewById(rootView, id);
      if (rbAiTranslation == null) {
        break missingId;
      }

      id = R.id.rbAssFormat;
      RadioButton rbAssFormat = ViewBindings.findChildViewById(rootView, id);
      if (rbAssFormat == null) {
        break missingId;
      }

      id = R.id.rbBilingual;
      RadioButton rbBilingual = ViewBindings.findChildViewById(rootView, id);
      if (rbBilingual == null) {
        break missingId;
      }

      id = R.id.rbBurnSubtitle;
      RadioButton rbBurnSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (rbBurnSubtitle == null) {
        break missingId;
      }

      id = R.id.rbExternalSubtitle;
      RadioButton rbExternalSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (rbExternalSubtitle == null) {
        break missingId;
      }

      id = R.id.rbMachineTranslation;
      RadioButton rbMachineTranslation = ViewBindings.findChildViewById(rootView, id);
      if (rbMachineTranslation == null) {
        break missingId;
      }

      id = R.id.rbMonolingual;
      RadioButton rbMonolingual = ViewBindings.findChildViewById(rootView, id);
      if (rbMonolingual == null) {
        break missingId;
      }

      id = R.id.rbSrtFormat;
      RadioButton rbSrtFormat = ViewBindings.findChildViewById(rootView, id);
      if (rbSrtFormat == null) {
        break missingId;
      }

      // Groups and buttons are resolved independently. bind checks only that each ID exists under
      // the root, not that rbBurnSubtitle or any other RadioButton sits inside a particular
      // RadioGroup.
      id = R.id.rgProcessMode;
      RadioGroup rgProcessMode = ViewBindings.findChildViewById(rootView, id);
      if (rgProcessMode == null) {
        break missingId;
      }

      id = R.id.rgSubtitleFormat;
      RadioGroup rgSubtitleFormat = ViewBindings.findChildViewById(rootView, id);
      if (rgSubtitleFormat == null) {
        break missingId;
      }

      id = R.id.rgSubtitleMode;
      RadioGroup rgSubtitleMode = ViewBindings.findChildViewById(rootView, id);
      if (rgSubtitleMode == null) {
        break missingId;
      }

      id = R.id.rgTranslationEngine;
      RadioGroup rgTranslationEngine = ViewBindings.findChildViewById(rootView, id);
      if (rgTranslationEngine == null) {
        break missingId;
      }

      id = R.id.sbCrf;
      SeekBar sbCrf = ViewBindings.findChildViewById(rootView, id);
      if (sbCrf == null) {
        break missingId;
      }

      id = R.id.sbFontSize;
      SeekBar sbFontSize = ViewBindings.findChildViewById(rootView, id);
      if (sbFontSize == null) {
        break missingId;
      }

      id = R.id.sbThreadCount;
      SeekBar sbThreadCount = ViewBindings.findChildViewById(rootView, id);
      if (sbThreadCount == null) {
        break missingId;
      }

      id = R.id.spinnerTargetLang;
      Spinner spinnerTargetLang = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTargetLang == null) {
        break missingId;
      }

      id = R.id.tvCrf;
      TextView tvCrf = ViewBindings.findChildViewById(rootView, id);
      if (tvCrf == null) {
        break missingId;
      }

      id = R.id.tvFontSize;
      TextView tvFontSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSize == null) {
        break missingId;
      }

      id = R.id.tvModelStatus;
      TextView tvModelStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvModelStatus == null) {
        break missingId;
      }

      id = R.id.tvModelStatus2;
      TextView tvModelStatus2 = ViewBindings.findChildViewById(rootView, id);
      if (tvModelStatus2 == null) {
        break missingId;
      }

      id = R.id.tvThreadCount;
      TextView tvThreadCount = ViewBindings.findChildViewById(rootView, id);
      if (tvThreadCount == null) {
        break missingId;
      }

      // Only reached when all lookups succeed; a root that is not a ScrollView throws
      // ClassCastException at this cast.
      return new DialogAiVideoSensevoiceBinding((ScrollView) rootView, btnManageModels,
          cbKeepSubtitle, cbNeedTranslate, llCrfSettings, llThreadSettings, llTranslateOptions,
          rbAiTranslation, rbAssFormat, rbBilingual, rbBurnSubtitle, rbExternalSubtitle,
          rbMachineTranslation, rbMonolingual, rbSrtFormat, rgProcessMode, rgSubtitleFormat,
          rgSubtitleMode, rgTranslationEngine, sbCrf, sbFontSize, sbThreadCount, spinnerTargetLang,
          tvCrf, tvFontSize, tvModelStatus, tvModelStatus2, tvThreadCount);
    }
    // getResourceName gives the package:type/entry form of the ID, for example one ending in
    // id/tvModelStatus2, so the NullPointerException message names the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
