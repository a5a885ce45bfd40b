/*
 * Binds the fragment_audio_list layout, whose RelativeLayout root contains thirteen named views:
 * toolbar and bottom-bar containers, an action button, search, sort and selection buttons, a
 * search field, a player container, a progress bar, a recycler view inside a swipe-refresh layout,
 * and a count text. bind locates all thirteen by id under the root, in alphabetical field order,
 * and constructs the binding only when every one exists. inflate creates the tree first and then
 * delegates to bind. Holders of the result reach the views through its public fields.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class FragmentAudioListBinding implements ViewBinding {
  /**
   * The root is kept private and reached through getRoot, which returns it as a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * bottomBar and toolbar share the LinearLayout type but are found by separate ids, so swapping
   * their ids in the layout would not be caught by bind.
   */
  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final Button btnAction;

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
  public final FrameLayout playerContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final TextView tvCount;

  private FragmentAudioListBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bottomBar, @NonNull Button btnAction, @NonNull ImageButton btnSearch,
      @NonNull ImageButton btnSelectAll, @NonNull ImageButton btnSort,
      @NonNull ImageButton btnUnselectAll, @NonNull EditText etSearch,
      @NonNull FrameLayout playerContainer, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull LinearLayout toolbar, @NonNull TextView tvCount) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnAction = btnAction;
    this.btnSearch = btnSearch;
    this.btnSelectAll = btnSelectAll;
    this.btnSort = btnSort;
    this.btnUnselectAll = btnUnselectAll;
    this.etSearch = etSearch;
    this.playerContainer = playerContainer;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.toolbar = toolbar;
    this.tvCount = tvCount;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAudioListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAudioListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView gives the same tree as attaching during
    // inflation, while still letting the inflater read layout params from parent; parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_audio_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAudioListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order the views are listed; the first null result breaks out with id
    // still naming that view, so later views are not searched.
    missingId: {
      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnAction;
      Button btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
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

      id = R.id.playerContainer;
      FrameLayout playerContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerContainer == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // recyclerView and swipeRefreshLayout are checked separately, so bind succeeds whether or
      // not the list sits inside the refresh container, as long as both ids exist under the root.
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

      // Reached only when all thirteen lookups returned views; the cast requires the layout root
      // to be a RelativeLayout, otherwise ClassCastException is thrown instead of the missing-view
      // error.
      return new FragmentAudioListBinding((RelativeLayout) rootView, bottomBar, btnAction,
          btnSearch, btnSelectAll, btnSort, btnUnselectAll, etSearch, playerContainer, progressBar,
          recyclerView, swipeRefreshLayout, toolbar, tvCount);
    }
    // getResourceName can itself throw Resources.NotFoundException if the id is unknown to these
    // resources, which would replace the intended message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
