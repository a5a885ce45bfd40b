/*
 * Binds the fg/bg list dialog, exposing its LinearLayout root, the Button btnModelManage and the
 * RecyclerView rvTasks. Both inflate overloads end in bind. If a child is absent, bind throws a
 * NullPointerException naming the first missing ID rather than returning a partly filled holder.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class DialogFgBgListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnModelManage;

  @NonNull
  public final RecyclerView rvTasks;

  private DialogFgBgListBinding(@NonNull LinearLayout rootView, @NonNull Button btnModelManage,
      @NonNull RecyclerView rvTasks) {
    this.rootView = rootView;
    this.btnModelManage = btnModelManage;
    this.rvTasks = rvTasks;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFgBgListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFgBgListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, parent only shapes the layout parameters. A true attachToParent
    // with a null parent throws in addView.
    View root = inflater.inflate(R.layout.dialog_fg_bg_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFgBgListBinding bind(@NonNull View rootView) {
    int id;
    // btnModelManage is checked before rvTasks, so when both are missing the message reports
    // btnModelManage.
    missingId: {
      id = R.id.btnModelManage;
      Button btnModelManage = ViewBindings.findChildViewById(rootView, id);
      if (btnModelManage == null) {
        break missingId;
      }

      id = R.id.rvTasks;
      RecyclerView rvTasks = ViewBindings.findChildViewById(rootView, id);
      if (rvTasks == null) {
        break missingId;
      }

      // The cast requires the inflated or supplied root to be a LinearLayout; any other type
      // throws ClassCastException.
      return new DialogFgBgListBinding((LinearLayout) rootView, btnModelManage, rvTasks);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
