/*
 * Holds typed references to the views of the fragment_video_cover layout, whose root must be a
 * ScrollView, so callers reach the button, the summary text and the container without repeated
 * findViewById calls. Both inflate overloads end in bind, and bind is also usable on a view tree
 * that is already inflated. A binding either comes back with every field set and non-null, or bind
 * throws and no binding exists.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class FragmentVideoCoverBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnBatchStart;

  @NonNull
  public final TextView tvSummary;

  @NonNull
  public final LinearLayout videoContainer;

  private FragmentVideoCoverBinding(@NonNull ScrollView rootView, @NonNull Button btnBatchStart,
      @NonNull TextView tvSummary, @NonNull LinearLayout videoContainer) {
    this.rootView = rootView;
    this.btnBatchStart = btnBatchStart;
    this.tvSummary = tvSummary;
    this.videoContainer = videoContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoCoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoCoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so it returns the layout's own root rather than the
    // parent, while a non-null parent still supplies layout params; with attachToParent true,
    // parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.fragment_video_cover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoCoverBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.btnBatchStart;
      Button btnBatchStart = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchStart == null) {
        break missingId;
      }

      id = R.id.tvSummary;
      TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSummary == null) {
        break missingId;
      }

      id = R.id.videoContainer;
      LinearLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ScrollView.
      return new FragmentVideoCoverBinding((ScrollView) rootView, btnBatchStart, tvSummary,
          videoContainer);
    }
    // Here one lookup has failed and id still holds that view's id, so a layout without tvSummary
    // yields a message ending in id/tvSummary.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
