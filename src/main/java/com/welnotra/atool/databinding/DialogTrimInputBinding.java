/*
 * Resolves the twelve views of the dialog_trim_input layout once and keeps them as typed final
 * fields, with the LinearLayout root returned by getRoot. Both inflate overloads inflate that
 * layout and hand its root to bind. bind looks up each id in a fixed order and calls the private
 * constructor only when every lookup succeeds. A missing id ends binding with a
 * NullPointerException naming it, so no instance ever has a null field.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.R;

/**
 * Fields are public final and assigned once, so callers read the views directly without their own
 * findViewById calls.
 */
public final class DialogTrimInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etEnd;

  @NonNull
  public final TextInputEditText etSplitDuration;

  @NonNull
  public final TextInputEditText etStart;

  @NonNull
  public final FrameLayout layoutSeparate;

  @NonNull
  public final LinearLayout layoutSplit;

  @NonNull
  public final LinearLayout layoutUnified;

  @NonNull
  public final RecyclerView rvSeparate;

  @NonNull
  public final SwitchCompat switchMode;

  @NonNull
  public final SwitchCompat switchSplit;

  @NonNull
  public final TextInputLayout tilEnd;

  @NonNull
  public final TextInputLayout tilSplitDuration;

  @NonNull
  public final TextInputLayout tilStart;

  /**
   * Private, so bind is the only way to get an instance, and bind has already checked each
   * argument for null.
   */
  private DialogTrimInputBinding(@NonNull LinearLayout rootView, @NonNull TextInputEditText etEnd,
      @NonNull TextInputEditText etSplitDuration, @NonNull TextInputEditText etStart,
      @NonNull FrameLayout layoutSeparate, @NonNull LinearLayout layoutSplit,
      @NonNull LinearLayout layoutUnified, @NonNull RecyclerView rvSeparate,
      @NonNull SwitchCompat switchMode, @NonNull SwitchCompat switchSplit,
      @NonNull TextInputLayout tilEnd, @NonNull TextInputLayout tilSplitDuration,
      @NonNull TextInputLayout tilStart) {
    this.rootView = rootView;
    this.etEnd = etEnd;
    this.etSplitDuration = etSplitDuration;
    this.etStart = etStart;
    this.layoutSeparate = layoutSeparate;
    this.layoutSplit = layoutSplit;
    this.layoutUnified = layoutUnified;
    this.rvSeparate = rvSeparate;
    this.switchMode = switchMode;
    this.switchSplit = switchSplit;
    this.tilEnd = tilEnd;
    this.tilSplitDuration = tilSplitDuration;
    this.tilStart = tilStart;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTrimInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with true, parent.addView below is
   * called on it directly.
   */
  @NonNull
  public static DialogTrimInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout root that bind needs; parent
    // still lets the inflater derive layout params for that root.
    View root = inflater.inflate(R.layout.dialog_trim_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must itself be a LinearLayout whose subtree holds all twelve ids, or the cast at the
   * return throws ClassCastException.
   */
  @NonNull
  public static DialogTrimInputBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    missingId: {
      id = R.id.etEnd;
      // The result is assigned to the declared type, so a view with this id but another class
      // throws ClassCastException instead of being reported missing.
      TextInputEditText etEnd = ViewBindings.findChildViewById(rootView, id);
      if (etEnd == null) {
        break missingId;
      }

      id = R.id.etSplitDuration;
      TextInputEditText etSplitDuration = ViewBindings.findChildViewById(rootView, id);
      if (etSplitDuration == null) {
        break missingId;
      }

      id = R.id.etStart;
      TextInputEditText etStart = ViewBindings.findChildViewById(rootView, id);
      if (etStart == null) {
        break missingId;
      }

      id = R.id.layoutSeparate;
      FrameLayout layoutSeparate = ViewBindings.findChildViewById(rootView, id);
      if (layoutSeparate == null) {
        break missingId;
      }

      id = R.id.layoutSplit;
      LinearLayout layoutSplit = ViewBindings.findChildViewById(rootView, id);
      if (layoutSplit == null) {
        break missingId;
      }

      id = R.id.layoutUnified;
      LinearLayout layoutUnified = ViewBindings.findChildViewById(rootView, id);
      if (layoutUnified == null) {
        break missingId;
      }

      id = R.id.rvSeparate;
      RecyclerView rvSeparate = ViewBindings.findChildViewById(rootView, id);
      if (rvSeparate == null) {
        break missingId;
      }

      id = R.id.switchMode;
      SwitchCompat switchMode = ViewBindings.findChildViewById(rootView, id);
      if (switchMode == null) {
        break missingId;
      }

      id = R.id.switchSplit;
      SwitchCompat switchSplit = ViewBindings.findChildViewById(rootView, id);
      if (switchSplit == null) {
        break missingId;
      }

      id = R.id.tilEnd;
      TextInputLayout tilEnd = ViewBindings.findChildViewById(rootView, id);
      if (tilEnd == null) {
        break missingId;
      }

      id = R.id.tilSplitDuration;
      TextInputLayout tilSplitDuration = ViewBindings.findChildViewById(rootView, id);
      if (tilSplitDuration == null) {
        break missingId;
      }

      id = R.id.tilStart;
      TextInputLayout tilStart = ViewBindings.findChildViewById(rootView, id);
      if (tilStart == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded; the LinearLayout cast is the last check.
      return new DialogTrimInputBinding((LinearLayout) rootView, etEnd, etSplitDuration, etStart,
          layoutSeparate, layoutSplit, layoutUnified, rvSeparate, switchMode, switchSplit, tilEnd,
          tilSplitDuration, tilStart);
    }
    // Example: if etEnd is found but etSplitDuration is not, id still holds R.id.etSplitDuration
    // here and the message names that resource; etStart and later ids are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    // Only one id is reported even when several are absent: the first in the order checked above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
