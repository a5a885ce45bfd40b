/*
 * Binds the item_theme_color layout, a LinearLayout holding a plain View with id color_circle and
 * a TextView with id color_name. Both factory paths, inflate and bind, converge on bind, which
 * constructs the object only once both children are found.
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

public final class ItemThemeColorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a plain View, so only the View API is available on it without a cast.
   */
  @NonNull
  public final View colorCircle;

  @NonNull
  public final TextView colorName;

  private ItemThemeColorBinding(@NonNull LinearLayout rootView, @NonNull View colorCircle,
      @NonNull TextView colorName) {
    this.rootView = rootView;
    this.colorCircle = colorCircle;
    this.colorName = colorName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemThemeColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemThemeColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_theme_color, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemThemeColorBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // With two lookups, a missing color_circle is reported even when color_name is missing too,
      // because the check on color_name never runs.
      id = R.id.color_circle;
      View colorCircle = ViewBindings.findChildViewById(rootView, id);
      if (colorCircle == null) {
        break missingId;
      }

      id = R.id.color_name;
      TextView colorName = ViewBindings.findChildViewById(rootView, id);
      if (colorName == null) {
        break missingId;
      }

      return new ItemThemeColorBinding((LinearLayout) rootView, colorCircle, colorName);
    }
    // getResourceName returns the id in package:type/entry form, so the message points at the
    // exact layout id rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
