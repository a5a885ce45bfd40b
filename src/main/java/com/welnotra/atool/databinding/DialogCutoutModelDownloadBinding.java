/*
 * Holds the cutout-model download dialog's LinearLayout root, a ListView and a ProgressBar as
 * public fields. Callers get an instance either from one of the two inflate methods, which both
 * end in bind, or by passing an existing view tree to bind. bind looks up each child by ID and
 * builds the holder only when every child is present.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class DialogCutoutModelDownloadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView listViewModels;

  @NonNull
  public final ProgressBar progressBar;

  private DialogCutoutModelDownloadBinding(@NonNull LinearLayout rootView,
      @NonNull ListView listViewModels, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.listViewModels = listViewModels;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCutoutModelDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCutoutModelDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view, so parent only supplies layout
    // parameters and the next step does the attaching. If attachToParent is true and parent is
    // null, addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_cutout_model_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCutoutModelDownloadBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, and the first missing view breaks out with id still naming it.
    // For example, if both views are absent, the error names listViewModels.
    missingId: {
      id = R.id.listViewModels;
      ListView listViewModels = ViewBindings.findChildViewById(rootView, id);
      if (listViewModels == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root type throws ClassCastException.
      return new DialogCutoutModelDownloadBinding((LinearLayout) rootView, listViewModels,
          progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
