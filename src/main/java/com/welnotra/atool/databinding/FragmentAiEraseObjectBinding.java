/*
 * Binds the fragment_ai_erase_object layout, exposing its LinearLayout root, four buttons and an
 * EraseView as typed fields. inflate inflates the layout and passes the root to bind, which
 * resolves each id in order and creates the instance only when all five are found; otherwise it
 * throws a NullPointerException naming the first missing id.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.AI.Erase.EraseView;
import com.welnotra.atool.R;

public final class FragmentAiEraseObjectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final Button btnRun;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnSettings;

  /**
   * Typed as the app's EraseView class, so the layout must declare this id with that class, or the
   * lookup's assignment throws ClassCastException.
   */
  @NonNull
  public final EraseView eraseView;

  private FragmentAiEraseObjectBinding(@NonNull LinearLayout rootView, @NonNull Button btnClear,
      @NonNull Button btnRun, @NonNull Button btnSave, @NonNull Button btnSettings,
      @NonNull EraseView eraseView) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnRun = btnRun;
    this.btnSave = btnSave;
    this.btnSettings = btnSettings;
    this.eraseView = eraseView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAiEraseObjectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because the root is added to it by hand
   * after inflation.
   */
  @NonNull
  public static FragmentAiEraseObjectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_ai_erase_object, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout whose subtree holds all five ids.
   */
  @NonNull
  public static FragmentAiEraseObjectBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    missingId: {
      id = R.id.btnClear;
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnRun;
      Button btnRun = ViewBindings.findChildViewById(rootView, id);
      if (btnRun == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.eraseView;
      // Checked last, so a missing button is always reported before a missing EraseView.
      EraseView eraseView = ViewBindings.findChildViewById(rootView, id);
      if (eraseView == null) {
        break missingId;
      }

      return new FragmentAiEraseObjectBinding((LinearLayout) rootView, btnClear, btnRun, btnSave,
          btnSettings, eraseView);
    }
    // Example: if btnClear and btnRun exist but btnSave does not, id holds R.id.btnSave here and
    // the thrown message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
