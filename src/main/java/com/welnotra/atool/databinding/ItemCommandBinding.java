/*
 * Inflates the item_command layout, whose root must be a LinearLayout, and binds its single
 * TextView child into a final field. Both inflate overloads end in bind, which looks the child up
 * by id and either builds the holder or throws an exception that names the missing id.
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

public final class ItemCommandBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvCommand;

  private ItemCommandBinding(@NonNull LinearLayout rootView, @NonNull TextView tvCommand) {
    this.rootView = rootView;
    this.tvCommand = tvCommand;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommandBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root that suit that parent,
    // while passing false keeps the inflater from adding the view itself. The addView below does
    // the attaching, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_command, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommandBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this labeled block, skipping the return and reaching the throw
    // with id still holding the id that was not found.
    missingId: {
      id = R.id.tvCommand;
      TextView tvCommand = ViewBindings.findChildViewById(rootView, id);
      if (tvCommand == null) {
        break missingId;
      }

      return new ItemCommandBinding((LinearLayout) rootView, tvCommand);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
