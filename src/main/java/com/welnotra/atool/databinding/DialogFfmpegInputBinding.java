/*
 * Binds the ffmpeg-input dialog layout: a LinearLayout root, a Material TextInputLayout and the
 * TextInputEditText etCommand. Both inflate overloads create the views and delegate to bind, which
 * resolves both children by ID before constructing the holder.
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
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.R;

public final class DialogFfmpegInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etCommand;

  @NonNull
  public final TextInputLayout textInputLayout;

  private DialogFfmpegInputBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etCommand, @NonNull TextInputLayout textInputLayout) {
    this.rootView = rootView;
    this.etCommand = etCommand;
    this.textInputLayout = textInputLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFfmpegInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFfmpegInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching. If attachToParent is true, parent must be non-null,
    // or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_ffmpeg_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFfmpegInputBinding bind(@NonNull View rootView) {
    int id;
    // etCommand is looked up first, so if neither view exists the error names etCommand. Nothing
    // is returned until textInputLayout has also been found.
    missingId: {
      id = R.id.etCommand;
      TextInputEditText etCommand = ViewBindings.findChildViewById(rootView, id);
      if (etCommand == null) {
        break missingId;
      }

      id = R.id.textInputLayout;
      TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayout == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise the cast throws ClassCastException.
      return new DialogFfmpegInputBinding((LinearLayout) rootView, etCommand, textInputLayout);
    }
    // This code is reached only through a break, with id holding the ID of the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
