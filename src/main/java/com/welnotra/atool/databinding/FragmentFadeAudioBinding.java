/*
 * Binds the fade-audio fragment layout. Its FrameLayout root contains play and save buttons, a
 * scrolling content area, loading and progress layouts, three SeekBars, a format Spinner, five
 * TextViews and an AudioWaveformView. inflate loads the layout without attaching it, adds it to a
 * parent only on request, and then calls bind, which resolves fifteen children by ID in a fixed
 * order. The binding is built only when every lookup succeeds. Otherwise bind throws a
 * NullPointerException carrying the resource name of the first view that is absent.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.AudioWaveformView;

/**
 * Each field is assigned once in the constructor and never replaced, so the references stay tied
 * to the view tree this binding was made from.
 */
public final class FragmentFadeAudioBinding implements ViewBinding {

  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnPlay;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final ScrollView contentLayout;

  @NonNull
  public final SeekBar fadeInSeekBar;

  @NonNull
  public final SeekBar fadeOutSeekBar;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final SeekBar positionSeekBar;

  @NonNull
  public final LinearLayout progressLayout;

  @NonNull
  public final Spinner spFormat;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFadeIn;

  @NonNull
  public final TextView tvFadeOut;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvPosition;

  @NonNull
  public final AudioWaveformView waveformView;

  /**
   * The parameter order must match the argument order in bind. Several parameters share a type
   * (three SeekBars, two LinearLayouts, five TextViews), so a swap would still compile.
   */
  private FragmentFadeAudioBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnPlay,
      @NonNull MaterialButton btnSave, @NonNull ScrollView contentLayout,
      @NonNull SeekBar fadeInSeekBar, @NonNull SeekBar fadeOutSeekBar,
      @NonNull LinearLayout loadingLayout, @NonNull SeekBar positionSeekBar,
      @NonNull LinearLayout progressLayout, @NonNull Spinner spFormat, @NonNull TextView tvDuration,
      @NonNull TextView tvFadeIn, @NonNull TextView tvFadeOut, @NonNull TextView tvFileName,
      @NonNull TextView tvPosition, @NonNull AudioWaveformView waveformView) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
    this.btnSave = btnSave;
    this.contentLayout = contentLayout;
    this.fadeInSeekBar = fadeInSeekBar;
    this.fadeOutSeekBar = fadeOutSeekBar;
    this.loadingLayout = loadingLayout;
    this.positionSeekBar = positionSeekBar;
    this.progressLayout = progressLayout;
    this.spFormat = spFormat;
    this.tvDuration = tvDuration;
    this.tvFadeIn = tvFadeIn;
    this.tvFadeOut = tvFadeOut;
    this.tvFileName = tvFileName;
    this.tvPosition = tvPosition;
    this.waveformView = waveformView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFadeAudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFadeAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attachToRoot, so root is the layout's own FrameLayout. A non-null parent
    // only supplies layout params until addView below.
    View root = inflater.inflate(R.layout.fragment_fade_audio, parent, false);
    if (attachToParent) {
      // Valid only with a non-null parent. If attachToParent is true and parent is null, this
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFadeAudioBinding bind(@NonNull View rootView) {
    // ID of the view being resolved. A break leaves it unchanged, so after the block it names the
    // view that failed.
    int id;
    missingId: {
      id = R.id.btnPlay;
      MaterialButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      ScrollView contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.fadeInSeekBar;
      SeekBar fadeInSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (fadeInSeekBar == null) {
        break missingId;
      }

      id = R.id.fadeOutSeekBar;
      SeekBar fadeOutSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (fadeOutSeekBar == null) {
        break missingId;
      }

      id = R.id.loadingLayout;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.positionSeekBar;
      SeekBar positionSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (positionSeekBar == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.spFormat;
      Spinner spFormat = ViewBindings.findChildViewById(rootView, id);
      if (spFormat == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvFadeIn;
      TextView tvFadeIn = ViewBindings.findChildViewById(rootView, id);
      if (tvFadeIn == null) {
        break missingId;
      }

      id = R.id.tvFadeOut;
      TextView tvFadeOut = ViewBindings.findChildViewById(rootView, id);
      if (tvFadeOut == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvPosition;
      TextView tvPosition = ViewBindings.findChildViewById(rootView, id);
      if (tvPosition == null) {
        break missingId;
      }

      id = R.id.waveformView;
      // The generic lookup casts to AudioWaveformView without checking. A view with this ID of any
      // other type fails with ClassCastException on this assignment instead of reaching the
      // missing-view path.
      AudioWaveformView waveformView = ViewBindings.findChildViewById(rootView, id);
      if (waveformView == null) {
        break missingId;
      }

      // Reached only after all fifteen checks pass. The cast of the root to FrameLayout throws
      // ClassCastException if the layout root has another type.
      return new FragmentFadeAudioBinding((FrameLayout) rootView, btnPlay, btnSave, contentLayout,
          fadeInSeekBar, fadeOutSeekBar, loadingLayout, positionSeekBar, progressLayout, spFormat,
          tvDuration, tvFadeIn, tvFadeOut, tvFileName, tvPosition, waveformView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example: with loadingLayout absent, the five lookups before it succeed, id is
    // R.id.loadingLayout, and that resource name is appended to the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
