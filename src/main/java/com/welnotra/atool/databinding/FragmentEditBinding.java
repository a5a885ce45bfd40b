/*
 * Binds the edit fragment layout, whose FrameLayout root holds two MaterialButtons, a
 * TextInputEditText, a ScrollView and a TextView. inflate loads the layout without attaching it,
 * adds it to the parent only when asked, and passes the root to bind. bind looks up the five
 * children in a fixed order and throws a NullPointerException naming the first one that is
 * missing.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.R;

/**
 * Instances are created only through bind, so each public field is non-null and holds the view
 * found under the matching ID.
 */
public final class FragmentEditBinding implements ViewBinding {

  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnDenoise;

  @NonNull
  public final MaterialButton btnPickAudio;

  @NonNull
  public final TextInputEditText etAudioPath;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tvLog;

  private FragmentEditBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnDenoise,
      @NonNull MaterialButton btnPickAudio, @NonNull TextInputEditText etAudioPath,
      @NonNull ScrollView scrollView, @NonNull TextView tvLog) {
    this.rootView = rootView;
    this.btnDenoise = btnDenoise;
    this.btnPickAudio = btnPickAudio;
    this.etAudioPath = etAudioPath;
    this.scrollView = scrollView;
    this.tvLog = tvLog;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the layout root is returned, not the parent. If attachToParent is
    // true with a null parent, the call throws at addView.
    View root = inflater.inflate(R.layout.fragment_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditBinding bind(@NonNull View rootView) {
    // Keeps the ID of the current lookup so that, after a break, it identifies the missing view.
    int id;
    missingId: {
      id = R.id.btnDenoise;
      MaterialButton btnDenoise = ViewBindings.findChildViewById(rootView, id);
      if (btnDenoise == null) {
        break missingId;
      }

      id = R.id.btnPickAudio;
      MaterialButton btnPickAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnPickAudio == null) {
        break missingId;
      }

      id = R.id.etAudioPath;
      TextInputEditText etAudioPath = ViewBindings.findChildViewById(rootView, id);
      if (etAudioPath == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      // rootView must be a FrameLayout here. Any other root type fails on this cast with
      // ClassCastException.
      return new FragmentEditBinding((FrameLayout) rootView, btnDenoise, btnPickAudio, etAudioPath,
          scrollView, tvLog);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example: with tvLog absent, the four earlier lookups succeed, id is R.id.tvLog, and the
    // message ends with its resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
