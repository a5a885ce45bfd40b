/*
 * Holds the define-audio dialog's MaterialCardView root and its single TextView, obtained through
 * inflate or bind.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.welnotra.atool.R;

public final class DialogDefineAudioBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView text1;

  private DialogDefineAudioBinding(@NonNull MaterialCardView rootView, @NonNull TextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDefineAudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDefineAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching, so only attachToParent decides attachment. A true
    // flag with a null parent fails with a NullPointerException in addView.
    View root = inflater.inflate(R.layout.dialog_define_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDefineAudioBinding bind(@NonNull View rootView) {
    // This ID comes from the platform's android.R, not the app's R, so the layout must give the
    // TextView the framework text1 ID for the lookup to succeed.
    int id = android.R.id.text1;
    TextView text1 = ViewBindings.findChildViewById(rootView, id);
    if (text1 == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast assumes the layout's root is a MaterialCardView; any other root throws
    // ClassCastException.
    return new DialogDefineAudioBinding((MaterialCardView) rootView, text1);
  }
}
