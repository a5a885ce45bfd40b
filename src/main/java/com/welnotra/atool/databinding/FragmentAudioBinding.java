/*
 * Binds the fragment_audio layout, a ScrollView holding thirteen MaterialCardView entries, to one
 * field per card. inflate creates the tree and passes its root to bind. bind finds each card by id
 * under that root and stops at the first one missing. The root is exposed twice, through getRoot
 * and through the public content field, and both refer to the same ScrollView instance.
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

public final class FragmentAudioBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Each card field is non-null once construction succeeds, because bind reaches the constructor
   * only after every lookup has returned a view.
   */
  @NonNull
  public final MaterialCardView cardAIASR;

  @NonNull
  public final MaterialCardView cardAIAudioSeparation;

  @NonNull
  public final MaterialCardView cardAINoiseReduction;

  @NonNull
  public final MaterialCardView cardAudioPlayBack;

  @NonNull
  public final MaterialCardView cardAudioSplit;

  @NonNull
  public final MaterialCardView cardBlankAudio;

  @NonNull
  public final MaterialCardView cardConvert;

  @NonNull
  public final MaterialCardView cardCrop;

  @NonNull
  public final MaterialCardView cardMetaData;

  @NonNull
  public final MaterialCardView cardMix;

  @NonNull
  public final MaterialCardView cardResample;

  @NonNull
  public final MaterialCardView cardSpeedPitch;

  @NonNull
  public final MaterialCardView cardSurroundSound;

  /**
   * Unlike the cards, content is not looked up as a child: it is the root view itself, so code
   * holding content and code holding getRoot act on one object.
   */
  @NonNull
  public final ScrollView content;

  private FragmentAudioBinding(@NonNull ScrollView rootView, @NonNull MaterialCardView cardAIASR,
      @NonNull MaterialCardView cardAIAudioSeparation,
      @NonNull MaterialCardView cardAINoiseReduction,
      @NonNull MaterialCardView cardAudioPlayBack, @NonNull MaterialCardView cardAudioSplit,
      @NonNull MaterialCardView cardBlankAudio, @NonNull MaterialCardView cardConvert,
      @NonNull MaterialCardView cardCrop, @NonNull MaterialCardView cardMetaData,
      @NonNull MaterialCardView cardMix, @NonNull MaterialCardView cardResample,
      @NonNull MaterialCardView cardSpeedPitch, @NonNull MaterialCardView cardSurroundSound,
      @NonNull ScrollView content) {
    this.rootView = rootView;
    this.cardAIASR = cardAIASR;
    this.cardAIAudioSeparation = cardAIAudioSeparation;
    this.cardAINoiseReduction = cardAINoiseReduction;
    this.cardAudioPlayBack = cardAudioPlayBack;
    this.cardAudioSplit = cardAudioSplit;
    this.cardBlankAudio = cardBlankAudio;
    this.cardConvert = cardConvert;
    this.cardCrop = cardCrop;
    this.cardMetaData = cardMetaData;
    this.cardMix = cardMix;
    this.cardResample = cardResample;
    this.cardSpeedPitch = cardSpeedPitch;
    this.cardSurroundSound = cardSurroundSound;
    this.content = content;
  }

  /**
   * Returns the ScrollView type rather than View, so callers can use ScrollView methods without a
   * cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is consulted only for layout params here; false keeps inflation from attaching,
    // and the addView below attaches when requested, which fails with a NullPointerException if
    // parent is null.
    View root = inflater.inflate(R.layout.fragment_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAudioBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break jumps past the constructor to the error code with id still holding the card that was
    // not found. For example, if cardCrop were absent, the seven cards checked before it would
    // pass, and the message would name cardCrop's resource.
    missingId: {
      id = R.id.cardAIASR;
      MaterialCardView cardAIASR = ViewBindings.findChildViewById(rootView, id);
      if (cardAIASR == null) {
        break missingId;
      }

      id = R.id.cardAIAudioSeparation;
      MaterialCardView cardAIAudioSeparation = ViewBindings.findChildViewById(rootView, id);
      if (cardAIAudioSeparation == null) {
        break missingId;
      }

      id = R.id.cardAINoiseReduction;
      MaterialCardView cardAINoiseReduction = ViewBindings.findChildViewById(rootView, id);
      if (cardAINoiseReduction == null) {
        break missingId;
      }

      id = R.id.cardAudioPlayBack;
      MaterialCardView cardAudioPlayBack = ViewBindings.findChildViewById(rootView, id);
      if (cardAudioPlayBack == null) {
        break missingId;
      }

      id = R.id.cardAudioSplit;
      MaterialCardView cardAudioSplit = ViewBindings.findChildViewById(rootView, id);
      if (cardAudioSplit == null) {
        break missingId;
      }

      id = R.id.cardBlankAudio;
      MaterialCardView cardBlankAudio = ViewBindings.findChildViewById(rootView, id);
      if (cardBlankAudio == null) {
        break missingId;
      }

      id = R.id.cardConvert;
      MaterialCardView cardConvert = ViewBindings.findChildViewById(rootView, id);
      if (cardConvert == null) {
        break missingId;
      }

      id = R.id.cardCrop;
      MaterialCardView cardCrop = ViewBindings.findChildViewById(rootView, id);
      if (cardCrop == null) {
        break missingId;
      }

      id = R.id.cardMetaData;
      MaterialCardView cardMetaData = ViewBindings.findChildViewById(rootView, id);
      if (cardMetaData == null) {
        break missingId;
      }

      id = R.id.cardMix;
      MaterialCardView cardMix = ViewBindings.findChildViewById(rootView, id);
      if (cardMix == null) {
        break missingId;
      }

      id = R.id.cardResample;
      MaterialCardView cardResample = ViewBindings.findChildViewById(rootView, id);
      if (cardResample == null) {
        break missingId;
      }

      id = R.id.cardSpeedPitch;
      MaterialCardView cardSpeedPitch = ViewBindings.findChildViewById(rootView, id);
      if (cardSpeedPitch == null) {
        break missingId;
      }

      id = R.id.cardSurroundSound;
      MaterialCardView cardSurroundSound = ViewBindings.findChildViewById(rootView, id);
      if (cardSurroundSound == null) {
        break missingId;
      }

      // content takes the root itself rather than a child lookup; the cast throws
      // ClassCastException if rootView is not a ScrollView.
      ScrollView content = (ScrollView) rootView;

      // rootView is cast again for the private root field, so the root field and content hold the
      // same reference.
      return new FragmentAudioBinding((ScrollView) rootView, cardAIASR, cardAIAudioSeparation,
          cardAINoiseReduction, cardAudioPlayBack, cardAudioSplit, cardBlankAudio, cardConvert,
          cardCrop, cardMetaData, cardMix, cardResample, cardSpeedPitch, cardSurroundSound, content);
    }
    // Reached only through a break, this puts the resource name of the missing card's id into the
    // thrown NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
