/*
 * Gives typed access to the five MaterialCardView entries and the ScrollView root of the
 * fragment_other layout. Both inflate overloads end in bind, which looks up each card by ID under
 * the root and only then calls the private constructor. A returned binding therefore never holds a
 * null field, and a missing card throws instead.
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

public final class FragmentOtherBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView cardCustom;

  @NonNull
  public final MaterialCardView cardNoise;

  @NonNull
  public final MaterialCardView cardTextToSpeech;

  @NonNull
  public final MaterialCardView cardVoiceToText;

  @NonNull
  public final MaterialCardView cardWatermark;

  /**
   * Holds the same object as rootView, because bind fills it by casting the root rather than by
   * looking up a child.
   */
  @NonNull
  public final ScrollView content;

  private FragmentOtherBinding(@NonNull ScrollView rootView, @NonNull MaterialCardView cardCustom,
      @NonNull MaterialCardView cardNoise, @NonNull MaterialCardView cardTextToSpeech,
      @NonNull MaterialCardView cardVoiceToText, @NonNull MaterialCardView cardWatermark,
      @NonNull ScrollView content) {
    this.rootView = rootView;
    this.cardCustom = cardCustom;
    this.cardNoise = cardNoise;
    this.cardTextToSpeech = cardTextToSpeech;
    this.cardVoiceToText = cardVoiceToText;
    this.cardWatermark = cardWatermark;
    this.content = content;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOtherBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to take layout params from, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOtherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the inflater returns the layout root itself, which bind
    // needs. Attaching, when asked for, happens on the next lines.
    View root = inflater.inflate(R.layout.fragment_other, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, or this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOtherBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      // Lookups run in field order and id is set before each one, so after a break id names the
      // first absent view. If only cardNoise is missing, id ends as R.id.cardNoise.
      id = R.id.cardCustom;
      MaterialCardView cardCustom = ViewBindings.findChildViewById(rootView, id);
      if (cardCustom == null) {
        break missingId;
      }

      id = R.id.cardNoise;
      MaterialCardView cardNoise = ViewBindings.findChildViewById(rootView, id);
      if (cardNoise == null) {
        break missingId;
      }

      id = R.id.cardTextToSpeech;
      MaterialCardView cardTextToSpeech = ViewBindings.findChildViewById(rootView, id);
      if (cardTextToSpeech == null) {
        break missingId;
      }

      id = R.id.cardVoiceToText;
      MaterialCardView cardVoiceToText = ViewBindings.findChildViewById(rootView, id);
      if (cardVoiceToText == null) {
        break missingId;
      }

      id = R.id.cardWatermark;
      MaterialCardView cardWatermark = ViewBindings.findChildViewById(rootView, id);
      if (cardWatermark == null) {
        break missingId;
      }

      ScrollView content = (ScrollView) rootView;

      // The cast throws ClassCastException unless the layout's root view is a ScrollView.
      return new FragmentOtherBinding((ScrollView) rootView, cardCustom, cardNoise,
          cardTextToSpeech, cardVoiceToText, cardWatermark, content);
    }
    // getResourceName turns the numeric ID into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
