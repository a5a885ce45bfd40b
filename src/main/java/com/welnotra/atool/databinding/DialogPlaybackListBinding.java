/*
 * Binds the playback list dialog, whose layout root is itself a RecyclerView, so rootView and
 * rvTasks hold the same object. bind does no child search; it only checks for null and casts.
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

public final class DialogPlaybackListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView rvTasks;

  private DialogPlaybackListBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView rvTasks) {
    this.rootView = rootView;
    this.rvTasks = rvTasks;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlaybackListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlaybackListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_playback_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPlaybackListBinding bind(@NonNull View rootView) {
    // Annotations are not enforced at run time, so this check turns a null argument into a named
    // exception before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type makes this cast throw ClassCastException.
    RecyclerView rvTasks = (RecyclerView) rootView;

    return new DialogPlaybackListBinding((RecyclerView) rootView, rvTasks);
  }
}
