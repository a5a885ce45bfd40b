/*
 * Connects the views of the fragment_geometric_transformation layout to typed fields, so callers
 * can reach each control without repeated lookups. Callers start with one of the inflate methods,
 * which builds the view tree and hands its root to bind, or they call bind directly on a tree that
 * already exists. bind looks up every required child by ID in a fixed order and only then calls
 * the private constructor, so a built object never has a null field. The tree root is kept apart
 * from the public child fields and is returned by getRoot.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.welnotra.atool.R;

public final class FragmentGeometricTransformationBinding implements ViewBinding {
    /**
     * Root of the inflated tree, kept private and exposed by getRoot as a RelativeLayout; bind
     * guarantees that type by casting the root before construction.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageButton btnReset;

    @NonNull
    public final ImageButton btnSave;

    @NonNull
    public final LinearLayout controlsContainer;

    @NonNull
    public final FrameLayout flCropContainer;

    @NonNull
    public final HorizontalScrollView hsSecondaryFunctions;

    @NonNull
    public final LinearLayout llPrimaryFunctions;

    @NonNull
    public final LinearLayout llProgress;

    @NonNull
    public final LinearLayout llSecondaryFunctions;

    @NonNull
    public final LinearLayout llTopBar;

    @NonNull
    public final PhotoView photoView;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView tvOriginalSize;

    @NonNull
    public final TextView tvProgress;

    /**
     * Private, so bind is the only way to build an instance; it stores the references as given,
     * and bind has already checked each one for null.
     */
    private FragmentGeometricTransformationBinding(@NonNull RelativeLayout rootView,
            @NonNull ImageButton btnReset, @NonNull ImageButton btnSave,
            @NonNull LinearLayout controlsContainer, @NonNull FrameLayout flCropContainer,
            @NonNull HorizontalScrollView hsSecondaryFunctions,
            @NonNull LinearLayout llPrimaryFunctions, @NonNull LinearLayout llProgress,
            @NonNull LinearLayout llSecondaryFunctions, @NonNull LinearLayout llTopBar,
            @NonNull PhotoView photoView, @NonNull ProgressBar progressBar,
            @NonNull TextView tvOriginalSize, @NonNull TextView tvProgress) {
        this.rootView = rootView;
        this.btnReset = btnReset;
        this.btnSave = btnSave;
        this.controlsContainer = controlsContainer;
        this.flCropContainer = flCropContainer;
        this.hsSecondaryFunctions = hsSecondaryFunctions;
        this.llPrimaryFunctions = llPrimaryFunctions;
        this.llProgress = llProgress;
        this.llSecondaryFunctions = llSecondaryFunctions;
        this.llTopBar = llTopBar;
        this.photoView = photoView;
        this.progressBar = progressBar;
        this.tvOriginalSize = tvOriginalSize;
        this.tvProgress = tvProgress;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentGeometricTransformationBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the new tree gets no layout parameters from a container and is not
        // attached anywhere, so the caller must add getRoot to a hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentGeometricTransformationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed with attachToRoot false so the inflater can still build layout
        // parameters suited to that parent, while the attach step is left to the lines below.
        View root = inflater.inflate(R.layout.fragment_geometric_transformation, parent, false);
        // Attaching happens before bind, so a later bind failure still leaves the tree added to
        // the parent; with attachToParent true the parent must be non-null, because addView is
        // called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentGeometricTransformationBinding bind(@NonNull View rootView) {
        // id is declared outside the labelled block so the code after the block can still read
        // which lookup failed; each step stores its ID before searching.
        int id;
        // Every lookup that returns null breaks out of this block, so reaching its end means all
        // thirteen children were found.
        missingId: {
            id = R.id.btnReset;
            // findChildViewById searches the children of rootView and their descendants, not
            // rootView itself, and returns null when rootView is not a ViewGroup, so a bare view
            // fails at this first step.
            ImageButton btnReset = ViewBindings.findChildViewById(rootView, id);
            if (btnReset == null) {
                break missingId;
            }

            id = R.id.btnSave;
            ImageButton btnSave = ViewBindings.findChildViewById(rootView, id);
            if (btnSave == null) {
                break missingId;
            }

            id = R.id.controlsContainer;
            LinearLayout controlsContainer = ViewBindings.findChildViewById(rootView, id);
            if (controlsContainer == null) {
                break missingId;
            }

            id = R.id.flCropContainer;
            FrameLayout flCropContainer = ViewBindings.findChildViewById(rootView, id);
            if (flCropContainer == null) {
                break missingId;
            }

            id = R.id.hsSecondaryFunctions;
            HorizontalScrollView hsSecondaryFunctions = ViewBindings.findChildViewById(rootView, id);
            if (hsSecondaryFunctions == null) {
                break missingId;
            }

            id = R.id.llPrimaryFunctions;
            LinearLayout llPrimaryFunctions = ViewBindings.findChildViewById(rootView, id);
            if (llPrimaryFunctions == null) {
                break missingId;
            }

            id = R.id.llProgress;
            LinearLayout llProgress = ViewBindings.findChildViewById(rootView, id);
            if (llProgress == null) {
                break missingId;
            }

            id = R.id.llSecondaryFunctions;
            LinearLayout llSecondaryFunctions = ViewBindings.findChildViewById(rootView, id);
            if (llSecondaryFunctions == null) {
                break missingId;
            }

            id = R.id.llTopBar;
            LinearLayout llTopBar = ViewBindings.findChildViewById(rootView, id);
            if (llTopBar == null) {
                break missingId;
            }

            id = R.id.photoView;
            PhotoView photoView = ViewBindings.findChildViewById(rootView, id);
            if (photoView == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.tvOriginalSize;
            TextView tvOriginalSize = ViewBindings.findChildViewById(rootView, id);
            if (tvOriginalSize == null) {
                break missingId;
            }

            id = R.id.tvProgress;
            TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
            if (tvProgress == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the given root is not a RelativeLayout, for
            // example when bind is called on a view inflated from another layout.
            return new FragmentGeometricTransformationBinding((RelativeLayout) rootView, btnReset,
                    btnSave, controlsContainer, flCropContainer, hsSecondaryFunctions,
                    llPrimaryFunctions, llProgress, llSecondaryFunctions, llTopBar, photoView,
                    progressBar, tvOriginalSize, tvProgress);
        }
        // This line is only reached through a break, and id then holds the first missing view in
        // lookup order. For example, if btnReset and btnSave are present but controlsContainer is
        // absent, id is R.id.controlsContainer and its full resource name goes into the message;
        // later missing views are not reported.
        String missingId = rootView.getResources().getResourceName(id);
        // An exception is thrown instead of returning null, so callers never receive a partly
        // filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
