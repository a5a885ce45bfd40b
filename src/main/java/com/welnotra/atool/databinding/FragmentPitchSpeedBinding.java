/*
 * Gives typed access to the views of the fragment_pitch_speed layout: four buttons, three seek
 * bars, a range slider, seven text views, three linear layouts and a scroll view, all under a
 * FrameLayout root. Either inflate overload builds the tree and passes its root to bind. bind
 * finds every view by ID in a fixed order and builds the binding only when all nineteen are
 * present; otherwise it throws, naming the first missing ID. The fields are final, so a binding
 * stays tied to one inflated tree.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.R;

public final class FragmentPitchSpeedBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnAddRegion;

  @NonNull
  public final MaterialButton btnClearRegions;

  @NonNull
  public final MaterialButton btnPlay;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final ScrollView contentLayout;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final SeekBar pitchSeekBar;

  @NonNull
  public final SeekBar positionSeekBar;

  @NonNull
  public final LinearLayout progressLayout;

  @NonNull
  public final RangeSlider rangeSlider;

  @NonNull
  public final LinearLayout regionContainer;

  @NonNull
  public final SeekBar speedSeekBar;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvPitch;

  @NonNull
  public final TextView tvPosition;

  @NonNull
  public final TextView tvRegionEnd;

  @NonNull
  public final TextView tvRegionStart;

  @NonNull
  public final TextView tvSpeed;

  /**
   * Parameters are taken in the order bind finds them. With seven TextView and three SeekBar
   * parameters, swapping two of the same type would still compile but wire the wrong view to a
   * field.
   */
  private FragmentPitchSpeedBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnAddRegion, @NonNull MaterialButton btnClearRegions,
      @NonNull MaterialButton btnPlay, @NonNull MaterialButton btnSave,
      @NonNull ScrollView contentLayout, @NonNull LinearLayout loadingLayout,
      @NonNull SeekBar pitchSeekBar, @NonNull SeekBar positionSeekBar,
      @NonNull LinearLayout progressLayout, @NonNull RangeSlider rangeSlider,
      @NonNull LinearLayout regionContainer, @NonNull SeekBar speedSeekBar,
      @NonNull TextView tvDuration, @NonNull TextView tvFileName, @NonNull TextView tvPitch,
      @NonNull TextView tvPosition, @NonNull TextView tvRegionEnd,
      @NonNull TextView tvRegionStart, @NonNull TextView tvSpeed) {
    this.rootView = rootView;
    this.btnAddRegion = btnAddRegion;
    this.btnClearRegions = btnClearRegions;
    this.btnPlay = btnPlay;
    this.btnSave = btnSave;
    this.contentLayout = contentLayout;
    this.loadingLayout = loadingLayout;
    this.pitchSeekBar = pitchSeekBar;
    this.positionSeekBar = positionSeekBar;
    this.progressLayout = progressLayout;
    this.rangeSlider = rangeSlider;
    this.regionContainer = regionContainer;
    this.speedSeekBar = speedSeekBar;
    this.tvDuration = tvDuration;
    this.tvFileName = tvFileName;
    this.tvPitch = tvPitch;
    this.tvPosition = tvPosition;
    this.tvRegionEnd = tvRegionEnd;
    this.tvRegionStart = tvRegionStart;
    this.tvSpeed = tvSpeed;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same FrameLayout on every call, the top of the tree that bind was given.
    return rootView;
  }

  @NonNull
  public static FragmentPitchSpeedBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root gets no container layout params and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPitchSpeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the call returns the layout root rather than parent
    // and bind can cast it. Attaching is done by hand just below.
    View root = inflater.inflate(R.layout.fragment_pitch_speed, parent, false);
    if (attachToParent) {
      // When attachToParent is true the parent must be non-null, or this throws
      // NullPointerException before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPitchSpeedBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      // The id variable is reassigned before each lookup, so a break leaves it on the view that
      // failed. With btnPlay absent, the first two lookups succeed and the message reports
      // btnPlay.
      id = R.id.btnAddRegion;
      MaterialButton btnAddRegion = ViewBindings.findChildViewById(rootView, id);
      if (btnAddRegion == null) {
        break missingId;
      }

      id = R.id.btnClearRegions;
      MaterialButton btnClearRegions = ViewBindings.findChildViewById(rootView, id);
      if (btnClearRegions == null) {
        break missingId;
      }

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
      // Here the ScrollView is a child found by ID, unlike the FrameLayout root, which is taken
      // from rootView by a cast below.
      ScrollView contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.loadingLayout;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.pitchSeekBar;
      SeekBar pitchSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (pitchSeekBar == null) {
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

      id = R.id.rangeSlider;
      // findChildViewById returns a generic type, so the declared RangeSlider type drives the
      // cast. A view with this ID of another class raises ClassCastException here rather than
      // yielding null.
      RangeSlider rangeSlider = ViewBindings.findChildViewById(rootView, id);
      if (rangeSlider == null) {
        break missingId;
      }

      id = R.id.regionContainer;
      LinearLayout regionContainer = ViewBindings.findChildViewById(rootView, id);
      if (regionContainer == null) {
        break missingId;
      }

      id = R.id.speedSeekBar;
      SeekBar speedSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (speedSeekBar == null) {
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

      id = R.id.tvPitch;
      TextView tvPitch = ViewBindings.findChildViewById(rootView, id);
      if (tvPitch == null) {
        break missingId;
      }

      id = R.id.tvPosition;
      TextView tvPosition = ViewBindings.findChildViewById(rootView, id);
      if (tvPosition == null) {
        break missingId;
      }

      id = R.id.tvRegionEnd;
      TextView tvRegionEnd = ViewBindings.findChildViewById(rootView, id);
      if (tvRegionEnd == null) {
        break missingId;
      }

      id = R.id.tvRegionStart;
      TextView tvRegionStart = ViewBindings.findChildViewById(rootView, id);
      if (tvRegionStart == null) {
        break missingId;
      }

      id = R.id.tvSpeed;
      // As the last lookup, tvSpeed is reported missing only when all eighteen earlier views were
      // found.
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups found a view. The FrameLayout cast fails with
      // ClassCastException if the layout root is another type.
      return new FragmentPitchSpeedBinding((FrameLayout) rootView, btnAddRegion,
          btnClearRegions, btnPlay, btnSave, contentLayout, loadingLayout, pitchSeekBar,
          positionSeekBar, progressLayout, rangeSlider, regionContainer, speedSeekBar, tvDuration,
          tvFileName, tvPitch, tvPosition, tvRegionEnd, tvRegionStart, tvSpeed);
    }
    // getResourceName gives the package:id/name form of the last id set, which names the absent
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
