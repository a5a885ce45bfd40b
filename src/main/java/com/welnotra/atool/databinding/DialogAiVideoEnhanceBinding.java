/*
 * Gives typed references to the views of the R.layout.dialog_ai_video_enhance layout, whose root
 * is a ScrollView. Callers inflate the layout through either inflate method, or pass an already
 * inflated root to bind. inflate ends in bind, and bind ends in the private constructor. bind
 * resolves each required ID beneath the root and throws instead of building an instance if one is
 * absent, so a constructed object holds no null view fields.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class DialogAiVideoEnhanceBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. It is the view that bind received, cast to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnManageModels;

  @NonNull
  public final RadioGroup radioGroupModel;

  @NonNull
  public final SeekBar seekNumThreads;

  @NonNull
  public final SeekBar seekPrepadding;

  @NonNull
  public final SeekBar seekTileSize;

  @NonNull
  public final TextView tvEstimation;

  @NonNull
  public final TextView tvModelDescription;

  @NonNull
  public final TextView tvNumThreadsValue;

  @NonNull
  public final TextView tvPrepaddingValue;

  @NonNull
  public final TextView tvTileSizeValue;

  /**
   * Private so that instances come only from bind, after every argument has been checked for null.
   */
  private DialogAiVideoEnhanceBinding(@NonNull ScrollView rootView, @NonNull Button btnManageModels,
      @NonNull RadioGroup radioGroupModel, @NonNull SeekBar seekNumThreads,
      @NonNull SeekBar seekPrepadding, @NonNull SeekBar seekTileSize, @NonNull TextView tvEstimation,
      @NonNull TextView tvModelDescription, @NonNull TextView tvNumThreadsValue,
      @NonNull TextView tvPrepaddingValue, @NonNull TextView tvTileSizeValue) {
    this.rootView = rootView;
    this.btnManageModels = btnManageModels;
    this.radioGroupModel = radioGroupModel;
    this.seekNumThreads = seekNumThreads;
    this.seekPrepadding = seekPrepadding;
    this.seekTileSize = seekTileSize;
    this.tvEstimation = tvEstimation;
    this.tvModelDescription = tvModelDescription;
    this.tvNumThreadsValue = tvNumThreadsValue;
    this.tvPrepaddingValue = tvPrepaddingValue;
    this.tvTileSizeValue = tvTileSizeValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAiVideoEnhanceBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout params from, so the root's
    // layout_ attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAiVideoEnhanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching is requested. The parent only supplies layout
    // params here and the addView below does the attaching, so inflate returns the root that bind
    // needs rather than the parent.
    View root = inflater.inflate(R.layout.dialog_ai_video_enhance, parent, false);
    // Requires a non-null parent whenever attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAiVideoEnhanceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the ID that was
    // not found, landing on the error path below; only a full pass returns from inside. Lookups
    // run in field order, so if both btnManageModels and tvEstimation are absent, the message
    // names btnManageModels.
    missingId: {
      id = R.id.btnManageModels;
      Button btnManageModels = ViewBindings.findChildViewById(rootView, id);
      if (btnManageModels == null) {
        break missingId;
      }

      id = R.id.radioGroupModel;
      RadioGroup radioGroupModel = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupModel == null) {
        break missingId;
      }

      id = R.id.seekNumThreads;
      SeekBar seekNumThreads = ViewBindings.findChildViewById(rootView, id);
      if (seekNumThreads == null) {
        break missingId;
      }

      id = R.id.seekPrepadding;
      SeekBar seekPrepadding = ViewBindings.findChildViewById(rootView, id);
      if (seekPrepadding == null) {
        break missingId;
      }

      id = R.id.seekTileSize;
      SeekBar seekTileSize = ViewBindings.findChildViewById(rootView, id);
      if (seekTileSize == null) {
        break missingId;
      }

      id = R.id.tvEstimation;
      TextView tvEstimation = ViewBindings.findChildViewById(rootView, id);
      if (tvEstimation == null) {
        break missingId;
      }

      id = R.id.tvModelDescription;
      TextView tvModelDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvModelDescription == null) {
        break missingId;
      }

      id = R.id.tvNumThreadsValue;
      TextView tvNumThreadsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvNumThreadsValue == null) {
        break missingId;
      }

      id = R.id.tvPrepaddingValue;
      TextView tvPrepaddingValue = ViewBindings.findChildViewById(rootView, id);
      if (tvPrepaddingValue == null) {
        break missingId;
      }

      id = R.id.tvTileSizeValue;
      TextView tvTileSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTileSizeValue == null) {
        break missingId;
      }

      // The cast runs only after all lookups pass; a root of another class throws
      // ClassCastException here.
      return new DialogAiVideoEnhanceBinding((ScrollView) rootView, btnManageModels,
          radioGroupModel, seekNumThreads, seekPrepadding, seekTileSize, tvEstimation,
          tvModelDescription, tvNumThreadsValue, tvPrepaddingValue, tvTileSizeValue);
    }
    // Converts the numeric ID into its package:type/entry resource name, for example one ending in
    // id/seekTileSize, so the message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
