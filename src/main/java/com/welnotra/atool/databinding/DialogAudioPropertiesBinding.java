/*
 * Gives typed references to the seven TextViews of R.layout.dialog_audio_properties, whose root is
 * a LinearLayout. The inflate methods inflate that layout and hand its root to bind, which can
 * also be called on a root inflated elsewhere. bind looks up each TextView under the root in turn
 * and throws on the first one that is absent. Otherwise it passes all of them to the private
 * constructor, so an instance holds no null view fields.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class DialogAudioPropertiesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvBitDepth;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvFilePath;

  @NonNull
  public final TextView tvFileSize;

  @NonNull
  public final TextView tvFormat;

  @NonNull
  public final TextView tvSampleRate;

  private DialogAudioPropertiesBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvBitDepth, @NonNull TextView tvDuration, @NonNull TextView tvFileName,
      @NonNull TextView tvFilePath, @NonNull TextView tvFileSize, @NonNull TextView tvFormat,
      @NonNull TextView tvSampleRate) {
    this.rootView = rootView;
    this.tvBitDepth = tvBitDepth;
    this.tvDuration = tvDuration;
    this.tvFileName = tvFileName;
    this.tvFilePath = tvFilePath;
    this.tvFileSize = tvFileSize;
    this.tvFormat = tvFormat;
    this.tvSampleRate = tvSampleRate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAudioPropertiesBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout_ attributes are not turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAudioPropertiesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the root rather than the parent. Attaching is done
    // by addView below, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_audio_properties, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAudioPropertiesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order below, and the first null one breaks out with id set to its ID. If
    // tvFileName and tvSampleRate were both absent, the message would name tvFileName.
    missingId: {
      id = R.id.tvBitDepth;
      TextView tvBitDepth = ViewBindings.findChildViewById(rootView, id);
      if (tvBitDepth == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvFilePath;
      TextView tvFilePath = ViewBindings.findChildViewById(rootView, id);
      if (tvFilePath == null) {
        break missingId;
      }

      id = R.id.tvFileSize;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      id = R.id.tvFormat;
      TextView tvFormat = ViewBindings.findChildViewById(rootView, id);
      if (tvFormat == null) {
        break missingId;
      }

      id = R.id.tvSampleRate;
      TextView tvSampleRate = ViewBindings.findChildViewById(rootView, id);
      if (tvSampleRate == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException at this cast.
      return new DialogAudioPropertiesBinding((LinearLayout) rootView, tvBitDepth, tvDuration,
          tvFileName, tvFilePath, tvFileSize, tvFormat, tvSampleRate);
    }
    // Turns the ID into its package:type/entry resource name so the thrown NullPointerException
    // says which TextView the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
