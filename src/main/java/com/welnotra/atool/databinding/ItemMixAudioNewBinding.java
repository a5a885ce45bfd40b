/*
 * Inflates item_mix_audio_new, whose root must be a FrameLayout, and binds seven children into
 * final fields: an ImageView, two SeekBars and four TextViews. bind searches for them by id in the
 * order the constructor takes them and stops at the first one that returns null. It then throws a
 * NullPointerException carrying that id's resource name, and only when all seven are found is the
 * holder built.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class ItemMixAudioNewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivRemove;

  @NonNull
  public final SeekBar positionSeekBar;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPositionValue;

  @NonNull
  public final TextView tvVolume;

  @NonNull
  public final SeekBar volumeSeekBar;

  /**
   * Four TextView and two SeekBar parameters share types, so the order must match the call in bind
   * exactly. For example, swapping positionSeekBar and volumeSeekBar compiles and leaves each
   * field bound to the other bar.
   */
  private ItemMixAudioNewBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivRemove,
      @NonNull SeekBar positionSeekBar, @NonNull TextView tvDuration, @NonNull TextView tvName,
      @NonNull TextView tvPositionValue, @NonNull TextView tvVolume,
      @NonNull SeekBar volumeSeekBar) {
    this.rootView = rootView;
    this.ivRemove = ivRemove;
    this.positionSeekBar = positionSeekBar;
    this.tvDuration = tvDuration;
    this.tvName = tvName;
    this.tvPositionValue = tvPositionValue;
    this.tvVolume = tvVolume;
    this.volumeSeekBar = volumeSeekBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMixAudioNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMixAudioNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the FrameLayout root and attaching is left to addView,
    // so parent may be null only when attachToParent is false.
    View root = inflater.inflate(R.layout.item_mix_audio_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMixAudioNewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If ivRemove, positionSeekBar and tvDuration are found but tvName is missing, id holds
    // R.id.tvName at the break, and tvPositionValue, tvVolume and volumeSeekBar are never
    // searched.
    missingId: {
      id = R.id.ivRemove;
      ImageView ivRemove = ViewBindings.findChildViewById(rootView, id);
      if (ivRemove == null) {
        break missingId;
      }

      id = R.id.positionSeekBar;
      SeekBar positionSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (positionSeekBar == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvPositionValue;
      TextView tvPositionValue = ViewBindings.findChildViewById(rootView, id);
      if (tvPositionValue == null) {
        break missingId;
      }

      id = R.id.tvVolume;
      TextView tvVolume = ViewBindings.findChildViewById(rootView, id);
      if (tvVolume == null) {
        break missingId;
      }

      id = R.id.volumeSeekBar;
      SeekBar volumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (volumeSeekBar == null) {
        break missingId;
      }

      // The FrameLayout cast throws ClassCastException when bind gets a root of another type,
      // before any field is set.
      return new ItemMixAudioNewBinding((FrameLayout) rootView, ivRemove, positionSeekBar,
          tvDuration, tvName, tvPositionValue, tvVolume, volumeSeekBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
