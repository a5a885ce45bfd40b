/*
 * Maps the layout R.layout.fragment_video to fourteen public MaterialCardView fields and a content
 * field that refers to the root ScrollView. Callers get an instance through inflate, which loads
 * the layout and calls bind, or through bind on a root they already hold. bind looks up the cards
 * in a fixed order, stops at the first one absent and throws with that card's resource name. A
 * constructed binding therefore never holds a null card.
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

public final class FragmentVideoBinding implements ViewBinding {
  /**
   * The layout's top ScrollView, returned by getRoot. The public content field refers to the same
   * object.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView cardCompress;

  @NonNull
  public final MaterialCardView cardExtract;

  @NonNull
  public final MaterialCardView cardFrameExtraction;

  @NonNull
  public final MaterialCardView cardPlayBack;

  @NonNull
  public final MaterialCardView cardSpeed;

  @NonNull
  public final MaterialCardView cardSubtitleRecognition;

  @NonNull
  public final MaterialCardView cardToGif;

  @NonNull
  public final MaterialCardView cardTrim;

  @NonNull
  public final MaterialCardView cardVideoAiEnhance;

  @NonNull
  public final MaterialCardView cardVideoAudio;

  @NonNull
  public final MaterialCardView cardVideoConvert;

  @NonNull
  public final MaterialCardView cardVideoCover;

  @NonNull
  public final MaterialCardView cardVideoForeground;

  @NonNull
  public final MaterialCardView cardVideoMerge;

  /**
   * An alias of the root, set in bind by a cast and not found by ID, so it is the same ScrollView
   * that getRoot returns.
   */
  @NonNull
  public final ScrollView content;

  /**
   * bind is the only caller and passes only references it has checked, so no null check is
   * repeated here.
   */
  private FragmentVideoBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView cardCompress, @NonNull MaterialCardView cardExtract,
      @NonNull MaterialCardView cardFrameExtraction, @NonNull MaterialCardView cardPlayBack,
      @NonNull MaterialCardView cardSpeed, @NonNull MaterialCardView cardSubtitleRecognition,
      @NonNull MaterialCardView cardToGif, @NonNull MaterialCardView cardTrim,
      @NonNull MaterialCardView cardVideoAiEnhance, @NonNull MaterialCardView cardVideoAudio,
      @NonNull MaterialCardView cardVideoConvert, @NonNull MaterialCardView cardVideoCover,
      @NonNull MaterialCardView cardVideoForeground, @NonNull MaterialCardView cardVideoMerge,
      @NonNull ScrollView content) {
    this.rootView = rootView;
    this.cardCompress = cardCompress;
    this.cardExtract = cardExtract;
    this.cardFrameExtraction = cardFrameExtraction;
    this.cardPlayBack = cardPlayBack;
    this.cardSpeed = cardSpeed;
    this.cardSubtitleRecognition = cardSubtitleRecognition;
    this.cardToGif = cardToGif;
    this.cardTrim = cardTrim;
    this.cardVideoAiEnhance = cardVideoAiEnhance;
    this.cardVideoAudio = cardVideoAudio;
    this.cardVideoConvert = cardVideoConvert;
    this.cardVideoCover = cardVideoCover;
    this.cardVideoForeground = cardVideoForeground;
    this.cardVideoMerge = cardVideoMerge;
    this.content = content;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the returned root is in no view hierarchy until the caller
    // adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater, which with true would return the parent
    // instead of the inflated ScrollView. Attaching by hand below keeps root pointing at the
    // layout, and it needs parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // All lookups sit inside this labeled block. A break leaves it early with id naming the card
    // just searched, skipping the constructor.
    missingId: {
      id = R.id.cardCompress;
      // The returned view is cast implicitly to MaterialCardView, so a different view type under
      // this ID throws ClassCastException instead of reaching the missing-view message.
      MaterialCardView cardCompress = ViewBindings.findChildViewById(rootView, id);
      if (cardCompress == null) {
        break missingId;
      }

      id = R.id.cardExtract;
      MaterialCardView cardExtract = ViewBindings.findChildViewById(rootView, id);
      if (cardExtract == null) {
        break missingId;
      }

      id = R.id.cardFrameExtraction;
      MaterialCardView cardFrameExtraction = ViewBindings.findChildViewById(rootView, id);
      if (cardFrameExtraction == null) {
        break missingId;
      }

      id = R.id.cardPlayBack;
      MaterialCardView cardPlayBack = ViewBindings.findChildViewById(rootView, id);
      if (cardPlayBack == null) {
        break missingId;
      }

      id = R.id.cardSpeed;
      MaterialCardView cardSpeed = ViewBindings.findChildViewById(rootView, id);
      if (cardSpeed == null) {
        break missingId;
      }

      id = R.id.cardSubtitleRecognition;
      MaterialCardView cardSubtitleRecognition = ViewBindings.findChildViewById(rootView, id);
      if (cardSubtitleRecognition == null) {
        break missingId;
      }

      id = R.id.cardToGif;
      MaterialCardView cardToGif = ViewBindings.findChildViewById(rootView, id);
      if (cardToGif == null) {
        break missingId;
      }

      id = R.id.cardTrim;
      MaterialCardView cardTrim = ViewBindings.findChildViewById(rootView, id);
      if (cardTrim == null) {
        break missingId;
      }

      id = R.id.cardVideoAiEnhance;
      MaterialCardView cardVideoAiEnhance = ViewBindings.findChildViewById(rootView, id);
      if (cardVideoAiEnhance == null) {
        break missingId;
      }

      id = R.id.cardVideoAudio;
      MaterialCardView cardVideoAudio = ViewBindings.findChildViewById(rootView, id);
      if (cardVideoAudio == null) {
        break missingId;
      }

      id = R.id.cardVideoConvert;
      MaterialCardView cardVideoConvert = ViewBindings.findChildViewById(rootView, id);
      if (cardVideoConvert == null) {
        break missingId;
      }

      id = R.id.cardVideoCover;
      MaterialCardView cardVideoCover = ViewBindings.findChildViewById(rootView, id);
      if (cardVideoCover == null) {
        break missingId;
      }

      id = R.id.cardVideoForeground;
      MaterialCardView cardVideoForeground = ViewBindings.findChildViewById(rootView, id);
      if (cardVideoForeground == null) {
        break missingId;
      }

      id = R.id.cardVideoMerge;
      MaterialCardView cardVideoMerge = ViewBindings.findChildViewById(rootView, id);
      if (cardVideoMerge == null) {
        break missingId;
      }

      // The root is not searched by ID, so content cannot be missing. A root that is not a
      // ScrollView throws ClassCastException here.
      ScrollView content = (ScrollView) rootView;

      // Reached only after all fourteen card lookups return non-null. rootView and content receive
      // the same reference.
      return new FragmentVideoBinding((ScrollView) rootView, cardCompress, cardExtract,
          cardFrameExtraction, cardPlayBack, cardSpeed, cardSubtitleRecognition, cardToGif,
          cardTrim, cardVideoAiEnhance, cardVideoAudio, cardVideoConvert, cardVideoCover,
          cardVideoForeground, cardVideoMerge, content);
    }
    // For example, with cardTrim missing, the lookups for the six cards listed after it never run,
    // and the message carries cardTrim's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
