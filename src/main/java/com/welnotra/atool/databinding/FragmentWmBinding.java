/*
 * Holds typed references to the twelve views of the fragment_wm layout, rooted in a LinearLayout:
 * a configuration spinner with its title and management button, parse and download buttons, two
 * cards with their containers, two progress bars and a download status label. Both inflate
 * overloads end in bind, which looks every view up by id and either builds the binding with all
 * fields non-null or throws on the first id it cannot find. Unlike the other bindings shown, the
 * layout ids here are snake_case while the fields are camelCase, so btn_config_management feeds
 * btnConfigManagement.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.welnotra.atool.R;

public final class FragmentWmBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnConfigManagement;

  @NonNull
  public final MaterialButton btnDownload;

  @NonNull
  public final MaterialButton btnParse;

  /**
   * cardParams and cardResult are both MaterialCardViews, and paramsContainer and resultContainer
   * are both LinearLayouts, so bind cannot detect their ids being swapped in the layout.
   */
  @NonNull
  public final MaterialCardView cardParams;

  @NonNull
  public final MaterialCardView cardResult;

  @NonNull
  public final Spinner configSpinner;

  /**
   * downloadProgressBar and progressBar share the ProgressBar type and differ only by id,
   * download_progress_bar versus progress_bar; renaming either id in the layout requires the
   * matching lookup in bind to change too.
   */
  @NonNull
  public final ProgressBar downloadProgressBar;

  @NonNull
  public final LinearLayout paramsContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout resultContainer;

  @NonNull
  public final TextView tvConfigTitle;

  @NonNull
  public final TextView tvDownloadStatus;

  /**
   * Private, so within this class bind is the single source of instances, and it passes only views
   * that passed their null checks.
   */
  private FragmentWmBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnConfigManagement, @NonNull MaterialButton btnDownload,
      @NonNull MaterialButton btnParse, @NonNull MaterialCardView cardParams,
      @NonNull MaterialCardView cardResult, @NonNull Spinner configSpinner,
      @NonNull ProgressBar downloadProgressBar, @NonNull LinearLayout paramsContainer,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout resultContainer,
      @NonNull TextView tvConfigTitle, @NonNull TextView tvDownloadStatus) {
    this.rootView = rootView;
    this.btnConfigManagement = btnConfigManagement;
    this.btnDownload = btnDownload;
    this.btnParse = btnParse;
    this.cardParams = cardParams;
    this.cardResult = cardResult;
    this.configSpinner = configSpinner;
    this.downloadProgressBar = downloadProgressBar;
    this.paramsContainer = paramsContainer;
    this.progressBar = progressBar;
    this.resultContainer = resultContainer;
    this.tvConfigTitle = tvConfigTitle;
    this.tvDownloadStatus = tvDownloadStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWmBinding inflate(@NonNull LayoutInflater inflater) {
    // The root stays detached and its layout_ attributes have no parent to apply them; the caller
    // must add getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching during inflation makes root the layout's own LinearLayout rather than the
    // parent; a null parent with attachToParent true makes addView throw.
    View root = inflater.inflate(R.layout.fragment_wm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWmBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Lookups run in the constructor's order with id reassigned before each one, so when several
    // views are absent the first in this order is the one reported.
    missingId: {
      // The lookup uses the snake_case resource name; the camelCase field name is not what bind
      // searches for, so renaming only the field leaves bind unchanged, while renaming the id in
      // the layout breaks this line.
      id = R.id.btn_config_management;
      ImageButton btnConfigManagement = ViewBindings.findChildViewById(rootView, id);
      if (btnConfigManagement == null) {
        break missingId;
      }

      id = R.id.btn_download;
      MaterialButton btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btn_parse;
      MaterialButton btnParse = ViewBindings.findChildViewById(rootView, id);
      if (btnParse == null) {
        break missingId;
      }

      id = R.id.card_params;
      MaterialCardView cardParams = ViewBindings.findChildViewById(rootView, id);
      if (cardParams == null) {
        break missingId;
      }

      id = R.id.card_result;
      MaterialCardView cardResult = ViewBindings.findChildViewById(rootView, id);
      if (cardResult == null) {
        break missingId;
      }

      id = R.id.config_spinner;
      // Assigning to a Spinner variable casts the found view, so a different widget class at
      // config_spinner throws ClassCastException rather than the missing-view error.
      Spinner configSpinner = ViewBindings.findChildViewById(rootView, id);
      if (configSpinner == null) {
        break missingId;
      }

      id = R.id.download_progress_bar;
      ProgressBar downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressBar == null) {
        break missingId;
      }

      id = R.id.params_container;
      LinearLayout paramsContainer = ViewBindings.findChildViewById(rootView, id);
      if (paramsContainer == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.result_container;
      LinearLayout resultContainer = ViewBindings.findChildViewById(rootView, id);
      if (resultContainer == null) {
        break missingId;
      }

      id = R.id.tv_config_title;
      TextView tvConfigTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvConfigTitle == null) {
        break missingId;
      }

      id = R.id.tv_download_status;
      TextView tvDownloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadStatus == null) {
        break missingId;
      }

      // The cast needs the layout root to be a LinearLayout and throws ClassCastException
      // otherwise.
      return new FragmentWmBinding((LinearLayout) rootView, btnConfigManagement, btnDownload,
          btnParse, cardParams, cardResult, configSpinner, downloadProgressBar, paramsContainer,
          progressBar, resultContainer, tvConfigTitle, tvDownloadStatus);
    }
    // For a layout without btn_parse, the first two checks pass, id equals R.id.btn_parse at the
    // break, and the message ends in id/btn_parse, using the snake_case name and not the field
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
