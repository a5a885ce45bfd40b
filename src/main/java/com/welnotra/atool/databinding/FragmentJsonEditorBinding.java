/*
 * Binds the fragment_json_editor layout, a LinearLayout root that holds a title, a row of image
 * buttons and a code editor view from the sora editor library, to typed fields. Callers either
 * inflate, which creates the tree and delegates, or call bind on an existing tree. bind checks six
 * children in order before the private constructor runs and throws if any of them is absent.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

import io.github.rosemoe.sora.widget.CodeEditor;

public final class FragmentJsonEditorBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnRedo;

    @NonNull
    public final ImageButton btnSave;

    @NonNull
    public final ImageButton btnUndo;

    @NonNull
    public final ImageButton btnWrap;

    @NonNull
    public final CodeEditor codeEditor;

    @NonNull
    public final TextView tvTitle;

    private FragmentJsonEditorBinding(@NonNull LinearLayout rootView,
            @NonNull ImageButton btnRedo, @NonNull ImageButton btnSave,
            @NonNull ImageButton btnUndo, @NonNull ImageButton btnWrap,
            @NonNull CodeEditor codeEditor, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnRedo = btnRedo;
        this.btnSave = btnSave;
        this.btnUndo = btnUndo;
        this.btnWrap = btnWrap;
        this.codeEditor = codeEditor;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentJsonEditorBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent given, the tree is neither sized by a container nor attached, so the
        // caller adds getRoot itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentJsonEditorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so that attaching is done once below and only when the caller
        // asks for it.
        View root = inflater.inflate(R.layout.fragment_json_editor, parent, false);
        if (attachToParent) {
            // A true attachToParent needs a non-null parent, since addView is called on it
            // directly.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentJsonEditorBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The layout IDs are written with underscores and the fields in camel case; the only
            // link between them is this lookup.
            id = R.id.btn_redo;
            ImageButton btnRedo = ViewBindings.findChildViewById(rootView, id);
            if (btnRedo == null) {
                break missingId;
            }

            id = R.id.btn_save;
            ImageButton btnSave = ViewBindings.findChildViewById(rootView, id);
            if (btnSave == null) {
                break missingId;
            }

            id = R.id.btn_undo;
            ImageButton btnUndo = ViewBindings.findChildViewById(rootView, id);
            if (btnUndo == null) {
                break missingId;
            }

            id = R.id.btn_wrap;
            ImageButton btnWrap = ViewBindings.findChildViewById(rootView, id);
            if (btnWrap == null) {
                break missingId;
            }

            id = R.id.code_editor;
            // CodeEditor is found like any other view; if the layout gives code_editor to a view
            // of another class, the assignment from the generic lookup fails with
            // ClassCastException instead of producing null.
            CodeEditor codeEditor = ViewBindings.findChildViewById(rootView, id);
            if (codeEditor == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout.
            return new FragmentJsonEditorBinding((LinearLayout) rootView, btnRedo, btnSave, btnUndo,
                    btnWrap, codeEditor, tvTitle);
        }
        // Example: if btn_redo and btn_save exist but btn_undo does not, id stays R.id.btn_undo
        // and the message names that resource; btn_wrap and later IDs are not checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
