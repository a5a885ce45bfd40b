/*
 * Wraps the dialog for naming a file of arbitrary type: a LinearLayout root with one text input
 * for the extension and another for the name. inflate creates the view tree and forwards it to
 * bind. bind can also be used on an existing view, and it returns an instance only once both
 * fields are found.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.R;

public final class DialogOtherFileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etFileExtension;

  @NonNull
  public final TextInputEditText etFileName;

  private DialogOtherFileBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etFileExtension, @NonNull TextInputEditText etFileName) {
    this.rootView = rootView;
    this.etFileExtension = etFileExtension;
    this.etFileName = etFileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOtherFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOtherFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attachToRoot false gives the root proper layout params
    // while leaving the add to this method. attachToParent true with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.dialog_other_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOtherFileBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    // The extension field is looked up before the name field, so when both are absent the message
    // names etFileExtension only.
    missingId: {
      id = R.id.etFileExtension;
      TextInputEditText etFileExtension = ViewBindings.findChildViewById(rootView, id);
      if (etFileExtension == null) {
        break missingId;
      }

      id = R.id.etFileName;
      TextInputEditText etFileName = ViewBindings.findChildViewById(rootView, id);
      if (etFileName == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new DialogOtherFileBinding((LinearLayout) rootView, etFileExtension, etFileName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
