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

/**
 * Gives typed access to the rename dialog: a LinearLayout root holding a text input field and a
 * TextInputLayout. Instances come from inflate, which builds the view tree and passes it to bind,
 * or from bind called directly on an existing view. Because bind resolves both children before
 * calling the private constructor, neither public field can be null.
 */
public final class DialogRenameFileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etFileName;

  @NonNull
  public final TextInputLayout inputLayout;

  private DialogRenameFileBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etFileName, @NonNull TextInputLayout inputLayout) {
    this.rootView = rootView;
    this.etFileName = etFileName;
    this.inputLayout = inputLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRenameFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRenameFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for the root's layout params, and the manual addView below performs
    // any attaching. That step throws when attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.dialog_rename_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRenameFileBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    // The edit text is searched before the input layout. If both are missing, the exception names
    // etFileName and inputLayout is never looked up.
    missingId: {
      id = R.id.etFileName;
      TextInputEditText etFileName = ViewBindings.findChildViewById(rootView, id);
      if (etFileName == null) {
        break missingId;
      }

      id = R.id.inputLayout;
      TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new DialogRenameFileBinding((LinearLayout) rootView, etFileName, inputLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
