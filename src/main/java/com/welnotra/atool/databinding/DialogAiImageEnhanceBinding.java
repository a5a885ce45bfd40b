/*
 * Wraps the dialog_ai_image_enhance layout, exposing a model radio group with its description,
 * three seek bars for thread count, prepadding and tile size, a value text view for each, and a
 * model management button. inflate builds the tree and passes it to bind, or callers call bind on
 * a tree they already have. bind finds all nine required views before constructing anything and
 * throws, naming the first missing id, if one is absent.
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

public final class DialogAiImageEnhanceBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnManageModels;

  @NonNull
  public final RadioGroup radioGroupModel;

  /**
   * Each of the three seek bars has a matching value text view, but the binding does not link
   * them. Nothing here updates the text when a bar moves.
   */
  @NonNull
  public final SeekBar seekNumThreads;

  @NonNull
  public final SeekBar seekPrepadding;

  @NonNull
  public final SeekBar seekTileSize;

  @NonNull
  public final TextView tvModelDescription;

  @NonNull
  public final TextView tvNumThreadsValue;

  @NonNull
  public final TextView tvPrepaddingValue;

  @NonNull
  public final TextView tvTileSizeValue;

  /**
   * Private, so a binding only comes out of bind after all nine lookups have succeeded.
   */
  private DialogAiImageEnhanceBinding(@NonNull ScrollView rootView, @NonNull Button btnManageModels,
      @NonNull RadioGroup radioGroupModel, @NonNull SeekBar seekNumThreads,
      @NonNull SeekBar seekPrepadding, @NonNull SeekBar seekTileSize,
      @NonNull TextView tvModelDescription, @NonNull TextView tvNumThreadsValue,
      @NonNull TextView tvPrepaddingValue, @NonNull TextView tvTileSizeValue) {
    this.rootView = rootView;
    this.btnManageModels = btnManageModels;
    this.radioGroupModel = radioGroupModel;
    this.seekNumThreads = seekNumThreads;
    this.seekPrepadding = seekPrepadding;
    this.seekTileSize = seekTileSize;
    this.tvModelDescription = tvModelDescription;
    this.tvNumThreadsValue = tvNumThreadsValue;
    this.tvPrepaddingValue = tvPrepaddingValue;
    this.tvTileSizeValue = tvTileSizeValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView given to bind, not a fresh lookup, so it is the same object for the
    // binding's lifetime.
    return rootView;
  }

  @NonNull
  public static DialogAiImageEnhanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAiImageEnhanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root itself. A non-null parent only
    // contributes layout params at this step.
    View root = inflater.inflate(R.layout.dialog_ai_image_enhance, parent, false);
    // Attachment is manual and needs a non-null parent when requested, since addView is called on
    // it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAiImageEnhanceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Views are looked up in field order, with id reassigned before each search. A break therefore
    // leaves the earliest missing id: if seekPrepadding and tvTileSizeValue are both absent, the
    // error names seekPrepadding.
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

      // Assumes the root is a ScrollView. A different root type throws ClassCastException here,
      // after all lookups have passed.
      return new DialogAiImageEnhanceBinding((ScrollView) rootView, btnManageModels, radioGroupModel,
          seekNumThreads, seekPrepadding, seekTileSize, tvModelDescription, tvNumThreadsValue,
          tvPrepaddingValue, tvTileSizeValue);
    }
    // Resolves the numeric id to its resource name for the message. Only reachable when some
    // lookup above broke out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
