/*
 * Wraps the name input dialog, a LinearLayout holding one text input field exposed as etFileName.
 * inflate builds the view and routes it through bind, which checks that the single required child
 * exists before building the instance.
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

public final class DialogNameInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etFileName;

  private DialogNameInputBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etFileName) {
    this.rootView = rootView;
    this.etFileName = etFileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNameInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNameInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params; attaching happens in the next step, and it needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_name_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNameInputBinding bind(@NonNull View rootView) {
    // With only one child to find, a plain if replaces the labeled block used by the multi-view
    // bindings; a missing etFileName throws with its resource name.
    int id = R.id.etFileName;
    TextInputEditText etFileName = ViewBindings.findChildViewById(rootView, id);
    if (etFileName == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // A root that is not a LinearLayout makes this cast throw ClassCastException.
    return new DialogNameInputBinding((LinearLayout) rootView, etFileName);
  }
}
