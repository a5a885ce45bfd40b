/*
 * Inflates or wraps the dialog_audio_split layout and holds typed references to its LinearLayout
 * root and two required children: an edit text and the text input layout around it. Callers get an
 * instance only through inflate or bind. inflate builds the view tree and hands it to bind, which
 * resolves each child by ID and either returns a fully populated binding or throws.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.R;

public final class DialogAudioSplitBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etDuration;

  @NonNull
  public final TextInputLayout tilDuration;

  /**
   * Private, so every instance comes from bind, which only constructs one after all three
   * references have been found.
   */
  private DialogAudioSplitBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etDuration, @NonNull TextInputLayout tilDuration) {
    this.rootView = rootView;
    this.etDuration = etDuration;
    this.tilDuration = tilDuration;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAudioSplitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAudioSplitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told never to attach, so the View returned is always the layout's own root
    // and not the parent; attaching is done separately below. With attachToParent true, parent
    // must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_audio_split, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAudioSplitBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is reassigned before each lookup, so when a lookup fails and breaks out, the exception
      // below names exactly the view that was not found.
      id = R.id.etDuration;
      TextInputEditText etDuration = ViewBindings.findChildViewById(rootView, id);
      if (etDuration == null) {
        break missingId;
      }

      id = R.id.tilDuration;
      TextInputLayout tilDuration = ViewBindings.findChildViewById(rootView, id);
      if (tilDuration == null) {
        break missingId;
      }

      return new DialogAudioSplitBinding((LinearLayout) rootView, etDuration, tilDuration);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
