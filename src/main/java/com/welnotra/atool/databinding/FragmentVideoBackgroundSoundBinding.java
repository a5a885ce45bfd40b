/*
 * Binds the root LinearLayout of R.layout.fragment_video_background_sound and its two required
 * children, a Button and a RecyclerView, to typed fields. inflate loads the layout and passes its
 * root to bind, which refuses to build the binding if either child is absent.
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

public final class FragmentVideoBackgroundSoundBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnStartBatch;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Only bind constructs instances, so both child fields are known to be non-null.
   */
  private FragmentVideoBackgroundSoundBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnStartBatch, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.btnStartBatch = btnStartBatch;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoBackgroundSoundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoBackgroundSoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand to keep root as the inflated layout. If attachToParent is true
    // and parent is null, the addView call below throws.
    View root = inflater.inflate(R.layout.fragment_video_background_sound, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoBackgroundSoundBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // btnStartBatch is checked first, so if both children are missing, only its ID reaches the
    // exception message.
    missingId: {
      id = R.id.btnStartBatch;
      Button btnStartBatch = ViewBindings.findChildViewById(rootView, id);
      if (btnStartBatch == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new FragmentVideoBackgroundSoundBinding((LinearLayout) rootView, btnStartBatch,
          recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
