/*
 * Inflates item_fg_bg_task, whose root must be a LinearLayout, and binds two RadioGroup children
 * and a MaterialTextView into final fields. bind resolves them by id in the order rgBackground,
 * rgForeground, tvName and passes them by position to the private constructor. If a lookup finds
 * nothing, it throws with the resource name of the first missing id.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;
import com.welnotra.atool.R;

public final class ItemFgBgTaskBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioGroup rgBackground;

  @NonNull
  public final RadioGroup rgForeground;

  @NonNull
  public final MaterialTextView tvName;

  /**
   * Both RadioGroup parameters share a type, so the order rgBackground then rgForeground must
   * match the call in bind; reversing them compiles and crosses the two fields.
   */
  private ItemFgBgTaskBinding(@NonNull LinearLayout rootView, @NonNull RadioGroup rgBackground,
      @NonNull RadioGroup rgForeground, @NonNull MaterialTextView tvName) {
    this.rootView = rootView;
    this.rgBackground = rgBackground;
    this.rgForeground = rgForeground;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFgBgTaskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFgBgTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_fg_bg_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFgBgTaskBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.rgBackground;
      RadioGroup rgBackground = ViewBindings.findChildViewById(rootView, id);
      if (rgBackground == null) {
        break missingId;
      }

      id = R.id.rgForeground;
      RadioGroup rgForeground = ViewBindings.findChildViewById(rootView, id);
      if (rgForeground == null) {
        break missingId;
      }

      id = R.id.tvName;
      // findChildViewById is generic and takes its type from the variable it is assigned to. A
      // view with this id that is not a MaterialTextView therefore causes a ClassCastException
      // here rather than a null.
      MaterialTextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      return new ItemFgBgTaskBinding((LinearLayout) rootView, rgBackground, rgForeground, tvName);
    }
    // Reached only through a break; the resource name, not the raw int, goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
