/*
 * Binds the dialog_video_properties layout, giving typed access to its LinearLayout root and seven
 * TextView fields. The inflate overloads inflate the layout and call bind, which looks up each id
 * in turn and constructs the instance only after all seven are found. If any is absent, binding
 * fails with a NullPointerException that names the first missing id, so every field of a returned
 * instance is non-null.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class DialogVideoPropertiesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each TextView field is the view found in the inflated tree, so text set through it appears
   * directly in the layout.
   */
  @NonNull
  public final TextView tvBitrate;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvFilePath;

  @NonNull
  public final TextView tvFileSize;

  @NonNull
  public final TextView tvFormat;

  @NonNull
  public final TextView tvResolution;

  private DialogVideoPropertiesBinding(@NonNull LinearLayout rootView, @NonNull TextView tvBitrate,
      @NonNull TextView tvDuration, @NonNull TextView tvFileName, @NonNull TextView tvFilePath,
      @NonNull TextView tvFileSize, @NonNull TextView tvFormat, @NonNull TextView tvResolution) {
    this.rootView = rootView;
    this.tvBitrate = tvBitrate;
    this.tvDuration = tvDuration;
    this.tvFileName = tvFileName;
    this.tvFilePath = tvFilePath;
    this.tvFileSize = tvFileSize;
    this.tvFormat = tvFormat;
    this.tvResolution = tvResolution;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVideoPropertiesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach false and adds the root manually, so a true attachToParent needs a
   * non-null parent.
   */
  @NonNull
  public static DialogVideoPropertiesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_video_properties, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout whose subtree contains all seven ids, or the cast at the
   * return fails.
   */
  @NonNull
  public static DialogVideoPropertiesBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    missingId: {
      id = R.id.tvBitrate;
      // A view found under this id that is not a TextView makes the assignment throw
      // ClassCastException rather than reach the missing-id report.
      TextView tvBitrate = ViewBindings.findChildViewById(rootView, id);
      if (tvBitrate == null) {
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

      id = R.id.tvFilePath;
      TextView tvFilePath = ViewBindings.findChildViewById(rootView, id);
      if (tvFilePath == null) {
        break missingId;
      }

      id = R.id.tvFileSize;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      id = R.id.tvFormat;
      TextView tvFormat = ViewBindings.findChildViewById(rootView, id);
      if (tvFormat == null) {
        break missingId;
      }

      id = R.id.tvResolution;
      TextView tvResolution = ViewBindings.findChildViewById(rootView, id);
      if (tvResolution == null) {
        break missingId;
      }

      // Reached only after all seven lookups returned non-null.
      return new DialogVideoPropertiesBinding((LinearLayout) rootView, tvBitrate, tvDuration,
          tvFileName, tvFilePath, tvFileSize, tvFormat, tvResolution);
    }
    // Example: with tvBitrate and tvDuration present but tvFileName absent, id still holds
    // R.id.tvFileName and the message names it; tvFilePath and later ids are not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
