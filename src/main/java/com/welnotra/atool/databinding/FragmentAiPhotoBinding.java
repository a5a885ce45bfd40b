/*
 * Binds the fragment_ai_photo layout, exposing its RelativeLayout root and sixteen child views as
 * typed final fields: image buttons, linear and frame containers, a horizontal scroll view, image
 * views, a PhotoView, a progress bar and text views. Both inflate overloads inflate the layout and
 * pass the root to bind. bind looks up the ids one by one in a fixed order and constructs the
 * instance only if every lookup succeeds. Otherwise it throws a NullPointerException naming the
 * first id not found, so callers never get an instance with a null field.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.welnotra.atool.R;

/**
 * Instances are immutable and come only from bind; getRoot returns the RelativeLayout that callers
 * attach or display.
 */
public final class FragmentAiPhotoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton btnDownload;

  @NonNull
  public final ImageButton btnSave;

  @NonNull
  public final ImageButton btnSwitchLayer;

  @NonNull
  public final LinearLayout controlsContainer;

  @NonNull
  public final HorizontalScrollView hsSecondaryFunctions;

  @NonNull
  public final ImageView imageViewBackground;

  @NonNull
  public final ImageView imageViewForeground;

  @NonNull
  public final LinearLayout llPrimaryFunctions;

  @NonNull
  public final LinearLayout llProgress;

  @NonNull
  public final LinearLayout llSecondaryFunctions;

  @NonNull
  public final LinearLayout llTopBar;

  @NonNull
  public final FrameLayout photoContainer;

  /**
   * PhotoView comes from an external library; the layout must declare this id with that class or
   * the lookup's assignment throws ClassCastException.
   */
  @NonNull
  public final PhotoView photoViewBackground;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvLayerHint;

  @NonNull
  public final TextView tvProgress;

  /**
   * Private, with seventeen parameters in the same order as the fields; bind is its only caller,
   * so each argument is already known non-null.
   */
  private FragmentAiPhotoBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton btnDownload, @NonNull ImageButton btnSave,
      @NonNull ImageButton btnSwitchLayer, @NonNull LinearLayout controlsContainer,
      @NonNull HorizontalScrollView hsSecondaryFunctions,
      @NonNull ImageView imageViewBackground, @NonNull ImageView imageViewForeground,
      @NonNull LinearLayout llPrimaryFunctions, @NonNull LinearLayout llProgress,
      @NonNull LinearLayout llSecondaryFunctions, @NonNull LinearLayout llTopBar,
      @NonNull FrameLayout photoContainer, @NonNull PhotoView photoViewBackground,
      @NonNull ProgressBar progressBar, @NonNull TextView tvLayerHint,
      @NonNull TextView tvProgress) {
    this.rootView = rootView;
    this.btnDownload = btnDownload;
    this.btnSave = btnSave;
    this.btnSwitchLayer = btnSwitchLayer;
    this.controlsContainer = controlsContainer;
    this.hsSecondaryFunctions = hsSecondaryFunctions;
    this.imageViewBackground = imageViewBackground;
    this.imageViewForeground = imageViewForeground;
    this.llPrimaryFunctions = llPrimaryFunctions;
    this.llProgress = llProgress;
    this.llSecondaryFunctions = llSecondaryFunctions;
    this.llTopBar = llTopBar;
    this.photoContainer = photoContainer;
    this.photoViewBackground = photoViewBackground;
    this.progressBar = progressBar;
    this.tvLayerHint = tvLayerHint;
    this.tvProgress = tvProgress;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root's layout params are not derived from any container.
   */
  @NonNull
  public static FragmentAiPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true the parent must be non-null, since parent.addView is called on it
   * directly.
   */
  @NonNull
  public static FragmentAiPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the inflater returns the layout root rather than parent;
    // when attaching is requested, the addView below does it instead.
    View root = inflater.inflate(R.layout.fragment_ai_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a RelativeLayout whose subtree holds all sixteen ids, or the cast at the end
   * fails.
   */
  @NonNull
  public static FragmentAiPhotoBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    missingId: {
      id = R.id.btnDownload;
      ImageButton btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btnSave;
      ImageButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSwitchLayer;
      ImageButton btnSwitchLayer = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchLayer == null) {
        break missingId;
      }

      id = R.id.controlsContainer;
      LinearLayout controlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (controlsContainer == null) {
        break missingId;
      }

      id = R.id.hsSecondaryFunctions;
      // Lookups search every descendant of the root, so views are found whatever their nesting
      // depth inside containers.
      HorizontalScrollView hsSecondaryFunctions = ViewBindings.findChildViewById(rootView, id);
      if (hsSecondaryFunctions == null) {
        break missingId;
      }

      id = R.id.imageViewBackground;
      ImageView imageViewBackground = ViewBindings.findChildViewById(rootView, id);
      if (imageViewBackground == null) {
        break missingId;
      }

      id = R.id.imageViewForeground;
      ImageView imageViewForeground = ViewBindings.findChildViewById(rootView, id);
      if (imageViewForeground == null) {
        break missingId;
      }

      id = R.id.llPrimaryFunctions;
      LinearLayout llPrimaryFunctions = ViewBindings.findChildViewById(rootView, id);
      if (llPrimaryFunctions == null) {
        break missingId;
      }

      id = R.id.llProgress;
      LinearLayout llProgress = ViewBindings.findChildViewById(rootView, id);
      if (llProgress == null) {
        break missingId;
      }

      id = R.id.llSecondaryFunctions;
      LinearLayout llSecondaryFunctions = ViewBindings.findChildViewById(rootView, id);
      if (llSecondaryFunctions == null) {
        break missingId;
      }

      id = R.id.llTopBar;
      LinearLayout llTopBar = ViewBindings.findChildViewById(rootView, id);
      if (llTopBar == null) {
        break missingId;
      }

      id = R.id.photoContainer;
      FrameLayout photoContainer = ViewBindings.findChildViewById(rootView, id);
      if (photoContainer == null) {
        break missingId;
      }

      id = R.id.photoViewBackground;
      PhotoView photoViewBackground = ViewBindings.findChildViewById(rootView, id);
      if (photoViewBackground == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvLayerHint;
      TextView tvLayerHint = ViewBindings.findChildViewById(rootView, id);
      if (tvLayerHint == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeed; the RelativeLayout cast is the final
      // check.
      return new FragmentAiPhotoBinding((RelativeLayout) rootView, btnDownload, btnSave,
          btnSwitchLayer, controlsContainer, hsSecondaryFunctions, imageViewBackground,
          imageViewForeground, llPrimaryFunctions, llProgress, llSecondaryFunctions, llTopBar,
          photoContainer, photoViewBackground, progressBar, tvLayerHint, tvProgress);
    }
    // Example: if btnDownload through hsSecondaryFunctions are found but imageViewBackground is
    // not, id still holds R.id.imageViewBackground and the message names it, while
    // imageViewForeground and later ids are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    // Several missing views yield one exception for the first in check order; once that one is
    // present, the next may be reported.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
