/*
 * Inflates item_cutout_model_download, whose root must be a LinearLayout, and holds its nine bound
 * children, two Buttons and seven TextViews, as final fields. bind finds them one by one by id and
 * hands them to the private constructor in the same order. The first lookup that returns null
 * stops the search, and its id is the one named in the thrown exception. The holder keeps no other
 * state, so each inflate call yields a fresh view tree and a new holder.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class ItemCutoutModelDownloadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAction;

  @NonNull
  public final Button btnDelete;

  @NonNull
  public final TextView tvModelCons;

  @NonNull
  public final TextView tvModelDescription;

  @NonNull
  public final TextView tvModelName;

  @NonNull
  public final TextView tvModelPros;

  @NonNull
  public final TextView tvModelSize;

  @NonNull
  public final TextView tvModelStatus;

  @NonNull
  public final TextView tvModelUsecase;

  /**
   * Arguments are taken by position, and seven of them are TextViews, so swapping two would still
   * compile and silently point a field at the wrong view; keep this order in step with the call in
   * bind.
   */
  private ItemCutoutModelDownloadBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAction, @NonNull Button btnDelete, @NonNull TextView tvModelCons,
      @NonNull TextView tvModelDescription, @NonNull TextView tvModelName,
      @NonNull TextView tvModelPros, @NonNull TextView tvModelSize, @NonNull TextView tvModelStatus,
      @NonNull TextView tvModelUsecase) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.btnDelete = btnDelete;
    this.tvModelCons = tvModelCons;
    this.tvModelDescription = tvModelDescription;
    this.tvModelName = tvModelName;
    this.tvModelPros = tvModelPros;
    this.tvModelSize = tvModelSize;
    this.tvModelStatus = tvModelStatus;
    this.tvModelUsecase = tvModelUsecase;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout given at construction; callers attach this view, not one of its
    // children, to a container.
    return rootView;
  }

  @NonNull
  public static ItemCutoutModelDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCutoutModelDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the inflater the parent while passing false for its own attach flag makes the root
    // use layout params that fit that parent, and leaves adding it to the addView below. So
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_cutout_model_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCutoutModelDownloadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before every lookup, so on a break it holds the id of the view just found
    // missing. If tvModelStatus is missing, the seven earlier lookups succeeded, and
    // tvModelUsecase is never searched.
    missingId: {
      id = R.id.btnAction;
      Button btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      Button btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.tvModelCons;
      TextView tvModelCons = ViewBindings.findChildViewById(rootView, id);
      if (tvModelCons == null) {
        break missingId;
      }

      id = R.id.tvModelDescription;
      TextView tvModelDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvModelDescription == null) {
        break missingId;
      }

      id = R.id.tvModelName;
      TextView tvModelName = ViewBindings.findChildViewById(rootView, id);
      if (tvModelName == null) {
        break missingId;
      }

      id = R.id.tvModelPros;
      TextView tvModelPros = ViewBindings.findChildViewById(rootView, id);
      if (tvModelPros == null) {
        break missingId;
      }

      id = R.id.tvModelSize;
      TextView tvModelSize = ViewBindings.findChildViewById(rootView, id);
      if (tvModelSize == null) {
        break missingId;
      }

      id = R.id.tvModelStatus;
      TextView tvModelStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvModelStatus == null) {
        break missingId;
      }

      id = R.id.tvModelUsecase;
      TextView tvModelUsecase = ViewBindings.findChildViewById(rootView, id);
      if (tvModelUsecase == null) {
        break missingId;
      }

      return new ItemCutoutModelDownloadBinding((LinearLayout) rootView, btnAction, btnDelete,
          tvModelCons, tvModelDescription, tvModelName, tvModelPros, tvModelSize, tvModelStatus,
          tvModelUsecase);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // shows a readable resource name rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
