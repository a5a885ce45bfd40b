/*
 * Binds the GIF time-range dialog, a ScrollView root with a single LinearLayout, videoListLayout,
 * found by ID.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class DialogGifTimeRangeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout videoListLayout;

  private DialogGifTimeRangeBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout videoListLayout) {
    this.rootView = rootView;
    this.videoListLayout = videoListLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGifTimeRangeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGifTimeRangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, attaching is left to attachToParent. If that flag is true and
    // parent is null, addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_gif_time_range, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGifTimeRangeBinding bind(@NonNull View rootView) {
    // With only one child there is no labeled block: a single lookup runs, and a failure throws at
    // once with that ID's resource name in the message.
    int id = R.id.videoListLayout;
    LinearLayout videoListLayout = ViewBindings.findChildViewById(rootView, id);
    if (videoListLayout == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a ScrollView, or the cast throws ClassCastException; videoListLayout is
    // known to be non-null here.
    return new DialogGifTimeRangeBinding((ScrollView) rootView, videoListLayout);
  }
}
