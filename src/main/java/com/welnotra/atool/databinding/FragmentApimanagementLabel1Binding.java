/*
 * Binds the fragment_apimanagement_label1 layout to typed fields. inflate builds the view tree and
 * hands its root to bind. bind finds an add button, a list view and an empty-state text under that
 * root, and fails if any of them is absent. Callers keep the returned object and reach the views
 * through its public fields and getRoot.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class FragmentApimanagementLabel1Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnAdd;

  @NonNull
  public final ListView lvJsonFiles;

  @NonNull
  public final TextView tvEmpty;

  private FragmentApimanagementLabel1Binding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnAdd, @NonNull ListView lvJsonFiles, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.lvJsonFiles = lvJsonFiles;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentApimanagementLabel1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentApimanagementLabel1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater give the root the parent's layout params without
    // attaching it; attaching happens just below, so attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_apimanagement_label1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentApimanagementLabel1Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id in id before searching, so a break leaves id on the first view not
    // found, and the error below names that view.
    missingId: {
      id = R.id.btn_add;
      ImageButton btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.lv_json_files;
      ListView lvJsonFiles = ViewBindings.findChildViewById(rootView, id);
      if (lvJsonFiles == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here instead of the missing-view error.
      return new FragmentApimanagementLabel1Binding((LinearLayout) rootView, btnAdd, lvJsonFiles,
          tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
