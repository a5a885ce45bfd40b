/*
 * Wraps the dialog_ai_audio_noisereduction layout, giving typed access to its model radio group,
 * chunk size seek bar, their two description texts and the model management button. Use inflate to
 * build a new tree or bind on a tree that already exists. Both end in bind, which either returns a
 * binding with all five views resolved or throws naming the missing id.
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

public final class DialogAiAudioNoisereductionBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnManageModels;

  @NonNull
  public final RadioGroup radioGroupModel;

  @NonNull
  public final SeekBar seekBarChunkSize;

  @NonNull
  public final TextView tvChunkSizeDescription;

  @NonNull
  public final TextView tvModelDescription;

  private DialogAiAudioNoisereductionBinding(@NonNull ScrollView rootView,
      @NonNull Button btnManageModels, @NonNull RadioGroup radioGroupModel,
      @NonNull SeekBar seekBarChunkSize, @NonNull TextView tvChunkSizeDescription,
      @NonNull TextView tvModelDescription) {
    this.rootView = rootView;
    this.btnManageModels = btnManageModels;
    this.radioGroupModel = radioGroupModel;
    this.seekBarChunkSize = seekBarChunkSize;
    this.tvChunkSizeDescription = tvChunkSizeDescription;
    this.tvModelDescription = tvModelDescription;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView that bind received, typed narrowly so callers need no cast.
    return rootView;
  }

  @NonNull
  public static DialogAiAudioNoisereductionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAiAudioNoisereductionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching. A non-null parent just lends layout params, and the explicit
    // addView below does the attaching, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_ai_audio_noisereduction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAiAudioNoisereductionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The five lookups run in field order, and each first records its id. The id left after a
    // break is therefore the earliest missing one, for example radioGroupModel when it and
    // seekBarChunkSize are both absent.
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

      id = R.id.seekBarChunkSize;
      SeekBar seekBarChunkSize = ViewBindings.findChildViewById(rootView, id);
      if (seekBarChunkSize == null) {
        break missingId;
      }

      id = R.id.tvChunkSizeDescription;
      TextView tvChunkSizeDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvChunkSizeDescription == null) {
        break missingId;
      }

      id = R.id.tvModelDescription;
      TextView tvModelDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvModelDescription == null) {
        break missingId;
      }

      // Requires the layout root to be a ScrollView; otherwise the cast fails with
      // ClassCastException.
      return new DialogAiAudioNoisereductionBinding((ScrollView) rootView, btnManageModels,
          radioGroupModel, seekBarChunkSize, tvChunkSizeDescription, tvModelDescription);
    }
    // Converts the recorded id to its resource name so the message shows a readable name rather
    // than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
