/*
 * Wraps the four child views of the player_mini layout (close button, play button, seek bar and
 * title text), whose root must be a LinearLayout, so callers reach them as typed fields instead of
 * repeated lookups. Both inflate overloads inflate the layout, optionally add it to a parent, and
 * then hand the root to bind. bind looks up each child by id in a fixed order and builds the
 * binding only when all four are found; otherwise it throws a NullPointerException naming the
 * first missing id.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class PlayerMiniBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageButton btnClose;

  @NonNull
  public final AppCompatImageButton btnPlay;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView tvPlayerTitle;

  private PlayerMiniBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton btnClose, @NonNull AppCompatImageButton btnPlay,
      @NonNull SeekBar seekBar, @NonNull TextView tvPlayerTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnPlay = btnPlay;
    this.seekBar = seekBar;
    this.tvPlayerTitle = tvPlayerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerMiniBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerMiniBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes inflate return the layout's own root rather than
    // the parent, so bind receives the LinearLayout; attaching is done separately below.
    View root = inflater.inflate(R.layout.player_mini, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerMiniBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id before searching, so a break leaves id holding the first child
    // that was not found; later children are not checked.
    missingId: {
      id = R.id.btnClose;
      AppCompatImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnPlay;
      AppCompatImageButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.tvPlayerTitle;
      TextView tvPlayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new PlayerMiniBinding((LinearLayout) rootView, btnClose, btnPlay, seekBar,
          tvPlayerTitle);
    }
    // The resource name of the failed id goes into the exception message, so the error names the
    // missing view, not only a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
