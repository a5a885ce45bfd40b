/*
 * Gives typed access to the time input dialog: two text input fields, one for an end value and one
 * for a start value, under a LinearLayout root. inflate builds the view and forwards it to bind,
 * and bind can also be called on an existing view. bind finds both fields before constructing the
 * object, so callers never see a null field.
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

public final class DialogTimeInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etEnd;

  @NonNull
  public final TextInputEditText etStart;

  private DialogTimeInputBinding(@NonNull LinearLayout rootView, @NonNull TextInputEditText etEnd,
      @NonNull TextInputEditText etStart) {
    this.rootView = rootView;
    this.etEnd = etEnd;
    this.etStart = etStart;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTimeInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTimeInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, and attaching happens below. A true attachToParent
    // with a null parent throws there.
    View root = inflater.inflate(R.layout.dialog_time_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTimeInputBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    // etEnd is looked up before etStart, which is also the constructor's argument order. When both
    // are missing, only etEnd is named in the exception.
    missingId: {
      id = R.id.etEnd;
      TextInputEditText etEnd = ViewBindings.findChildViewById(rootView, id);
      if (etEnd == null) {
        break missingId;
      }

      id = R.id.etStart;
      TextInputEditText etStart = ViewBindings.findChildViewById(rootView, id);
      if (etStart == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new DialogTimeInputBinding((LinearLayout) rootView, etEnd, etStart);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
