/*
 * Binds the fragment_mix_audio_new layout, a LinearLayout root with two lists, buttons that add to
 * them, a confirm button and a spacer, to typed fields. inflate creates the tree and hands it to
 * bind. bind finds six children in order and only then builds the object, so every public field is
 * non-null.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.welnotra.atool.R;

public final class FragmentMixAudioNewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton btnAddConcat;

    @NonNull
    public final MaterialButton btnAddMix;

    @NonNull
    public final Button btnConfirm;

    @NonNull
    public final RecyclerView rvConcatList;

    @NonNull
    public final RecyclerView rvMixList;

    /**
     * A Space is still a required child, so a layout without statusBarSpacer fails in bind even
     * though nothing is drawn for it.
     */
    @NonNull
    public final Space statusBarSpacer;

    private FragmentMixAudioNewBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton btnAddConcat, @NonNull MaterialButton btnAddMix,
            @NonNull Button btnConfirm, @NonNull RecyclerView rvConcatList,
            @NonNull RecyclerView rvMixList, @NonNull Space statusBarSpacer) {
        this.rootView = rootView;
        this.btnAddConcat = btnAddConcat;
        this.btnAddMix = btnAddMix;
        this.btnConfirm = btnConfirm;
        this.rvConcatList = rvConcatList;
        this.rvMixList = rvMixList;
        this.statusBarSpacer = statusBarSpacer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentMixAudioNewBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent given, the caller is left to place getRoot in a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentMixAudioNewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only informs layout parameters here; attaching is done separately below and
        // requires a non-null parent.
        View root = inflater.inflate(R.layout.fragment_mix_audio_new, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentMixAudioNewBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.btnAddConcat;
            // MaterialButton fields use the same generic lookup as plain views, so a view with
            // this ID but of another class fails the assignment with ClassCastException.
            MaterialButton btnAddConcat = ViewBindings.findChildViewById(rootView, id);
            if (btnAddConcat == null) {
                break missingId;
            }

            id = R.id.btnAddMix;
            MaterialButton btnAddMix = ViewBindings.findChildViewById(rootView, id);
            if (btnAddMix == null) {
                break missingId;
            }

            id = R.id.btnConfirm;
            Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
            if (btnConfirm == null) {
                break missingId;
            }

            id = R.id.rvConcatList;
            RecyclerView rvConcatList = ViewBindings.findChildViewById(rootView, id);
            if (rvConcatList == null) {
                break missingId;
            }

            id = R.id.rvMixList;
            RecyclerView rvMixList = ViewBindings.findChildViewById(rootView, id);
            if (rvMixList == null) {
                break missingId;
            }

            // This is the last lookup, so a missing spacer is only reported after all five earlier
            // children have been found.
            id = R.id.statusBarSpacer;
            Space statusBarSpacer = ViewBindings.findChildViewById(rootView, id);
            if (statusBarSpacer == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the given view is not a LinearLayout.
            return new FragmentMixAudioNewBinding((LinearLayout) rootView, btnAddConcat, btnAddMix,
                    btnConfirm, rvConcatList, rvMixList, statusBarSpacer);
        }
        // Example: if rvConcatList is found but rvMixList is absent, id is R.id.rvMixList and the
        // exception names that resource; statusBarSpacer is then never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
