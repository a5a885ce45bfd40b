/*
 * Gives code direct typed access to the views in R.layout.fragment_text_speech: one ImageButton,
 * four MaterialButtons, a card, a text input, two SeekBars and three TextViews, plus the root
 * NestedScrollView. inflate loads the layout and delegates to bind, which looks up twelve
 * descendants in turn and builds the binding only when all are found. The root is exposed twice,
 * through getRoot and the public scrollView field, and both refer to the same object.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.R;

public final class FragmentTextSpeechBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageButton btnImportFile;

  @NonNull
  public final MaterialButton btnSaveAudio;

  @NonNull
  public final MaterialButton btnSpeak;

  @NonNull
  public final MaterialButton btnStop;

  @NonNull
  public final MaterialButton btnTtsSettings;

  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final TextInputEditText editTextInput;

  /**
   * The same object as rootView. bind fills it by casting the root, not by a child lookup.
   */
  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final SeekBar seekBarPitch;

  @NonNull
  public final SeekBar seekBarSpeed;

  @NonNull
  public final TextView tvPitchValue;

  @NonNull
  public final TextView tvSpeedValue;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so only bind can supply these references, and only after its null checks.
   */
  private FragmentTextSpeechBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageButton btnImportFile, @NonNull MaterialButton btnSaveAudio,
      @NonNull MaterialButton btnSpeak, @NonNull MaterialButton btnStop,
      @NonNull MaterialButton btnTtsSettings, @NonNull MaterialCardView cardView,
      @NonNull TextInputEditText editTextInput, @NonNull NestedScrollView scrollView,
      @NonNull SeekBar seekBarPitch, @NonNull SeekBar seekBarSpeed, @NonNull TextView tvPitchValue,
      @NonNull TextView tvSpeedValue, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnImportFile = btnImportFile;
    this.btnSaveAudio = btnSaveAudio;
    this.btnSpeak = btnSpeak;
    this.btnStop = btnStop;
    this.btnTtsSettings = btnTtsSettings;
    this.cardView = cardView;
    this.editTextInput = editTextInput;
    this.scrollView = scrollView;
    this.seekBarPitch = seekBarPitch;
    this.seekBarSpeed = seekBarSpeed;
    this.tvPitchValue = tvPitchValue;
    this.tvSpeedValue = tvSpeedValue;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTextSpeechBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached, with no parent for the inflater to take layout parameters from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTextSpeechBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root as the inflated NestedScrollView. When attachment is requested, the
    // next step does it and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_text_speech, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTextSpeechBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null from any lookup jumps out of this block to the error path, with id naming that view.
    missingId: {
      id = R.id.btnImportFile;
      ImageButton btnImportFile = ViewBindings.findChildViewById(rootView, id);
      if (btnImportFile == null) {
        break missingId;
      }

      id = R.id.btnSaveAudio;
      MaterialButton btnSaveAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAudio == null) {
        break missingId;
      }

      id = R.id.btnSpeak;
      MaterialButton btnSpeak = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeak == null) {
        break missingId;
      }

      id = R.id.btnStop;
      MaterialButton btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.btnTtsSettings;
      MaterialButton btnTtsSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnTtsSettings == null) {
        break missingId;
      }

      id = R.id.cardView;
      MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.editTextInput;
      // The lookup's implicit cast means a view of another type under this ID throws
      // ClassCastException instead of being reported as missing.
      TextInputEditText editTextInput = ViewBindings.findChildViewById(rootView, id);
      if (editTextInput == null) {
        break missingId;
      }

      // There is no lookup and no null check for scrollView because it is the root itself and
      // cannot be absent. The cast still throws if the root is not a NestedScrollView.
      NestedScrollView scrollView = (NestedScrollView) rootView;

      id = R.id.seekBarPitch;
      SeekBar seekBarPitch = ViewBindings.findChildViewById(rootView, id);
      if (seekBarPitch == null) {
        break missingId;
      }

      id = R.id.seekBarSpeed;
      SeekBar seekBarSpeed = ViewBindings.findChildViewById(rootView, id);
      if (seekBarSpeed == null) {
        break missingId;
      }

      id = R.id.tvPitchValue;
      TextView tvPitchValue = ViewBindings.findChildViewById(rootView, id);
      if (tvPitchValue == null) {
        break missingId;
      }

      id = R.id.tvSpeedValue;
      TextView tvSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedValue == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Reached only if all twelve lookups succeeded. rootView and scrollView are passed the same
      // reference.
      return new FragmentTextSpeechBinding((NestedScrollView) rootView, btnImportFile, btnSaveAudio,
          btnSpeak, btnStop, btnTtsSettings, cardView, editTextInput, scrollView, seekBarPitch,
          seekBarSpeed, tvPitchValue, tvSpeedValue, tvStatus);
    }
    // For example, if only tvStatus is missing, id still holds R.id.tvStatus, and its resource
    // name completes the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
