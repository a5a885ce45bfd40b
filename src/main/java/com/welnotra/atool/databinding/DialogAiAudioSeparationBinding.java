/*
 * Wraps the dialog_ai_audio_separation layout and exposes its parts as typed final fields: a model
 * radio group with its description, six track check boxes with a label, and a model management
 * button. inflate creates the tree and passes it to bind, which can also be called directly on an
 * existing tree. bind searches for the ten required views one after another. It builds the binding
 * only when all are found; otherwise it throws with the name of the first missing id.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class DialogAiAudioSeparationBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnManageModels;

  /**
   * cbBass through cbVocal are separate fields. The binding holds no list of them and tracks no
   * checked state, so callers read each box itself.
   */
  @NonNull
  public final CheckBox cbBass;

  @NonNull
  public final CheckBox cbDrums;

  @NonNull
  public final CheckBox cbGuitar;

  @NonNull
  public final CheckBox cbOther;

  @NonNull
  public final CheckBox cbPiano;

  @NonNull
  public final CheckBox cbVocal;

  @NonNull
  public final RadioGroup radioGroupModel;

  @NonNull
  public final TextView tvModelDescription;

  @NonNull
  public final TextView tvTrackSelection;

  private DialogAiAudioSeparationBinding(@NonNull ScrollView rootView,
      @NonNull Button btnManageModels, @NonNull CheckBox cbBass, @NonNull CheckBox cbDrums,
      @NonNull CheckBox cbGuitar, @NonNull CheckBox cbOther, @NonNull CheckBox cbPiano,
      @NonNull CheckBox cbVocal, @NonNull RadioGroup radioGroupModel,
      @NonNull TextView tvModelDescription, @NonNull TextView tvTrackSelection) {
    this.rootView = rootView;
    this.btnManageModels = btnManageModels;
    this.cbBass = cbBass;
    this.cbDrums = cbDrums;
    this.cbGuitar = cbGuitar;
    this.cbOther = cbOther;
    this.cbPiano = cbPiano;
    this.cbVocal = cbVocal;
    this.radioGroupModel = radioGroupModel;
    this.tvModelDescription = tvModelDescription;
    this.tvTrackSelection = tvTrackSelection;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAiAudioSeparationBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached tree. With no parent, the root gets no layout params from a
    // container until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAiAudioSeparationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the returned view is this layout's root. When
    // attachToParent is true, the parent must be non-null for the addView that follows.
    View root = inflater.inflate(R.layout.dialog_ai_audio_separation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAiAudioSeparationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookup order follows the field order, from btnManageModels to tvTrackSelection. id is
    // overwritten before each search, so after a break it holds the first view not found, such as
    // cbDrums if cbDrums, cbPiano and cbVocal are all missing.
    missingId: {
      id = R.id.btnManageModels;
      Button btnManageModels = ViewBindings.findChildViewById(rootView, id);
      if (btnManageModels == null) {
        break missingId;
      }

      id = R.id.cbBass;
      CheckBox cbBass = ViewBindings.findChildViewById(rootView, id);
      if (cbBass == null) {
        break missingId;
      }

      id = R.id.cbDrums;
      CheckBox cbDrums = ViewBindings.findChildViewById(rootView, id);
      if (cbDrums == null) {
        break missingId;
      }

      id = R.id.cbGuitar;
      CheckBox cbGuitar = ViewBindings.findChildViewById(rootView, id);
      if (cbGuitar == null) {
        break missingId;
      }

      id = R.id.cbOther;
      CheckBox cbOther = ViewBindings.findChildViewById(rootView, id);
      if (cbOther == null) {
        break missingId;
      }

      id = R.id.cbPiano;
      CheckBox cbPiano = ViewBindings.findChildViewById(rootView, id);
      if (cbPiano == null) {
        break missingId;
      }

      id = R.id.cbVocal;
      CheckBox cbVocal = ViewBindings.findChildViewById(rootView, id);
      if (cbVocal == null) {
        break missingId;
      }

      id = R.id.radioGroupModel;
      RadioGroup radioGroupModel = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupModel == null) {
        break missingId;
      }

      id = R.id.tvModelDescription;
      TextView tvModelDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvModelDescription == null) {
        break missingId;
      }

      id = R.id.tvTrackSelection;
      TextView tvTrackSelection = ViewBindings.findChildViewById(rootView, id);
      if (tvTrackSelection == null) {
        break missingId;
      }

      // Casting assumes the layout root is a ScrollView. Any other root type gives
      // ClassCastException instead of the missing-view message.
      return new DialogAiAudioSeparationBinding((ScrollView) rootView, btnManageModels, cbBass,
          cbDrums, cbGuitar, cbOther, cbPiano, cbVocal, radioGroupModel, tvModelDescription,
          tvTrackSelection);
    }
    // Only reached through a break, since a successful pass returns above. The
    // NullPointerException carries the resource name, not the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
