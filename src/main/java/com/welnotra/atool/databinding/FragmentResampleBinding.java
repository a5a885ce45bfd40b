/*
 * Holds typed references to the views of the layout R.layout.fragment_resample so callers avoid
 * repeated lookups. inflate loads that layout and hands its root to bind, or a caller passes an
 * already-inflated root to bind directly. bind checks fifteen required descendants one by one and
 * constructs an instance only when all are present, so every public field is non-null for the
 * object's whole life. The first absent view ends the search with an exception naming its
 * resource.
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

public final class FragmentResampleBinding implements ViewBinding {
  /**
   * The layout's top view, exposed only through getRoot. It is the same object bind received, cast
   * to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnPlay;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final ScrollView contentLayout;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final SeekBar positionSeekBar;

  @NonNull
  public final LinearLayout progressLayout;

  @NonNull
  public final Spinner spBitDepth;

  @NonNull
  public final Spinner spOutputFormat;

  @NonNull
  public final Spinner spSampleRate;

  @NonNull
  public final TextView tvCurrentBitDepth;

  @NonNull
  public final TextView tvCurrentSampleRate;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvPosition;

  @NonNull
  public final AudioWaveformView waveformView;

  /**
   * Private, so bind is the only way to build an instance and every argument has been found before
   * it is stored.
   */
  private FragmentResampleBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnPlay,
      @NonNull MaterialButton btnSave, @NonNull ScrollView contentLayout,
      @NonNull LinearLayout loadingLayout, @NonNull SeekBar positionSeekBar,
      @NonNull LinearLayout progressLayout, @NonNull Spinner spBitDepth,
      @NonNull Spinner spOutputFormat, @NonNull Spinner spSampleRate,
      @NonNull TextView tvCurrentBitDepth, @NonNull TextView tvCurrentSampleRate,
      @NonNull TextView tvDuration, @NonNull TextView tvFileName, @NonNull TextView tvPosition,
      @NonNull AudioWaveformView waveformView) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
    this.btnSave = btnSave;
    this.contentLayout = contentLayout;
    this.loadingLayout = loadingLayout;
    this.positionSeekBar = positionSeekBar;
    this.progressLayout = progressLayout;
    this.spBitDepth = spBitDepth;
    this.spOutputFormat = spOutputFormat;
    this.spSampleRate = spSampleRate;
    this.tvCurrentBitDepth = tvCurrentBitDepth;
    this.tvCurrentSampleRate = tvCurrentSampleRate;
    this.tvDuration = tvDuration;
    this.tvFileName = tvFileName;
    this.tvPosition = tvPosition;
    this.waveformView = waveformView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout type, narrowing the View type that the ViewBinding interface
    // declares.
    return rootView;
  }

  @NonNull
  public static FragmentResampleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must add getRoot() to a view
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentResampleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, which would make it return the parent instead of
    // the inflated root. The parent is still used for layout parameters, and attachment happens by
    // hand below.
    View root = inflater.inflate(R.layout.fragment_resample, parent, false);
    // A non-null parent is required when attachToParent is true, since parent is dereferenced
    // here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentResampleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the constructor and falling
    // through to the exception below.
    missingId: {
      // id is set before every lookup so it names the view being searched for. For example, if
      // btnPlay is found but btnSave is not, id holds R.id.btnSave at the break.
      id = R.id.btnPlay;
      // The generic return is cast implicitly on assignment, so a view under this ID that is not a
      // MaterialButton throws ClassCastException instead of breaking out.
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

      id = R.id.spBitDepth;
      Spinner spBitDepth = ViewBindings.findChildViewById(rootView, id);
      if (spBitDepth == null) {
        break missingId;
      }

      id = R.id.spOutputFormat;
      Spinner spOutputFormat = ViewBindings.findChildViewById(rootView, id);
      if (spOutputFormat == null) {
        break missingId;
      }

      id = R.id.spSampleRate;
      Spinner spSampleRate = ViewBindings.findChildViewById(rootView, id);
      if (spSampleRate == null) {
        break missingId;
      }

      id = R.id.tvCurrentBitDepth;
      TextView tvCurrentBitDepth = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentBitDepth == null) {
        break missingId;
      }

      id = R.id.tvCurrentSampleRate;
      TextView tvCurrentSampleRate = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentSampleRate == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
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
      AudioWaveformView waveformView = ViewBindings.findChildViewById(rootView, id);
      if (waveformView == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeed. The root must itself be a FrameLayout, or
      // this cast throws ClassCastException.
      return new FragmentResampleBinding((FrameLayout) rootView, btnPlay, btnSave, contentLayout,
          loadingLayout, positionSeekBar, progressLayout, spBitDepth, spOutputFormat, spSampleRate,
          tvCurrentBitDepth, tvCurrentSampleRate, tvDuration, tvFileName, tvPosition, waveformView);
    }
    // Turns the numeric ID into a readable name of the form package:id/entry, so the message
    // points at the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in lookup order is reported, even if several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
