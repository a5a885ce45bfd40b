/*
 * Holds typed references to the ten views of the fragment_video_list layout, rooted in a
 * LinearLayout, so callers reach buttons, the search field, the list and its refresh wrapper
 * without findViewById. Both inflate overloads funnel into bind, which resolves each view by id in
 * a fixed order. It either builds the binding with every field non-null or throws, naming the
 * first view it could not find. The fields are final, so a binding stays tied to one view tree,
 * and a new tree needs a new inflate or bind call.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class FragmentVideoListBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnExtract;

  /**
   * The four ImageButton fields share one type, so bind cannot tell them apart by class; swapping
   * their ids in the layout would still bind without an error.
   */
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
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final TextView tvCount;

  /**
   * Private, so within this class bind is the one place that creates instances, and it passes only
   * views it has checked for null.
   */
  private FragmentVideoListBinding(@NonNull LinearLayout rootView, @NonNull Button btnExtract,
      @NonNull ImageButton btnSearch, @NonNull ImageButton btnSelectAll,
      @NonNull ImageButton btnSort, @NonNull ImageButton btnUnselectAll,
      @NonNull EditText etSearch, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull LinearLayout toolbar,
      @NonNull TextView tvCount) {
    this.rootView = rootView;
    this.btnExtract = btnExtract;
    this.btnSearch = btnSearch;
    this.btnSelectAll = btnSelectAll;
    this.btnSort = btnSort;
    this.btnUnselectAll = btnUnselectAll;
    this.etSearch = etSearch;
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
  public static FragmentVideoListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's layout_ attributes get no parent to apply them and the view is
    // left detached, so the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflating, so the value handed to bind is the layout root
    // and not the parent; parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_video_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoListBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Lookups follow the constructor's parameter order, so when several views are absent the first
    // one in this order is the one reported.
    missingId: {
      id = R.id.btnExtract;
      // The found view is cast to the variable's type on assignment, so a view with this id but of
      // another class throws ClassCastException instead of reaching the missing-view error below.
      Button btnExtract = ViewBindings.findChildViewById(rootView, id);
      if (btnExtract == null) {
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

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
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

      // The cast requires the layout root itself to be a LinearLayout, which is separate from the
      // toolbar LinearLayout found by id.
      return new FragmentVideoListBinding((LinearLayout) rootView, btnExtract, btnSearch,
          btnSelectAll, btnSort, btnUnselectAll, etSearch, recyclerView, swipeRefreshLayout,
          toolbar, tvCount);
    }
    // For a layout without etSearch, the first five checks pass, id equals R.id.etSearch at the
    // break, and the message ends in id/etSearch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
