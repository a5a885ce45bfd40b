/*
 * Binds the fragment_voice_to_text layout, rooted in a LinearLayout, to typed fields for two
 * buttons, a CodeEditor from the sora editor library, a progress bar and a status label. Both
 * inflate overloads end in bind, which looks each view up by id and either returns a binding with
 * every field non-null or throws naming the first missing id.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

import io.github.rosemoe.sora.widget.CodeEditor;

public final class FragmentVoiceToTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final Button btnStartStop;

  /**
   * The CodeEditor goes through the same lookup and null check as the platform widgets; bind does
   * nothing editor-specific with it.
   */
  @NonNull
  public final CodeEditor codeEditor;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so within this class bind is the single caller, and it supplies only views that
   * passed their null checks.
   */
  private FragmentVoiceToTextBinding(@NonNull LinearLayout rootView, @NonNull Button btnSettings,
      @NonNull Button btnStartStop, @NonNull CodeEditor codeEditor, @NonNull ProgressBar progressBar,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.btnStartStop = btnStartStop;
    this.codeEditor = codeEditor;
    this.progressBar = progressBar;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVoiceToTextBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is left detached and its layout_ attributes have no parent to apply them, so the
    // caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVoiceToTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the layout's own root because it is not asked to attach; parent must be
    // non-null when attachToParent is true, or addView throws.
    View root = inflater.inflate(R.layout.fragment_voice_to_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVoiceToTextBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.btnSettings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnStartStop;
      Button btnStartStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStartStop == null) {
        break missingId;
      }

      id = R.id.codeEditor;
      // The found view is cast to CodeEditor on assignment, so a view of another class at this id
      // throws ClassCastException instead of reaching the missing-view error.
      CodeEditor codeEditor = ViewBindings.findChildViewById(rootView, id);
      if (codeEditor == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new FragmentVoiceToTextBinding((LinearLayout) rootView, btnSettings, btnStartStop,
          codeEditor, progressBar, tvStatus);
    }
    // For a layout missing codeEditor, the two button checks pass, id equals R.id.codeEditor at
    // the break, and the message ends in id/codeEditor.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
