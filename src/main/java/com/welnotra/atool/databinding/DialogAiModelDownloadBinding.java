/*
 * Wraps the dialog_ai_model_download layout, exposing a model list view, two progress bars, an
 * empty-state text and a progress text as typed fields. inflate creates the tree and delegates to
 * bind, which resolves all five views. bind throws naming the first missing id, so a built binding
 * never contains null.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class DialogAiModelDownloadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView listViewModels;

  /**
   * loadingProgress and progressBar are separate ProgressBar fields, each found by its own id. The
   * layout must contain both, or bind fails.
   */
  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvProgress;

  private DialogAiModelDownloadBinding(@NonNull LinearLayout rootView,
      @NonNull ListView listViewModels, @NonNull ProgressBar loadingProgress,
      @NonNull ProgressBar progressBar, @NonNull TextView tvEmpty, @NonNull TextView tvProgress) {
    this.rootView = rootView;
    this.listViewModels = listViewModels;
    this.loadingProgress = loadingProgress;
    this.progressBar = progressBar;
    this.tvEmpty = tvEmpty;
    this.tvProgress = tvProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAiModelDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the root is returned detached and without container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAiModelDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is this layout's LinearLayout root. If
    // attachToParent is true, the parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.dialog_ai_model_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAiModelDownloadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups go listViewModels, loadingProgress, progressBar, tvEmpty, tvProgress. A break keeps
    // the id of the first one not found, so a layout missing both tvEmpty and tvProgress is
    // reported as missing tvEmpty.
    missingId: {
      id = R.id.listViewModels;
      ListView listViewModels = ViewBindings.findChildViewById(rootView, id);
      if (listViewModels == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast; another root type raises
      // ClassCastException.
      return new DialogAiModelDownloadBinding((LinearLayout) rootView, listViewModels,
          loadingProgress, progressBar, tvEmpty, tvProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
