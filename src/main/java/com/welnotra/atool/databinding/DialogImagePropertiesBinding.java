/*
 * Holds typed references to the six text views of the image properties dialog, under a
 * LinearLayout root, so callers can fill them without their own id lookups. inflate builds the
 * view tree and passes it to bind, and bind can also be called on a view inflated elsewhere. bind
 * resolves every required child before it calls the private constructor, so no instance ever
 * exists with a null field.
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

public final class DialogImagePropertiesBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, which returns the LinearLayout type rather than
   * a plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvDate;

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

  private DialogImagePropertiesBinding(@NonNull LinearLayout rootView, @NonNull TextView tvDate,
      @NonNull TextView tvFileName, @NonNull TextView tvFilePath, @NonNull TextView tvFileSize,
      @NonNull TextView tvFormat, @NonNull TextView tvResolution) {
    this.rootView = rootView;
    this.tvDate = tvDate;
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
  public static DialogImagePropertiesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImagePropertiesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater size the root from the parent's
    // layout params without adding it. A true attachToParent therefore needs a non-null parent, or
    // addView throws.
    View root = inflater.inflate(R.layout.dialog_image_properties, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImagePropertiesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    // Lookup order is date, name, path, size, format, resolution. If the layout lacks tvFileSize,
    // the first three lookups succeed, the exception reports tvFileSize, and the last two views
    // are never searched.
    missingId: {
      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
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

      // The cast requires the inflated root to be a LinearLayout; a different root type throws
      // ClassCastException after all six views were found.
      return new DialogImagePropertiesBinding((LinearLayout) rootView, tvDate, tvFileName,
          tvFilePath, tvFileSize, tvFormat, tvResolution);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so the message names
    // the absent layout entry rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
