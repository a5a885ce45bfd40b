/*
 * Holds the views of the dialog_custom_color layout: a LinearLayout root, a nested LinearLayout
 * and a plain EditText, each exposed as a final field. inflate builds the tree, and bind resolves
 * the two children by ID, throwing rather than returning a partial binding when either is absent.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class DialogCustomColorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout colorPreview;

  /**
   * A plain EditText, so the layout element with this ID may be an EditText or any subclass of it;
   * anything else fails the cast in bind.
   */
  @NonNull
  public final EditText etColorHex;

  private DialogCustomColorBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout colorPreview, @NonNull EditText etColorHex) {
    this.rootView = rootView;
    this.colorPreview = colorPreview;
    this.etColorHex = etColorHex;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCustomColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCustomColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and then added by hand when attachToParent is true; a null parent in that
    // case makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_custom_color, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCustomColorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.colorPreview;
      LinearLayout colorPreview = ViewBindings.findChildViewById(rootView, id);
      if (colorPreview == null) {
        break missingId;
      }

      id = R.id.etColorHex;
      EditText etColorHex = ViewBindings.findChildViewById(rootView, id);
      if (etColorHex == null) {
        break missingId;
      }

      return new DialogCustomColorBinding((LinearLayout) rootView, colorPreview, etColorHex);
    }
    // id still holds whichever of the two lookups failed, colorPreview being checked first, so its
    // resource name appears in the thrown message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
