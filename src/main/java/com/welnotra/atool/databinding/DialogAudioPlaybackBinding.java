/*
 * Gives typed references to the root LinearLayout of R.layout.dialog_audio_playback and to its
 * containerLayout and progressBar views. Both inflate methods inflate the layout and pass the root
 * to bind. bind throws if either view is absent and otherwise builds the instance.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class DialogAudioPlaybackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout containerLayout;

  @NonNull
  public final ProgressBar progressBar;

  private DialogAudioPlaybackBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout containerLayout, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.containerLayout = containerLayout;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAudioPlaybackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAudioPlaybackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the root, not the parent, is returned for bind. Attaching happens
    // in addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_audio_playback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAudioPlaybackBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A missing containerLayout is reported before a missing progressBar, since the first null
    // lookup breaks out with id set to its ID.
    missingId: {
      id = R.id.containerLayout;
      LinearLayout containerLayout = ViewBindings.findChildViewById(rootView, id);
      if (containerLayout == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Casting the root to LinearLayout happens after both lookups; any other root class throws
      // ClassCastException.
      return new DialogAudioPlaybackBinding((LinearLayout) rootView, containerLayout, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
