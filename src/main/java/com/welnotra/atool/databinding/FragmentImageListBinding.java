/*
 * Binds the fragment_image_list layout, whose LinearLayout root holds search, sort, selection and
 * list controls, to typed fields. The inflate methods create the tree from the layout resource and
 * delegate to bind, which must find all eleven named children before it builds the object. A
 * missing child stops the lookup at once and ends in an exception that names that child, so no
 * caller ever sees a binding with a null field.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class FragmentImageListBinding implements ViewBinding {
    /**
     * Root of the inflated tree; getRoot returns it typed as LinearLayout because bind casts the
     * root to that class.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnProcess;

    @NonNull
    public final ImageButton btnSearch;

    @NonNull
    public final ImageButton btnSelectAll;

    @NonNull
    public final ImageButton btnSort;

    @NonNull
    public final ImageButton btnUnselectAll;

    @NonNull
    public final EditText etSearch;

    @NonNull
    public final ProgressBar loadingProgressBar;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final SwipeRefreshLayout swipeRefreshLayout;

    @NonNull
    public final LinearLayout toolbar;

    @NonNull
    public final TextView tvCount;

    /**
     * Reachable only from bind, which passes references it has already checked for null.
     */
    private FragmentImageListBinding(@NonNull LinearLayout rootView, @NonNull Button btnProcess,
            @NonNull ImageButton btnSearch, @NonNull ImageButton btnSelectAll,
            @NonNull ImageButton btnSort, @NonNull ImageButton btnUnselectAll,
            @NonNull EditText etSearch, @NonNull ProgressBar loadingProgressBar,
            @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout swipeRefreshLayout,
            @NonNull LinearLayout toolbar, @NonNull TextView tvCount) {
        this.rootView = rootView;
        this.btnProcess = btnProcess;
        this.btnSearch = btnSearch;
        this.btnSelectAll = btnSelectAll;
        this.btnSort = btnSort;
        this.btnUnselectAll = btnUnselectAll;
        this.etSearch = etSearch;
        this.loadingProgressBar = loadingProgressBar;
        this.recyclerView = recyclerView;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.toolbar = toolbar;
        this.tvCount = tvCount;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentImageListBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent and no attachment, the tree gets default layout parameters and the caller
        // must add getRoot to a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentImageListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is given to the inflater only so it can build matching layout parameters;
        // attaching is kept separate and done by the lines below.
        View root = inflater.inflate(R.layout.fragment_image_list, parent, false);
        if (attachToParent) {
            // addView is called on parent directly, so attachToParent true with a null parent
            // throws NullPointerException before bind runs.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentImageListBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in a fixed order, and each stores its ID in id first, so a break leaves id
        // on the first absent view and views after it are never searched.
        missingId: {
            id = R.id.btnProcess;
            Button btnProcess = ViewBindings.findChildViewById(rootView, id);
            if (btnProcess == null) {
                break missingId;
            }

            id = R.id.btnSearch;
            ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnSearch == null) {
                break missingId;
            }

            id = R.id.btnSelectAll;
            ImageButton btnSelectAll = ViewBindings.findChildViewById(rootView, id);
            if (btnSelectAll == null) {
                break missingId;
            }

            id = R.id.btnSort;
            ImageButton btnSort = ViewBindings.findChildViewById(rootView, id);
            if (btnSort == null) {
                break missingId;
            }

            id = R.id.btnUnselectAll;
            ImageButton btnUnselectAll = ViewBindings.findChildViewById(rootView, id);
            if (btnUnselectAll == null) {
                break missingId;
            }

            id = R.id.etSearch;
            EditText etSearch = ViewBindings.findChildViewById(rootView, id);
            if (etSearch == null) {
                break missingId;
            }

            id = R.id.loadingProgressBar;
            ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (loadingProgressBar == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.swipeRefreshLayout;
            // Each lookup searches the whole tree under rootView, so the order of these steps does
            // not have to follow how the list and the refresh container are nested in the layout.
            SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefreshLayout == null) {
                break missingId;
            }

            id = R.id.toolbar;
            LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tvCount;
            TextView tvCount = ViewBindings.findChildViewById(rootView, id);
            if (tvCount == null) {
                break missingId;
            }

            // The cast throws ClassCastException for a root that is not a LinearLayout, even after
            // all eleven children have been found.
            return new FragmentImageListBinding((LinearLayout) rootView, btnProcess, btnSearch,
                    btnSelectAll, btnSort, btnUnselectAll, etSearch, loadingProgressBar,
                    recyclerView, swipeRefreshLayout, toolbar, tvCount);
        }
        // Example: if everything up to etSearch is found but loadingProgressBar is absent, id
        // equals R.id.loadingProgressBar here and the exception message carries its resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
