/*
 * Inflates item_json_file, whose root must be a LinearLayout, and binds an ImageButton and a
 * TextView into final fields. bind looks up the two children by id and passes them to the
 * constructor, or throws an exception naming the first id not found.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class ItemJsonFileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnEdit;

  @NonNull
  public final TextView tvFileName;

  private ItemJsonFileBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnEdit,
      @NonNull TextView tvFileName) {
    this.rootView = rootView;
    this.btnEdit = btnEdit;
    this.tvFileName = tvFileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemJsonFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemJsonFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_json_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemJsonFileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The layout ids here are snake_case, btn_edit and tv_file_name, while the fields are
      // camelCase. Renaming an id in the layout changes the R constant used on this line and the
      // one below.
      id = R.id.btn_edit;
      ImageButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.tv_file_name;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      return new ItemJsonFileBinding((LinearLayout) rootView, btnEdit, tvFileName);
    }
    // getResourceName yields the package:type/entry form, so a missing tv_file_name appears by
    // name in the message instead of as a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
