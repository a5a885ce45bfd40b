/*
 * Binds the settings layout's root ScrollView and four MaterialCardView children to typed fields.
 * An instance comes either from inflate, which loads R.layout.fragment_settings and calls bind, or
 * from bind on an existing root. bind fails with an exception naming the first card it cannot
 * find.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.welnotra.atool.R;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView btnAbout;

  @NonNull
  public final MaterialCardView btnClearData;

  @NonNull
  public final MaterialCardView btnPreferences;

  @NonNull
  public final MaterialCardView btnVersionPrivacy;

  /**
   * Only bind calls this, after confirming all four cards exist, so each field is non-null.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView btnAbout, @NonNull MaterialCardView btnClearData,
      @NonNull MaterialCardView btnPreferences, @NonNull MaterialCardView btnVersionPrivacy) {
    this.rootView = rootView;
    this.btnAbout = btnAbout;
    this.btnClearData = btnClearData;
    this.btnPreferences = btnPreferences;
    this.btnVersionPrivacy = btnVersionPrivacy;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is not attached here even when requested, so root stays the inflated ScrollView.
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order and stop at the first null. Resource IDs use underscores, so
    // R.id.btn_about fills the field btnAbout.
    missingId: {
      id = R.id.btn_about;
      MaterialCardView btnAbout = ViewBindings.findChildViewById(rootView, id);
      if (btnAbout == null) {
        break missingId;
      }

      id = R.id.btn_clear_data;
      MaterialCardView btnClearData = ViewBindings.findChildViewById(rootView, id);
      if (btnClearData == null) {
        break missingId;
      }

      id = R.id.btn_preferences;
      MaterialCardView btnPreferences = ViewBindings.findChildViewById(rootView, id);
      if (btnPreferences == null) {
        break missingId;
      }

      id = R.id.btn_version_privacy;
      MaterialCardView btnVersionPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnVersionPrivacy == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed in is not a ScrollView.
      return new FragmentSettingsBinding((ScrollView) rootView, btnAbout, btnClearData,
          btnPreferences, btnVersionPrivacy);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If, say, btn_preferences is absent, the message ends with its resource name. The last card,
    // btn_version_privacy, is then never searched.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
