/*
 * Gives typed access to the seven card views of the fragment_image layout, whose root is a
 * ScrollView. inflate builds the tree and passes its root to bind, which finds each card by ID in
 * order, stops at the first one missing and otherwise calls the private constructor. The content
 * field is not searched for, because it is the root itself, so content and getRoot return the same
 * object.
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

public final class FragmentImageBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialCardView cardAiEraseObject;

    @NonNull
    public final MaterialCardView cardAiImageEnhance;

    @NonNull
    public final MaterialCardView cardAiPhotoEdit;

    @NonNull
    public final MaterialCardView cardGeometric;

    @NonNull
    public final MaterialCardView cardGifFrameExtraction;

    @NonNull
    public final MaterialCardView cardImageConvert;

    @NonNull
    public final MaterialCardView cardImageToGifVideo;

    /**
     * Holds the same ScrollView as rootView; bind fills both from a cast of one root.
     */
    @NonNull
    public final ScrollView content;

    private FragmentImageBinding(@NonNull ScrollView rootView,
            @NonNull MaterialCardView cardAiEraseObject,
            @NonNull MaterialCardView cardAiImageEnhance,
            @NonNull MaterialCardView cardAiPhotoEdit, @NonNull MaterialCardView cardGeometric,
            @NonNull MaterialCardView cardGifFrameExtraction,
            @NonNull MaterialCardView cardImageConvert,
            @NonNull MaterialCardView cardImageToGifVideo, @NonNull ScrollView content) {
        this.rootView = rootView;
        this.cardAiEraseObject = cardAiEraseObject;
        this.cardAiImageEnhance = cardAiImageEnhance;
        this.cardAiPhotoEdit = cardAiPhotoEdit;
        this.cardGeometric = cardGeometric;
        this.cardGifFrameExtraction = cardGifFrameExtraction;
        this.cardImageConvert = cardImageConvert;
        this.cardImageToGifVideo = cardImageToGifVideo;
        this.content = content;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentImageBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, there are no parent-derived layout parameters and no attachment; the
        // caller places getRoot itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentImageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent while keeping attachToRoot false lets layout parameters come from the
        // parent; attaching, if requested, is done afterwards by addView, which needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.fragment_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentImageBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out here with id still holding that card's ID, so the code
        // after the block knows which card was missing.
        missingId: {
            id = R.id.cardAiEraseObject;
            // Only views below rootView are searched, so each card must be a descendant of the
            // ScrollView, not the root itself.
            MaterialCardView cardAiEraseObject = ViewBindings.findChildViewById(rootView, id);
            if (cardAiEraseObject == null) {
                break missingId;
            }

            id = R.id.cardAiImageEnhance;
            MaterialCardView cardAiImageEnhance = ViewBindings.findChildViewById(rootView, id);
            if (cardAiImageEnhance == null) {
                break missingId;
            }

            id = R.id.cardAiPhotoEdit;
            MaterialCardView cardAiPhotoEdit = ViewBindings.findChildViewById(rootView, id);
            if (cardAiPhotoEdit == null) {
                break missingId;
            }

            id = R.id.cardGeometric;
            MaterialCardView cardGeometric = ViewBindings.findChildViewById(rootView, id);
            if (cardGeometric == null) {
                break missingId;
            }

            id = R.id.cardGifFrameExtraction;
            MaterialCardView cardGifFrameExtraction = ViewBindings.findChildViewById(rootView, id);
            if (cardGifFrameExtraction == null) {
                break missingId;
            }

            id = R.id.cardImageConvert;
            MaterialCardView cardImageConvert = ViewBindings.findChildViewById(rootView, id);
            if (cardImageConvert == null) {
                break missingId;
            }

            id = R.id.cardImageToGifVideo;
            MaterialCardView cardImageToGifVideo = ViewBindings.findChildViewById(rootView, id);
            if (cardImageToGifVideo == null) {
                break missingId;
            }

            // No lookup is needed here because the layout's root is the content view; a root that
            // is not a ScrollView throws ClassCastException at this cast, after all seven cards
            // have been found.
            ScrollView content = (ScrollView) rootView;

            return new FragmentImageBinding((ScrollView) rootView, cardAiEraseObject,
                    cardAiImageEnhance, cardAiPhotoEdit, cardGeometric, cardGifFrameExtraction,
                    cardImageConvert, cardImageToGifVideo, content);
        }
        // Example: if the first three cards are present and cardGeometric is absent, id is
        // R.id.cardGeometric when the block is left, and its resource name ends the error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
