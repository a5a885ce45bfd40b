/*
 * Gives typed access to the views of the fragment_preferences layout: three ImageView icons, nine
 * cards, seven switches and three text views, all under a ScrollView root. Either inflate overload
 * builds the view tree and hands its root to bind. bind finds each of the twenty-two views by ID
 * in a fixed order and calls the private constructor only when all are present; the first absent
 * ID ends the search with a NullPointerException naming it. The binding only holds references and
 * sets no listeners, text or switch state.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.welnotra.atool.R;

/**
 * Every field is final and set once by the private constructor, and bind is the only caller of
 * that constructor, so a binding exists only for a fully matched tree.
 */
public final class FragmentPreferencesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Layout IDs here are snake_case and fields are camelCase; for example,
   * R.id.btn_edit_audio_filter is stored in btnEditAudioFilter. Renaming an ID means editing its
   * lookup in bind, not just this field.
   */
  @NonNull
  public final ImageView btnEditAudioFilter;

  @NonNull
  public final ImageView btnEditImageFilter;

  @NonNull
  public final ImageView btnEditVideoFilter;

  @NonNull
  public final MaterialCardView cardApiFile;

  @NonNull
  public final MaterialCardView cardChangeTheme;

  @NonNull
  public final MaterialCardView cardCheckUpdate;

  @NonNull
  public final MaterialCardView cardEditAudioFilter;

  @NonNull
  public final MaterialCardView cardEditImageFilter;

  @NonNull
  public final MaterialCardView cardEditVideoFilter;

  @NonNull
  public final MaterialCardView cardFileSort;

  @NonNull
  public final MaterialCardView cardMediaOutput;

  @NonNull
  public final MaterialCardView cardMemoryMonitor;

  /**
   * bind only checks that each switch exists, so a switch's checked state right after binding is
   * whatever inflation produced from the layout.
   */
  @NonNull
  public final MaterialSwitch switchAudioFilter;

  @NonNull
  public final MaterialSwitch switchAutoAppUpdate;

  @NonNull
  public final MaterialSwitch switchAutoNotify;

  @NonNull
  public final MaterialSwitch switchDataFilter;

  @NonNull
  public final MaterialSwitch switchImageFilter;

  @NonNull
  public final MaterialSwitch switchMemoryMonitor;

  @NonNull
  public final MaterialSwitch switchVideoFilter;

  @NonNull
  public final TextView tvApiFilePath;

  @NonNull
  public final TextView tvMediaOutputPath;

  @NonNull
  public final TextView tvSortType;

  /**
   * Arguments arrive in the order bind finds them. With nine MaterialCardView and seven
   * MaterialSwitch parameters, swapping two of the same type would compile yet bind the wrong
   * views.
   */
  private FragmentPreferencesBinding(@NonNull ScrollView rootView,
      @NonNull ImageView btnEditAudioFilter, @NonNull ImageView btnEditImageFilter,
      @NonNull ImageView btnEditVideoFilter, @NonNull MaterialCardView cardApiFile,
      @NonNull MaterialCardView cardChangeTheme, @NonNull MaterialCardView cardCheckUpdate,
      @NonNull MaterialCardView cardEditAudioFilter,
      @NonNull MaterialCardView cardEditImageFilter,
      @NonNull MaterialCardView cardEditVideoFilter, @NonNull MaterialCardView cardFileSort,
      @NonNull MaterialCardView cardMediaOutput, @NonNull MaterialCardView cardMemoryMonitor,
      @NonNull MaterialSwitch switchAudioFilter, @NonNull MaterialSwitch switchAutoAppUpdate,
      @NonNull MaterialSwitch switchAutoNotify, @NonNull MaterialSwitch switchDataFilter,
      @NonNull MaterialSwitch switchImageFilter, @NonNull MaterialSwitch switchMemoryMonitor,
      @NonNull MaterialSwitch switchVideoFilter, @NonNull TextView tvApiFilePath,
      @NonNull TextView tvMediaOutputPath, @NonNull TextView tvSortType) {
    this.rootView = rootView;
    this.btnEditAudioFilter = btnEditAudioFilter;
    this.btnEditImageFilter = btnEditImageFilter;
    this.btnEditVideoFilter = btnEditVideoFilter;
    this.cardApiFile = cardApiFile;
    this.cardChangeTheme = cardChangeTheme;
    this.cardCheckUpdate = cardCheckUpdate;
    this.cardEditAudioFilter = cardEditAudioFilter;
    this.cardEditImageFilter = cardEditImageFilter;
    this.cardEditVideoFilter = cardEditVideoFilter;
    this.cardFileSort = cardFileSort;
    this.cardMediaOutput = cardMediaOutput;
    this.cardMemoryMonitor = cardMemoryMonitor;
    this.switchAudioFilter = switchAudioFilter;
    this.switchAutoAppUpdate = switchAutoAppUpdate;
    this.switchAutoNotify = switchAutoNotify;
    this.switchDataFilter = switchDataFilter;
    this.switchImageFilter = switchImageFilter;
    this.switchMemoryMonitor = switchMemoryMonitor;
    this.switchVideoFilter = switchVideoFilter;
    this.tvApiFilePath = tvApiFilePath;
    this.tvMediaOutputPath = tvMediaOutputPath;
    this.tvSortType = tvSortType;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView root that bind cast from the view it was given.
    return rootView;
  }

  @NonNull
  public static FragmentPreferencesBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so no container layout params are applied and the root is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPreferencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the layout root for bind; any attaching happens
    // separately below.
    View root = inflater.inflate(R.layout.fragment_preferences, parent, false);
    if (attachToParent) {
      // An attachToParent of true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPreferencesBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      // Lookups follow field order and id is reassigned before each one, so after a break it holds
      // the first absent view. If only card_file_sort were missing, the nine lookups before it
      // succeed and the message names card_file_sort.
      id = R.id.btn_edit_audio_filter;
      // The declared ImageView type picks the cast inside the generic lookup, so a view with this
      // ID that is not an ImageView throws ClassCastException rather than returning null.
      ImageView btnEditAudioFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnEditAudioFilter == null) {
        break missingId;
      }

      id = R.id.btn_edit_image_filter;
      ImageView btnEditImageFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnEditImageFilter == null) {
        break missingId;
      }

      id = R.id.btn_edit_video_filter;
      ImageView btnEditVideoFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnEditVideoFilter == null) {
        break missingId;
      }

      id = R.id.card_api_file;
      MaterialCardView cardApiFile = ViewBindings.findChildViewById(rootView, id);
      if (cardApiFile == null) {
        break missingId;
      }

      id = R.id.card_change_theme;
      MaterialCardView cardChangeTheme = ViewBindings.findChildViewById(rootView, id);
      if (cardChangeTheme == null) {
        break missingId;
      }

      id = R.id.card_check_update;
      MaterialCardView cardCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (cardCheckUpdate == null) {
        break missingId;
      }

      id = R.id.card_edit_audio_filter;
      MaterialCardView cardEditAudioFilter = ViewBindings.findChildViewById(rootView, id);
      if (cardEditAudioFilter == null) {
        break missingId;
      }

      id = R.id.card_edit_image_filter;
      MaterialCardView cardEditImageFilter = ViewBindings.findChildViewById(rootView, id);
      if (cardEditImageFilter == null) {
        break missingId;
      }

      id = R.id.card_edit_video_filter;
      MaterialCardView cardEditVideoFilter = ViewBindings.findChildViewById(rootView, id);
      if (cardEditVideoFilter == null) {
        break missingId;
      }

      id = R.id.card_file_sort;
      MaterialCardView cardFileSort = ViewBindings.findChildViewById(rootView, id);
      if (cardFileSort == null) {
        break missingId;
      }

      id = R.id.card_media_output;
      MaterialCardView cardMediaOutput = ViewBindings.findChildViewById(rootView, id);
      if (cardMediaOutput == null) {
        break missingId;
      }

      id = R.id.card_memory_monitor;
      MaterialCardView cardMemoryMonitor = ViewBindings.findChildViewById(rootView, id);
      if (cardMemoryMonitor == null) {
        break missingId;
      }

      id = R.id.switch_audio_filter;
      // MaterialSwitch extends SwitchCompat, so a plain SwitchCompat or Switch with this ID would
      // fail the same cast.
      MaterialSwitch switchAudioFilter = ViewBindings.findChildViewById(rootView, id);
      if (switchAudioFilter == null) {
        break missingId;
      }

      id = R.id.switch_auto_app_update;
      MaterialSwitch switchAutoAppUpdate = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoAppUpdate == null) {
        break missingId;
      }

      id = R.id.switch_auto_notify;
      MaterialSwitch switchAutoNotify = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoNotify == null) {
        break missingId;
      }

      id = R.id.switch_data_filter;
      MaterialSwitch switchDataFilter = ViewBindings.findChildViewById(rootView, id);
      if (switchDataFilter == null) {
        break missingId;
      }

      id = R.id.switch_image_filter;
      MaterialSwitch switchImageFilter = ViewBindings.findChildViewById(rootView, id);
      if (switchImageFilter == null) {
        break missingId;
      }

      id = R.id.switch_memory_monitor;
      MaterialSwitch switchMemoryMonitor = ViewBindings.findChildViewById(rootView, id);
      if (switchMemoryMonitor == null) {
        break missingId;
      }

      id = R.id.switch_video_filter;
      MaterialSwitch switchVideoFilter = ViewBindings.findChildViewById(rootView, id);
      if (switchVideoFilter == null) {
        break missingId;
      }

      id = R.id.tv_api_file_path;
      TextView tvApiFilePath = ViewBindings.findChildViewById(rootView, id);
      if (tvApiFilePath == null) {
        break missingId;
      }

      id = R.id.tv_media_output_path;
      TextView tvMediaOutputPath = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaOutputPath == null) {
        break missingId;
      }

      id = R.id.tv_sort_type;
      // As the final lookup, tv_sort_type is reported only when all twenty-one earlier views were
      // found.
      TextView tvSortType = ViewBindings.findChildViewById(rootView, id);
      if (tvSortType == null) {
        break missingId;
      }

      // Reached only after all twenty-two lookups succeed. The ScrollView cast throws
      // ClassCastException if the layout root is any other type.
      return new FragmentPreferencesBinding((ScrollView) rootView, btnEditAudioFilter,
          btnEditImageFilter, btnEditVideoFilter, cardApiFile, cardChangeTheme, cardCheckUpdate,
          cardEditAudioFilter, cardEditImageFilter, cardEditVideoFilter, cardFileSort,
          cardMediaOutput, cardMemoryMonitor, switchAudioFilter, switchAutoAppUpdate,
          switchAutoNotify, switchDataFilter, switchImageFilter, switchMemoryMonitor,
          switchVideoFilter, tvApiFilePath, tvMediaOutputPath, tvSortType);
    }
    // getResourceName turns the last id into its package:id/name form, so the message is the fixed
    // prefix followed by that name, for example ending in id/tv_sort_type.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
