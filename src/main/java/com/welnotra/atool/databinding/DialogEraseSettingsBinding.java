/*
 * Binds the erase-settings dialog layout: a ScrollView root holding three SeekBar/TextView pairs
 * (brightnessThreshold, brushSize, colorThreshold), a GridLayout colorContainer with the
 * colorPreview view, a LinearLayout thresholdContainer, and maskModeText with toggleMaskModeBtn.
 * The inflate overloads create the view tree and pass it to bind. bind looks up all eleven
 * children by ID and hands them to the private constructor, so an instance exists only when every
 * view was found. The fields are public and final, so callers read views straight off the instance
 * after binding.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class DialogEraseSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final SeekBar brightnessThresholdSeekBar;

  @NonNull
  public final TextView brightnessThresholdText;

  @NonNull
  public final SeekBar brushSizeSeekBar;

  @NonNull
  public final TextView brushSizeText;

  @NonNull
  public final GridLayout colorContainer;

  /**
   * This field is typed only as View, so any view class with this ID is accepted, and callers get
   * only the base View API.
   */
  @NonNull
  public final View colorPreview;

  @NonNull
  public final SeekBar colorThresholdSeekBar;

  @NonNull
  public final TextView colorThresholdText;

  @NonNull
  public final TextView maskModeText;

  @NonNull
  public final LinearLayout thresholdContainer;

  @NonNull
  public final Button toggleMaskModeBtn;

  /**
   * Only bind can reach this constructor, and bind has null-checked every argument before calling
   * it.
   */
  private DialogEraseSettingsBinding(@NonNull ScrollView rootView,
      @NonNull SeekBar brightnessThresholdSeekBar, @NonNull TextView brightnessThresholdText,
      @NonNull SeekBar brushSizeSeekBar, @NonNull TextView brushSizeText,
      @NonNull GridLayout colorContainer, @NonNull View colorPreview,
      @NonNull SeekBar colorThresholdSeekBar, @NonNull TextView colorThresholdText,
      @NonNull TextView maskModeText, @NonNull LinearLayout thresholdContainer,
      @NonNull Button toggleMaskModeBtn) {
    this.rootView = rootView;
    this.brightnessThresholdSeekBar = brightnessThresholdSeekBar;
    this.brightnessThresholdText = brightnessThresholdText;
    this.brushSizeSeekBar = brushSizeSeekBar;
    this.brushSizeText = brushSizeText;
    this.colorContainer = colorContainer;
    this.colorPreview = colorPreview;
    this.colorThresholdSeekBar = colorThresholdSeekBar;
    this.colorThresholdText = colorThresholdText;
    this.maskModeText = maskModeText;
    this.thresholdContainer = thresholdContainer;
    this.toggleMaskModeBtn = toggleMaskModeBtn;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEraseSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, nothing is attached and no parent layout parameters are produced for the
    // root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEraseSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent, when given, only supplies layout parameters. The
    // explicit addView below does the attaching and throws a NullPointerException if the flag is
    // true but parent is null.
    View root = inflater.inflate(R.layout.dialog_erase_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEraseSettingsBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup jump to the shared error path with id still
    // holding the ID that failed. Lookups run in field order, so if both brushSizeText and
    // maskModeText are missing, the message names brushSizeText.
    missingId: {
      id = R.id.brightnessThresholdSeekBar;
      SeekBar brightnessThresholdSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (brightnessThresholdSeekBar == null) {
        break missingId;
      }

      id = R.id.brightnessThresholdText;
      TextView brightnessThresholdText = ViewBindings.findChildViewById(rootView, id);
      if (brightnessThresholdText == null) {
        break missingId;
      }

      id = R.id.brushSizeSeekBar;
      SeekBar brushSizeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (brushSizeSeekBar == null) {
        break missingId;
      }

      id = R.id.brushSizeText;
      TextView brushSizeText = ViewBindings.findChildViewById(rootView, id);
      if (brushSizeText == null) {
        break missingId;
      }

      id = R.id.colorContainer;
      // A view with this ID but a different class is not reported as missing; the assignment to
      // GridLayout throws ClassCastException instead.
      GridLayout colorContainer = ViewBindings.findChildViewById(rootView, id);
      if (colorContainer == null) {
        break missingId;
      }

      id = R.id.colorPreview;
      View colorPreview = ViewBindings.findChildViewById(rootView, id);
      if (colorPreview == null) {
        break missingId;
      }

      id = R.id.colorThresholdSeekBar;
      SeekBar colorThresholdSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (colorThresholdSeekBar == null) {
        break missingId;
      }

      id = R.id.colorThresholdText;
      TextView colorThresholdText = ViewBindings.findChildViewById(rootView, id);
      if (colorThresholdText == null) {
        break missingId;
      }

      id = R.id.maskModeText;
      TextView maskModeText = ViewBindings.findChildViewById(rootView, id);
      if (maskModeText == null) {
        break missingId;
      }

      id = R.id.thresholdContainer;
      LinearLayout thresholdContainer = ViewBindings.findChildViewById(rootView, id);
      if (thresholdContainer == null) {
        break missingId;
      }

      id = R.id.toggleMaskModeBtn;
      Button toggleMaskModeBtn = ViewBindings.findChildViewById(rootView, id);
      if (toggleMaskModeBtn == null) {
        break missingId;
      }

      // rootView is cast to ScrollView, so a layout with any other root type fails here with
      // ClassCastException.
      return new DialogEraseSettingsBinding((ScrollView) rootView, brightnessThresholdSeekBar,
          brightnessThresholdText, brushSizeSeekBar, brushSizeText, colorContainer, colorPreview,
          colorThresholdSeekBar, colorThresholdText, maskModeText, thresholdContainer,
          toggleMaskModeBtn);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
