/*
 * Wraps the activity_custom layout so callers reach its ten named child views through typed final
 * fields instead of repeated lookups. Callers either inflate the layout, which hands the new tree
 * to bind, or pass an existing tree straight to bind. bind resolves every required view before
 * building the object, so a returned binding never holds a null field. A layout lacking any of
 * them fails with an exception naming the first absent id.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.welnotra.atool.R;

import io.github.rosemoe.sora.widget.CodeEditor;

public final class ActivityCustomBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnAddDefault;

  @NonNull
  public final ImageButton btnCloseLog;

  @NonNull
  public final ImageButton btnHelp;

  @NonNull
  public final ImageButton btnSaveLog;

  @NonNull
  public final ImageButton btnToggleWrap;

  @NonNull
  public final LinearLayout defaultView;

  @NonNull
  public final ProgressBar loadingOverlay;

  @NonNull
  public final LinearLayout logView;

  /**
   * Typed as the sora CodeEditor widget rather than a TextView, so callers use that editor's API
   * on it.
   */
  @NonNull
  public final CodeEditor tvLog;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ActivityCustomBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnAddDefault, @NonNull ImageButton btnCloseLog,
      @NonNull ImageButton btnHelp, @NonNull ImageButton btnSaveLog,
      @NonNull ImageButton btnToggleWrap, @NonNull LinearLayout defaultView,
      @NonNull ProgressBar loadingOverlay, @NonNull LinearLayout logView, @NonNull CodeEditor tvLog,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAddDefault = btnAddDefault;
    this.btnCloseLog = btnCloseLog;
    this.btnHelp = btnHelp;
    this.btnSaveLog = btnSaveLog;
    this.btnToggleWrap = btnToggleWrap;
    this.defaultView = defaultView;
    this.loadingOverlay = loadingOverlay;
    this.logView = logView;
    this.tvLog = tvLog;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCustomBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and stays detached until the caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCustomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attaching, so the call returns the
    // layout's own root rather than the parent. A non-null parent still supplies layout params for
    // it.
    View root = inflater.inflate(R.layout.activity_custom, parent, false);
    // Attaching is done by hand after inflation. With attachToParent true, the parent must be
    // non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCustomBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id before searching, so breaking out of this labeled block leaves id
    // set to the first view not found. Lookups run in field order: with btnHelp and tvTitle both
    // absent, the message names btnHelp.
    missingId: {
      id = R.id.btnAddDefault;
      MaterialButton btnAddDefault = ViewBindings.findChildViewById(rootView, id);
      if (btnAddDefault == null) {
        break missingId;
      }

      id = R.id.btnCloseLog;
      ImageButton btnCloseLog = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseLog == null) {
        break missingId;
      }

      id = R.id.btnHelp;
      ImageButton btnHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnHelp == null) {
        break missingId;
      }

      id = R.id.btnSaveLog;
      ImageButton btnSaveLog = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveLog == null) {
        break missingId;
      }

      id = R.id.btnToggleWrap;
      ImageButton btnToggleWrap = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleWrap == null) {
        break missingId;
      }

      id = R.id.defaultView;
      LinearLayout defaultView = ViewBindings.findChildViewById(rootView, id);
      if (defaultView == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      ProgressBar loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.logView;
      LinearLayout logView = ViewBindings.findChildViewById(rootView, id);
      if (logView == null) {
        break missingId;
      }

      id = R.id.tvLog;
      CodeEditor tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout. Any other root type raises
      // ClassCastException here rather than the missing-view error.
      return new ActivityCustomBinding((FrameLayout) rootView, btnAddDefault, btnCloseLog, btnHelp,
          btnSaveLog, btnToggleWrap, defaultView, loadingOverlay, logView, tvLog, tvTitle);
    }
    // Reached only through a break. It turns the recorded numeric id into its full resource name
    // so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
