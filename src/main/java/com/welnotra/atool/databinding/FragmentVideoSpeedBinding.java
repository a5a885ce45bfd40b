/*
 * Holds typed references to the twenty views of the fragment_video_speed layout, whose root is a
 * FrameLayout, covering playback buttons, two seek bars, a range slider, a SurfaceView, region
 * controls and several labels. Callers get a binding through either inflate overload, both ending
 * in bind, or by calling bind on a tree they inflated themselves. bind looks up every view by id
 * in declaration order and either returns a binding with all fields non-null or throws a
 * NullPointerException naming the first id it could not find. Besides the root, the layout holds a
 * ScrollView and a separate FrameLayout as views found by id, each kept in its own field.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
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

public final class FragmentVideoSpeedBinding implements ViewBinding {
  /**
   * The layout root, distinct from the videoContainer FrameLayout below; callers reach it through
   * getRoot, which returns it typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Four of the five buttons are MaterialButtons and btnPlayOverlay is a plain ImageButton, so
   * code that styles them through MaterialButton methods cannot treat all five the same way.
   */
  @NonNull
  public final MaterialButton btnAddRegion;

  @NonNull
  public final MaterialButton btnClearRegions;

  @NonNull
  public final MaterialButton btnPlay;

  @NonNull
  public final ImageButton btnPlayOverlay;

  @NonNull
  public final MaterialButton btnSave;

  /**
   * A ScrollView found by id inside the root, separate from the root itself.
   */
  @NonNull
  public final ScrollView contentLayout;

  @NonNull
  public final LinearLayout loadingLayout;

  /**
   * positionSeekBar and speedSeekBar are both SeekBars, as are the five TextViews below with one
   * another, so bind's type checks cannot catch swapped ids among them; a swap still binds and
   * shows up as wrong behaviour at run time.
   */
  @NonNull
  public final SeekBar positionSeekBar;

  @NonNull
  public final LinearLayout progressLayout;

  /**
   * A Material RangeSlider, so its values come as a list rather than as the single int progress
   * the SeekBar fields report.
   */
  @NonNull
  public final RangeSlider rangeSlider;

  @NonNull
  public final LinearLayout regionContainer;

  @NonNull
  public final SeekBar speedSeekBar;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvPosition;

  @NonNull
  public final TextView tvRegionEnd;

  @NonNull
  public final TextView tvRegionStart;

  @NonNull
  public final TextView tvSpeed;

  @NonNull
  public final FrameLayout videoContainer;

  /**
   * Private, so within this class only bind creates instances, and it passes a view for every
   * parameter only after checking each lookup for null.
   */
  private FragmentVideoSpeedBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnAddRegion, @NonNull MaterialButton btnClearRegions,
      @NonNull MaterialButton btnPlay, @NonNull ImageButton btnPlayOverlay,
      @NonNull MaterialButton btnSave, @NonNull ScrollView contentLayout,
      @NonNull LinearLayout loadingLayout, @NonNull SeekBar positionSeekBar,
      @NonNull LinearLayout progressLayout, @NonNull RangeSlider rangeSlider,
      @NonNull LinearLayout regionContainer, @NonNull SeekBar speedSeekBar,
      @NonNull SurfaceView surfaceView, @NonNull TextView tvDuration,
      @NonNull TextView tvFileName, @NonNull TextView tvPosition, @NonNull TextView tvRegionEnd,
      @NonNull TextView tvRegionStart, @NonNull TextView tvSpeed,
      @NonNull FrameLayout videoContainer) {
    this.rootView = rootView;
    this.btnAddRegion = btnAddRegion;
    this.btnClearRegions = btnClearRegions;
    this.btnPlay = btnPlay;
    this.btnPlayOverlay = btnPlayOverlay;
    this.btnSave = btnSave;
    this.contentLayout = contentLayout;
    this.loadingLayout = loadingLayout;
    this.positionSeekBar = positionSeekBar;
    this.progressLayout = progressLayout;
    this.rangeSlider = rangeSlider;
    this.regionContainer = regionContainer;
    this.speedSeekBar = speedSeekBar;
    this.surfaceView = surfaceView;
    this.tvDuration = tvDuration;
    this.tvFileName = tvFileName;
    this.tvPosition = tvPosition;
    this.tvRegionEnd = tvRegionEnd;
    this.tvRegionStart = tvRegionStart;
    this.tvSpeed = tvSpeed;
    this.videoContainer = videoContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoSpeedBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without parent layout params; the caller must add getRoot() to
    // a container before the views are shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoSpeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so root is the layout's FrameLayout rather than the parent; a
    // null parent together with attachToParent true makes addView throw.
    View root = inflater.inflate(R.layout.fragment_video_speed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoSpeedBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Twenty lookups run in the constructor's order, and id is reassigned before each one so that
    // after a break it names exactly the view that failed.
    missingId: {
      id = R.id.btnAddRegion;
      // Assigning to a MaterialButton variable casts the found view, so a plain Button at this id
      // throws ClassCastException rather than the missing-view error.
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

      id = R.id.btnPlayOverlay;
      ImageButton btnPlayOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayOverlay == null) {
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

      id = R.id.rangeSlider;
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

      // The SurfaceView is bound like any other view; obtaining and managing its surface is left
      // to the callers.
      id = R.id.surfaceView;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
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
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      // The same R.id.videoContainer name is bound as a LinearLayout in FragmentVideoCoverBinding;
      // here the view must be a FrameLayout or the assignment throws ClassCastException.
      id = R.id.videoContainer;
      FrameLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout and throws ClassCastException
      // otherwise.
      return new FragmentVideoSpeedBinding((FrameLayout) rootView, btnAddRegion, btnClearRegions,
          btnPlay, btnPlayOverlay, btnSave, contentLayout, loadingLayout, positionSeekBar,
          progressLayout, rangeSlider, regionContainer, speedSeekBar, surfaceView, tvDuration,
          tvFileName, tvPosition, tvRegionEnd, tvRegionStart, tvSpeed, videoContainer);
    }
    // For a layout whose views are all present except tvSpeed, nineteen checks pass, id is
    // R.id.tvSpeed at the break, and the message ends in id/tvSpeed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
