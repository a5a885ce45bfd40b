/*
 * Binds the layout_memory_float layout, a LinearLayout root holding four TextViews. Unlike the
 * other fields, memoryFloatContainer is not found by id: it is the root itself, so the same object
 * is stored in both rootView and memoryFloatContainer. inflate and bind share one path, and bind
 * reaches the constructor only once all four text views are found.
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

public final class LayoutMemoryFloatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView, so getRoot and this field are interchangeable, and changes made
   * through one show through the other.
   */
  @NonNull
  public final LinearLayout memoryFloatContainer;

  @NonNull
  public final TextView tvAppMemory;

  @NonNull
  public final TextView tvAvailableMemory;

  @NonNull
  public final TextView tvTotalMemory;

  @NonNull
  public final TextView tvUpdateTime;

  private LayoutMemoryFloatBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout memoryFloatContainer, @NonNull TextView tvAppMemory,
      @NonNull TextView tvAvailableMemory, @NonNull TextView tvTotalMemory,
      @NonNull TextView tvUpdateTime) {
    this.rootView = rootView;
    this.memoryFloatContainer = memoryFloatContainer;
    this.tvAppMemory = tvAppMemory;
    this.tvAvailableMemory = tvAvailableMemory;
    this.tvTotalMemory = tvTotalMemory;
    this.tvUpdateTime = tvUpdateTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMemoryFloatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMemoryFloatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_memory_float, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMemoryFloatBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // The container is the root view itself, so it is taken by cast rather than looked up. This
      // cast runs before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException before any missing view can be reported.
      LinearLayout memoryFloatContainer = (LinearLayout) rootView;

      id = R.id.tv_app_memory;
      TextView tvAppMemory = ViewBindings.findChildViewById(rootView, id);
      if (tvAppMemory == null) {
        break missingId;
      }

      id = R.id.tv_available_memory;
      TextView tvAvailableMemory = ViewBindings.findChildViewById(rootView, id);
      if (tvAvailableMemory == null) {
        break missingId;
      }

      id = R.id.tv_total_memory;
      TextView tvTotalMemory = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalMemory == null) {
        break missingId;
      }

      id = R.id.tv_update_time;
      TextView tvUpdateTime = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTime == null) {
        break missingId;
      }

      // rootView is cast a second time here; both casts yield the same object, which fills the
      // first two constructor arguments.
      return new LayoutMemoryFloatBinding((LinearLayout) rootView, memoryFloatContainer, tvAppMemory,
          tvAvailableMemory, tvTotalMemory, tvUpdateTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
