/*
 * Binds the theme picker dialog, whose layout root is a RecyclerView that doubles as
 * themeRecycler. bind performs no lookups, only a null check and a cast.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.welnotra.atool.R;

public final class DialogThemePickerBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView themeRecycler;

  private DialogThemePickerBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView themeRecycler) {
    this.rootView = rootView;
    this.themeRecycler = themeRecycler;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogThemePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogThemePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives the root its layout params; attaching with a null parent throws at addView.
    View root = inflater.inflate(R.layout.dialog_theme_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogThemePickerBinding bind(@NonNull View rootView) {
    // Annotations are not enforced at run time, so a null argument is caught here with a named
    // exception.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a RecyclerView makes this cast throw ClassCastException.
    RecyclerView themeRecycler = (RecyclerView) rootView;

    return new DialogThemePickerBinding((RecyclerView) rootView, themeRecycler);
  }
}
