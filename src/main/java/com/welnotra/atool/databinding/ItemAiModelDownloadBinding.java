/*
 * Holds typed references to the nine required child views of the item_ai_model_download layout,
 * whose root is a LinearLayout. Both inflate overloads lead to bind, which looks up each child by
 * ID in a fixed order and either builds the binding or throws an exception naming the first ID it
 * could not find. Every field is final and set once by the private constructor, so one binding
 * always refers to one inflated view tree.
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

public final class ItemAiModelDownloadBinding implements ViewBinding {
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

  private ItemAiModelDownloadBinding(@NonNull LinearLayout rootView, @NonNull Button btnAction,
      @NonNull Button btnDelete, @NonNull TextView tvModelCons, @NonNull TextView tvModelDescription,
      @NonNull TextView tvModelName, @NonNull TextView tvModelPros, @NonNull TextView tvModelSize,
      @NonNull TextView tvModelStatus, @NonNull TextView tvModelUsecase) {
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
    return rootView;
  }

  @NonNull
  public static ItemAiModelDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false means the new view is not attached and no parent is used to build
    // its layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAiModelDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, because inflate with true returns the parent rather than
    // the new root, and bind needs the root.
    View root = inflater.inflate(R.layout.item_ai_model_download, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAiModelDownloadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any break leaves this block, skips the return and reaches the throw, so the first missing
    // view in this order is the one reported.
    missingId: {
      id = R.id.btnAction;
      // Searches the views below rootView and returns null when no view has this ID.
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

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ItemAiModelDownloadBinding((LinearLayout) rootView, btnAction, btnDelete,
          tvModelCons, tvModelDescription, tvModelName, tvModelPros, tvModelSize, tvModelStatus,
          tvModelUsecase);
    }
    // Turns the numeric ID that ended the block into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
