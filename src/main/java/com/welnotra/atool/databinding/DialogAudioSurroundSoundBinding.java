/*
 * Wraps the dialog_audio_surround_sound layout, exposing its LinearLayout root plus a nested
 * LinearLayout container and a ProgressBar as final fields. Both inflate overloads funnel into
 * bind, so the same ID checks apply whether the caller inflates the layout here or passes an
 * already inflated tree.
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

public final class DialogAudioSurroundSoundBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout containerLayout;

  @NonNull
  public final ProgressBar progressBar;

  private DialogAudioSurroundSoundBinding(@NonNull LinearLayout rootView,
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
  public static DialogAudioSurroundSoundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAudioSurroundSoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView afterwards means bind always receives the inflated
    // root itself. The single-argument overload passes a null parent, so the inflater has no
    // parent to build the root's layout params from.
    View root = inflater.inflate(R.layout.dialog_audio_surround_sound, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAudioSurroundSoundBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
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

      return new DialogAudioSurroundSoundBinding((LinearLayout) rootView, containerLayout,
          progressBar);
    }
    // Control only arrives here through one of the breaks above. getResourceName turns the failing
    // integer ID into its package-qualified resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
