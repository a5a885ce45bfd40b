/*
 * Shows the device's audio files in a selectable list and sends the selection to the audio tool
 * chosen by the mode argument. The mode arrives through the fragment arguments.
 * AudioListManagement checks permissions, loads, filters and sorts the items, then reports back
 * through listener callbacks. Each callback moves its work onto the UI thread and pushes the
 * filtered list into the inner adapter. Each tool reports its output paths back to
 * handleFileSuccess, which stores them in successFiles, passes each to Notice.notifyNewAudio and
 * schedules a reload. After the reload, highlightSuccessFiles tints the matching rows for a short
 * time. In select-audio mode, or when adding tracks, the fragment instead returns the chosen paths
 * as a fragment result and pops the back stack.
 */
package com.welnotra.atool.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MinorFeature.AudioMetaDataFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.Sort;
import com.welnotra.atool.ui.AudioFunction.AIASRDialog;
import com.welnotra.atool.ui.AudioFunction.AIAudioSeparationDialog;
import com.welnotra.atool.ui.AudioFunction.AINoiseReductionDialog;
import com.welnotra.atool.ui.AudioFunction.AudioConvertDialog;
import com.welnotra.atool.ui.AudioFunction.AudioPlayBackDialog;
import com.welnotra.atool.ui.AudioFunction.AudioSplitDialog;
import com.welnotra.atool.ui.AudioFunction.CropAudioDialogFragment;
import com.welnotra.atool.ui.AudioFunction.MixAudioFragment;
import com.welnotra.atool.ui.AudioFunction.PitchSpeedFragment;
import com.welnotra.atool.ui.AudioFunction.ResampleFragment;
import com.welnotra.atool.ui.AudioFunction.SurroundSoundDialog;
import com.welnotra.atool.ui.AudioFunction.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The type Audio list fragment.
 */
public class AudioListFragment extends Fragment
    implements AudioListManagement.OnAudioListUpdateListener,
        AudioListManagement.OnToolbarStateChangeListener,
        AudioListManagement.OnPermissionCheckListener,
        CropAudioDialogFragment.OnCropSuccessListener,
        PitchSpeedFragment.OnPitchSpeedSuccessListener,
        ResampleFragment.OnResampleSuccessListener,
        MixAudioFragment.OnMixSuccessListener,
        Utils.OnPlayerStateChangeListener {

  private static final String TAG = "AudioListFragment";
  /**
   * Argument key for the mode. onCreate reads it back, and btnAction's switch uses the mode to
   * choose which tool to launch.
   */
  private static final String ARG_MODE = "mode";
  /**
   * Values 0 to 11 each map to one tool in btnAction's switch. MODE_SELECT_AUDIO (100) returns one
   * file path to the caller instead of launching a tool.
   */
  public static final int MODE_CONVERT = 0;
  public static final int MODE_CROP = 1;
  public static final int MODE_PITCH_SPEED = 2;
  public static final int MODE_RESAMPLE = 3;

  public static final int MODE_MIX = 4;
  public static final int MODE_AUDIO_PLAYBACK = 5;
  public static final int MODE_SURROUND_SOUND = 6;
  public static final int MODE_METADATA = 7;
  public static final int MODE_AI_NOISE_REDUCTION = 8;
  public static final int MODE_AI_AUDIO_SEPARATION = 9;
  public static final int MODE_AUDIO_SPLIT = 10;
  public static final int MODE_AI_ASR = 11;
  public static final int MODE_SELECT_AUDIO = 100;
  /**
   * Argument key for a flag. When it is true, the mix action returns the selected paths to the
   * caller instead of opening MixAudioFragment.
   */
  public static final String ARG_IS_ADDING_TRACK = "is_adding_track";

  /**
   * Replaced in onCreate by the argument value. It falls back to MODE_CONVERT when no arguments or
   * no mode key are present.
   */
  private int currentMode = MODE_CONVERT;
  private AudioListManagement audioListManagement;
  private AudioAdapter adapter;
  /**
   * Output paths from finished operations, waiting to be matched against item.path after the next
   * reload. The same set is also handed to Utils.renameFile. highlightSuccessFiles clears it,
   * either at once when nothing matches or 2000 ms after highlighting.
   */
  private final Set<String> successFiles = new HashSet<>();
  /**
   * The theme's primary RGB with alpha 80 out of 255, about 31% opacity. It is used as the card
   * background for highlighted rows.
   */
  private int highlightColor;
  /**
   * Main-looper handler for the delayed reload and highlight tasks. onDestroy removes all of its
   * pending callbacks.
   */
  private final Handler refreshHandler = new Handler(Looper.getMainLooper());
  private SwipeRefreshLayout swipeRefreshLayout;
  private RecyclerView recyclerView;
  private TextView tvCount;
  private Button btnAction;
  private ImageButton btnSearch;
  private ImageButton btnSort;
  private ImageButton btnSelectAll;
  private ImageButton btnUnselectAll;
  private EditText etSearch;
  private FrameLayout playerContainer;
  private ProgressBar progressBar;
  private ActivityResultLauncher<String[]> permissionLauncher;
  /**
   * Built by showProgressDialog. appendLog writes lines into progressTvLog inside progressScroll.
   */
  private AlertDialog progressDialog;
  private TextView progressTvLog;
  private ScrollView progressScroll;
  /**
   * Read from ARG_IS_ADDING_TRACK in onCreate. It only changes the behaviour of
   * launchMixOperation.
   */
  private boolean isAddingTrack = false;

  /**
   * New instance audio list fragment.
   *
   * @param mode the mode
   * @return the audio list fragment
   */
  public static AudioListFragment newInstance(int mode) {
    // Delegates with the adding flag set to false, so the mix action opens MixAudioFragment rather
    // than returning paths.
    return newInstance(mode, false);
  }

  /**
   * New instance audio list fragment.
   *
   * @param mode        the mode
   * @param isAddingMix the is adding mix
   * @return the audio list fragment
   */
  public static AudioListFragment newInstance(int mode, boolean isAddingMix) {
    // Mode and flag are stored as arguments rather than fields so that onCreate can read them
    // whenever the fragment is created from this instance.
    AudioListFragment fragment = new AudioListFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_MODE, mode);
    args.putBoolean(ARG_IS_ADDING_TRACK, isAddingMix);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      currentMode = getArguments().getInt(ARG_MODE, MODE_CONVERT);
      isAddingTrack = getArguments().getBoolean(ARG_IS_ADDING_TRACK, false);
    }
    // Resolves colorPrimary from the current theme. typedValue.data then holds its ARGB value.
    TypedValue typedValue = new TypedValue();
    requireContext()
        .getTheme()
        .resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
    int argb = typedValue.data;
    // Keeps the primary's red, green and blue but forces alpha to 80. For example, 0xFF336699
    // becomes 0x50336699.
    highlightColor =
        Color.argb(80, Color.red(argb), Color.green(argb), Color.blue(argb));
    // Registered in onCreate because activity-result launchers must be registered before the
    // fragment is started. The launcher is later handed to AudioListManagement.checkPermissions.
    permissionLauncher =
        registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
              // allGranted stays true only if every returned grant is true. An empty result map
              // also counts as all granted.
              boolean allGranted = true;
              for (Boolean granted : result.values()) {
                if (!granted) {
                  allGranted = false;
                }
              }
              // Guarded because a result could arrive before initAudioListManagement has created
              // the manager.
              if (audioListManagement != null) {
                audioListManagement.onPermissionsResult(allGranted);
              }
            });
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // initViews must run before initAudioListManagement. The manager's load, toolbar and
    // permission callbacks write to the views and the adapter assigned there.
    View root = inflater.inflate(R.layout.fragment_audio_list, container, false);
    initViews(root);
    initAudioPlayer();
    initAudioListManagement();
    return root;
  }

  private void initViews(@NonNull View root) {
    swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
    recyclerView = root.findViewById(R.id.recyclerView);
    tvCount = root.findViewById(R.id.tvCount);
    btnAction = root.findViewById(R.id.btnAction);
    btnSearch = root.findViewById(R.id.btnSearch);
    btnSort = root.findViewById(R.id.btnSort);
    btnSelectAll = root.findViewById(R.id.btnSelectAll);
    btnUnselectAll = root.findViewById(R.id.btnUnselectAll);
    etSearch = root.findViewById(R.id.etSearch);
    playerContainer = root.findViewById(R.id.playerContainer);
    progressBar = root.findViewById(R.id.progressBar);
    // Pull-to-refresh reloads only when no load is already running. The spinner is stopped at once
    // because progressBar shows the loading state instead.
    swipeRefreshLayout.setOnRefreshListener(
        () -> {
          if (audioListManagement != null && !audioListManagement.isLoading()) {
            audioListManagement.loadAudios();
          }
          swipeRefreshLayout.setRefreshing(false);
        });
    // Starts empty. onAudioListLoaded fills it with the manager's filtered list.
    adapter = new AudioAdapter();
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setAdapter(adapter);
    setupButtonListeners();
    setupSearchListeners();
  }

  private void initAudioPlayer() {
    // Attaches the shared player UI from Utils to playerContainer and registers this fragment for
    // its state and error callbacks.
    Utils.initAudioPlayer(requireContext(), playerContainer);
    Utils.setOnPlayerStateChangeListener(this);
  }

  private void setupButtonListeners() {
    // With the search field visible, the button runs a search on the current text and hides the
    // keyboard. With it hidden, toggleSearch reveals and focuses it.
    btnSearch.setOnClickListener(
        v -> {
          if (etSearch.getVisibility() == View.VISIBLE) {
            if (audioListManagement != null) {
              audioListManagement.performSearch(etSearch.getText().toString());
            }
            hideKeyboard();
          } else {
            toggleSearch();
          }
        });
    btnAction.setOnClickListener(
        v -> {
          // Any mode without a case falls into the empty default branch, so the button does
          // nothing.
          switch (currentMode) {
            case MODE_CONVERT -> onConvert();
            case MODE_CROP -> onCrop();
            case MODE_PITCH_SPEED -> onPitchSpeed();
            case MODE_RESAMPLE -> onResample();
            case MODE_MIX -> onMix();
            case MODE_AUDIO_PLAYBACK -> onAudioPlayBack();
            case MODE_SURROUND_SOUND -> onSurroundSound();
            case MODE_METADATA -> onEditMetadata();
            case MODE_AI_NOISE_REDUCTION -> onAINoiseReduction();
            case MODE_AI_AUDIO_SEPARATION -> onAIAudioSeparation();
            case MODE_AUDIO_SPLIT -> onAudioSplit();
            case MODE_AI_ASR -> onAIASR();
            case MODE_SELECT_AUDIO -> {
              List<AudioListManagement.AudioItem> selected =
                  audioListManagement.getSelectedAudios();
              // Picking for a caller needs exactly one item. Zero or two or more only show a toast
              // and keep the screen open.
              if (selected.size() != 1) {
                Toast.makeText(requireContext(), "请选择一个音频文件", Toast.LENGTH_SHORT)
                    .show();
                return;
              }
              // Builds the MediaStore content URI from the item id, then resolves the file path
              // from the DATA column. The path may be null and is still returned.
              Uri fileUri =
                  ContentUris.withAppendedId(
                      MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                      selected.get(0).id);
              String path = getRealPathFromUri(fileUri);
              Bundle result = new Bundle();
              result.putString("selected_audio_path", path);
              // The caller receives the path under key "selected_audio_path" in result
              // "audio_selected". The back stack is then popped to return to it.
              getParentFragmentManager().setFragmentResult("audio_selected", result);
              requireActivity().getSupportFragmentManager().popBackStack();
            }
            default -> {
            }
          }
        });
    btnSort.setOnClickListener(v -> showSortDialog());
    btnSelectAll.setOnClickListener(
        v -> {
          if (audioListManagement != null) {
            // selectAll changes the items' checked flags. notifyDataSetChanged rebinds every row
            // so the checkboxes show the new state, and updateCount refreshes the label.
            audioListManagement.selectAll(true);
            adapter.notifyDataSetChanged();
            updateCount();
          }
        });
    btnUnselectAll.setOnClickListener(
        v -> {
          if (audioListManagement != null) {
            audioListManagement.selectAll(false);
            adapter.notifyDataSetChanged();
            updateCount();
          }
        });
  }

  private void setupSearchListeners() {
    etSearch.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters live on every keystroke and pushes the new filtered list into the adapter.
            // The search button and the IME action call performSearch without calling
            // setAudioList.
            if (audioListManagement != null) {
              audioListManagement.performSearch(s.toString());
              adapter.setAudioList(audioListManagement.getFilteredList());
            }
          }

          @Override
          public void afterTextChanged(Editable s) {
          }
        });
    etSearch.setOnEditorActionListener(
        (v, actionId, event) -> {
          // Only the IME search action is consumed, by returning true. Other actions return false
          // and keep their default handling.
          if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (audioListManagement != null) {
              audioListManagement.performSearch(etSearch.getText().toString());
            }
            hideKeyboard();
            return true;
          }
          return false;
        });
  }

  private void initAudioListManagement() {
    // The manager is built with the current mode. Both listeners are set before checkPermissions,
    // so a grant that starts a load reaches this fragment.
    audioListManagement = new AudioListManagement(requireContext(), currentMode);
    audioListManagement.setOnAudioListUpdateListener(this);
    audioListManagement.setOnToolbarStateChangeListener(this);
    audioListManagement.checkPermissions(permissionLauncher, this);
  }

  @Override
  public void onAudioListLoadStart() {
    // Manager callbacks may arrive off the main thread, so each one posts its view changes with
    // runOnUiThread. requireActivity throws if the fragment is no longer attached.
    requireActivity()
        .runOnUiThread(
            () -> {
              progressBar.setVisibility(View.VISIBLE);
              recyclerView.setVisibility(View.GONE);
              swipeRefreshLayout.setVisibility(View.GONE);
            });
  }

  @Override
  public void onAudioListLoaded() {
    requireActivity()
        .runOnUiThread(
            () -> {
              // Shows the reloaded filtered list and the count, then swaps the spinner back for
              // the list.
              adapter.setAudioList(audioListManagement.getFilteredList());
              updateCount();
              progressBar.setVisibility(View.GONE);
              recyclerView.setVisibility(View.VISIBLE);
              swipeRefreshLayout.setVisibility(View.VISIBLE);

              // Highlighting runs 300 ms after the new list is set, so successFiles is matched
              // against the reloaded list positions.
              refreshHandler.postDelayed(
                  () -> {
                    highlightSuccessFiles();
                  },
                  300);

              // An empty filtered list also adds the empty-state text under the list.
              if (audioListManagement.getFilteredList().isEmpty()) {
                showEmptyState();
              }
            });
  }

  @Override
  public void onAudioListSorted() {
    requireActivity()
        .runOnUiThread(
            () -> {
              // After a sort, the adapter is pointed at the manager's filtered list again and the
              // count is refreshed.
              adapter.setAudioList(audioListManagement.getFilteredList());
              updateCount();
            });
  }

  @Override
  public void onAudioSelectionChanged() {
    requireActivity().runOnUiThread(this::updateCount);
  }

  @Override
  public void onAudioListLoadError(String error) {
    requireActivity()
        .runOnUiThread(
            () -> {
              // On failure, the spinner is hidden and the list shown again, so earlier content
              // stays visible alongside the error toast.
              progressBar.setVisibility(View.GONE);
              recyclerView.setVisibility(View.VISIBLE);
              swipeRefreshLayout.setVisibility(View.VISIBLE);
              Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
            });
  }

  @Override
  public void onToolbarStateChanged(boolean enabled) {
    requireActivity()
        .runOnUiThread(
            () -> {
              // The enabled flag applies to every toolbar control and to btnAction together.
              btnSearch.setEnabled(enabled);
              btnSort.setEnabled(enabled);
              btnSelectAll.setEnabled(enabled);
              btnUnselectAll.setEnabled(enabled);
              etSearch.setEnabled(enabled);
              btnAction.setEnabled(enabled);

              int colorPrimary =
                  getThemeColor(
                      requireContext(),
                      android.R.attr.colorPrimary);
              int colorDisabled =
                  getThemeColor(
                      requireContext(),
                      android.R.attr.textColorSecondary);

              // Enabled controls are tinted with colorPrimary. Disabled ones use
              // textColorSecondary, and btnAction gets only the alpha change, not a tint.
              if (enabled) {
                btnSearch.setColorFilter(colorPrimary);
                btnSort.setColorFilter(colorPrimary);
                btnSelectAll.setColorFilter(colorPrimary);
                btnUnselectAll.setColorFilter(colorPrimary);
                etSearch.setTextColor(colorPrimary);
              } else {
                btnSearch.setColorFilter(colorDisabled);
                btnSort.setColorFilter(colorDisabled);
                btnSelectAll.setColorFilter(colorDisabled);
                btnUnselectAll.setColorFilter(colorDisabled);
                etSearch.setTextColor(colorDisabled);
              }

              // Disabled controls drop to half opacity. For example, enabled=false gives alpha 0.5
              // on all six views.
              float alpha = enabled ? 1.0f : 0.5f;
              btnSearch.setAlpha(alpha);
              btnSort.setAlpha(alpha);
              btnSelectAll.setAlpha(alpha);
              btnUnselectAll.setAlpha(alpha);
              etSearch.setAlpha(alpha);

              btnAction.setAlpha(alpha);
            });
  }

  @Override
  public void onPermissionsGranted() {
    // Loading starts only after the manager reports that permissions were granted.
    audioListManagement.loadAudios();
  }

  @Override
  public void onPermissionsDenied() {
    Toast.makeText(requireContext(), "需要权限才能访问音频文件", Toast.LENGTH_SHORT)
        .show();
    // On denial the spinner is hidden, leaving whatever list was already shown.
    progressBar.setVisibility(View.GONE);
  }

  @Override
  public void onPlayerClosed() {
  }

  @Override
  public void onPlayerError(String errorMessage) {
    // Player failures are shown as a short toast with the player's message.
    Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onPlayerReleaseNeeded() {
  }

  /**
   * On crop success.
   *
   * @param outputPath the output path
   */
  @Override
  public void onCropSuccess(String outputPath) {
    // Each single-file success listener passes its one output path to handleFileSuccess.
    handleFileSuccess(outputPath, "裁剪完成");
  }

  /**
   * On pitch speed success.
   *
   * @param outputPath the output path
   */
  @Override
  public void onPitchSpeedSuccess(String outputPath) {
    handleFileSuccess(outputPath, "变速变调完成");
  }

  /**
   * On resample success.
   *
   * @param outputPath the output path
   */
  @Override
  public void onResampleSuccess(String outputPath) {
    handleFileSuccess(outputPath, "采样规格转换完成");
  }

  /**
   * On mix success.
   *
   * @param outputPath the output path
   */
  @Override
  public void onMixSuccess(String outputPath) {
    handleFileSuccess(outputPath, "混音完成");
  }

  /**
   * Accepts either one String path or a List of paths. A null or empty String, an empty List, or
   * any other type leaves successPaths empty and returns early. For example, the list
   * "a.wav","b.wav" adds both paths to successFiles, notifies each, and schedules one reload.
   */
  private void handleFileSuccess(Object successData, String operationName) {
    List<String> successPaths = new ArrayList<>();

    if (successData instanceof String) {
      String path = (String) successData;
      if (path != null && !path.isEmpty()) {
        successPaths.add(path);
      }
    } else if (successData instanceof List) {
      @SuppressWarnings("unchecked")
      List<String> paths = (List<String>) successData;
      if (paths != null && !paths.isEmpty()) {
        successPaths.addAll(paths);
      }
    }

    if (successPaths.isEmpty()) {
      return;
    }

    // The paths must be in successFiles before the reload, because highlightSuccessFiles matches
    // them against item.path once the new list arrives.
    successFiles.addAll(successPaths);
    for (String path : successPaths) {
      Notice.notifyNewAudio(requireContext(), new File(path));
    }
    // The reload runs 500 ms after the notifications. The reload's onAudioListLoaded then waits
    // another 300 ms before highlighting.
    refreshHandler.postDelayed(
        () -> {
          if (audioListManagement != null) {
            audioListManagement.loadAudios();
          }
        },
        500);
  }

  /**
   * Resolves each selected item to a file path. Items whose path cannot be resolved are skipped,
   * so the result can be shorter than the selection. Without a manager, it returns an empty list.
   */
  private List<String> getSelectedFilePaths() {
    if (audioListManagement == null) {
      return new ArrayList<>();
    }
    List<String> paths = new ArrayList<>();
    for (AudioListManagement.AudioItem item : audioListManagement.getSelectedAudios()) {
      Uri fileUri =
          ContentUris.withAppendedId(
              MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id);
      String path = getRealPathFromUri(fileUri);
      if (path != null) {
        paths.add(path);
      }
    }
    return paths;
  }

  /**
   * Uses only the first selected item. It returns null when there is no manager, nothing is
   * selected, or the path lookup fails.
   */
  private String getSingleSelectedFilePath() {
    if (audioListManagement == null) {
      return null;
    }
    List<AudioListManagement.AudioItem> selected =
        audioListManagement.getSelectedAudios();
    if (selected.isEmpty()) {
      return null;
    }
    Uri fileUri =
        ContentUris.withAppendedId(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            selected.get(0).id);
    return getRealPathFromUri(fileUri);
  }

  /**
   * Rejects an empty selection with a dialog. When isSingleFile is true, it also rejects more than
   * one item; for example, 3 selected fails, 1 passes. A missing manager returns false without any
   * dialog.
   */
  private boolean validateSelection(boolean isSingleFile) {
    if (audioListManagement == null) {
      return false;
    }
    int count = audioListManagement.getSelectedCount();
    if (count == 0) {
      showDialog("提示", "请先选择音频文件");
      return false;
    }
    if (isSingleFile && count > 1) {
      showDialog("提示", "此操作只能选择一个音频文件");
      return false;
    }
    return true;
  }

  private void highlightSuccessFiles() {
    // Nothing to do without pending paths, an attached adapter or a manager.
    if (successFiles.isEmpty()
        || recyclerView.getAdapter() == null
        || audioListManagement == null) {
      return;
    }
    Set<Integer> positionsToHighlight = new HashSet<>();
    List<AudioListManagement.AudioItem> list =
        audioListManagement.getFilteredList();
    // Positions are indices into the current filtered list. For example, a list of x, y, z with
    // only z's path pending gives the positions {2}.
    for (int i = 0; i < list.size(); i++) {
      AudioListManagement.AudioItem item = list.get(i);
      if (successFiles.contains(item.path)) {
        positionsToHighlight.add(i);
      }
    }
    if (!positionsToHighlight.isEmpty()) {
      adapter.setHighlightPositions(positionsToHighlight);
      adapter.notifyDataSetChanged();
      // Scrolls to the highest highlighted index so the last matching row comes into view.
      int lastPosition = findMaxPosition(positionsToHighlight);
      if (lastPosition != -1) {
        recyclerView.scrollToPosition(lastPosition);
      }
      // After 2000 ms, the highlights are removed and successFiles is cleared, so those paths are
      // not highlighted again on later reloads.
      refreshHandler.postDelayed(
          () -> {
            adapter.clearHighlightPositions();
            adapter.notifyDataSetChanged();
            successFiles.clear();
          },
          2000);
    } else {
      // Paths that match no row are dropped at once, for example when a search filter hides them.
      successFiles.clear();
    }
  }

  /**
   * Returns the largest value in the set, or -1 when the set is empty.
   */
  private int findMaxPosition(Set<Integer> positions) {
    int max = -1;
    for (int pos : positions) {
      if (pos > max) {
        max = pos;
      }
    }
    return max;
  }

  /**
   * Needs exactly one selected item with a resolvable path. Each tool fragment gets that file and
   * a success listener leading to handleFileSuccess. An unknown type leaves fragment null and
   * opens nothing.
   */
  private void launchSingleFileOperation(String operationType) {
    if (!validateSelection(true)) {
      return;
    }
    String path = getSingleSelectedFilePath();
    if (path == null) {
      showDialog("错误", "无法获取文件路径");
      return;
    }
    Fragment fragment = null;
    switch (operationType) {
      case "CROP" -> {
        fragment = CropAudioDialogFragment.newInstance(new File(path));
        ((CropAudioDialogFragment) fragment).setOnCropSuccessListener(this);
      }
      case "PITCH_SPEED" -> {
        fragment = PitchSpeedFragment.newInstance(new File(path));
        ((PitchSpeedFragment) fragment).setOnPitchSpeedSuccessListener(this);
      }
      case "RESAMPLE" -> {
        fragment = ResampleFragment.newInstance(new File(path));
        ((ResampleFragment) fragment).setOnResampleSuccessListener(this);
      }
      case "METADATA" -> {
        // The metadata tool takes an inline listener, because this class does not implement its
        // listener interface.
        fragment = AudioMetaDataFragment.newInstance(new File(path));
        ((AudioMetaDataFragment) fragment)
            .setOnMetadataSuccessListener(
                new AudioMetaDataFragment.OnMetadataSuccessListener() {
                  @Override
                  public void onMetadataSuccess(String outputPath) {
                    handleFileSuccess(outputPath, "元数据修改完成");
                  }
                });
      }
      default -> {
      }
    }
    if (fragment != null) {
      // The tool replaces the activity's content view and is added to the back stack, so Back
      // returns to this list.
      requireActivity()
          .getSupportFragmentManager()
          .beginTransaction()
          .replace(android.R.id.content, fragment)
          .addToBackStack(null)
          .commit();
    }
  }

  /**
   * Needs at least one selected item and at least one resolved path. Each tool is a dialog shown
   * over this list, and most route their output path list through handleFileSuccess. A type with
   * no case shows nothing.
   */
  private void launchBatchFileOperation(String operationType) {
    if (!validateSelection(false)) {
      return;
    }
    List<String> paths = getSelectedFilePaths();
    if (paths.isEmpty()) {
      showDialog("错误", "无法获取文件路径");
      return;
    }
    switch (operationType) {
      case "SURROUND_SOUND" -> {
        SurroundSoundDialog surroundDialog =
            new SurroundSoundDialog(requireContext(), paths);
        surroundDialog.setOnSurroundSoundCompleteListener(
            new SurroundSoundDialog.OnSurroundSoundCompleteListener() {
              @Override
              public void onSurroundSoundComplete(List<String> successPaths) {
                handleFileSuccess(successPaths, "立体环绕");
              }
            });
        surroundDialog.show();
      }
      case "AUDIO_PLAYBACK" -> {
        AudioPlayBackDialog audioDialog =
            new AudioPlayBackDialog(requireContext(), paths);
        audioDialog.setOnPlayBackCompleteListener(
            new AudioPlayBackDialog.OnPlayBackCompleteListener() {
              @Override
              public void onPlayBackComplete(List<String> successPaths) {
                handleFileSuccess(successPaths, "音频倒放");
              }
            });
        audioDialog.show();
      }
      case "AI_NOISE_REDUCTION" -> {
        AINoiseReductionDialog noiseDialog =
            new AINoiseReductionDialog(requireContext(), paths);
        noiseDialog.setOnNoiseReductionCompleteListener(
            new AINoiseReductionDialog.OnNoiseReductionCompleteListener() {
              @Override
              public void onNoiseReductionComplete(List<String> successPaths) {
                handleFileSuccess(successPaths, "AI降噪");
              }
            });
        noiseDialog.show();
      }
      case "AUDIO_SPLIT" -> {
        AudioSplitDialog audioSplitDialog =
            new AudioSplitDialog(requireContext(), paths);
        audioSplitDialog.setOnSplitCompleteListener(
            new AudioSplitDialog.OnSplitCompleteListener() {
              @Override
              public void onSplitComplete(List<String> successPaths) {
                handleFileSuccess(successPaths, "音频分割");
              }
            });
        audioSplitDialog.show();
      }
      case "AI_AUDIO_SEPARATION" -> {
        AIAudioSeparationDialog separationDialog =
            new AIAudioSeparationDialog(requireContext(), paths);
        separationDialog.setOnSeparationCompleteListener(
            successPaths -> {
              handleFileSuccess(successPaths, "AI音频分离");
            });
        separationDialog.show();
      }
      case "AI_ASR" -> {
        AIASRDialog aiASRDialog =
            new AIASRDialog(requireContext(), paths);
        aiASRDialog.setOnASRCompleteListener(
            successPaths -> {
            });
        aiASRDialog.show();
      }
    }
  }

  /**
   * Skips validateSelection and checks only that at least one path resolved. A single selected
   * file is therefore accepted.
   */
  private void launchMixOperation() {
    if (audioListManagement == null) {
      showDialog("错误", "数据管理器未初始化");
      return;
    }
    List<String> paths = getSelectedFilePaths();
    if (paths.isEmpty()) {
      showDialog("提示", "请至少选择一个音频文件");
      return;
    }
    // In adding mode, the paths and a "track_type" argument (defaulting to "concat") are returned
    // under "add_tracks_request", and the back stack is popped. Otherwise MixAudioFragment opens
    // with this fragment as its success listener.
    if (isAddingTrack) {
      String type =
          getArguments() != null
              ? getArguments().getString("track_type", "concat")
              : "concat";
      Bundle result = new Bundle();
      result.putStringArrayList("selected_paths", new ArrayList<>(paths));
      result.putString("track_type", type);
      getParentFragmentManager().setFragmentResult("add_tracks_request", result);
      requireActivity().getSupportFragmentManager().popBackStack();
    } else {
      MixAudioFragment fragment = MixAudioFragment.newInstance(paths);
      fragment.setOnMixSuccessListener(this);
      requireActivity()
          .getSupportFragmentManager()
          .beginTransaction()
          .replace(android.R.id.content, fragment)
          .addToBackStack(null)
          .commit();
    }
  }

  /**
   * Captures the selected AudioItems before showing the format picker. The convert dialog works on
   * those items, not on resolved paths.
   */
  private void onConvert() {
    if (!validateSelection(false)) {
      return;
    }
    List<AudioListManagement.AudioItem> selected =
        audioListManagement.getSelectedAudios();
    // Fixed list of target extensions. The picker's index maps straight into it; for example,
    // which=2 picks "ogg".
    List<String> formats =
        Arrays.asList("mp3", "flac", "ogg", "aac", "m4a", "amr", "wma", "wav");
    if (formats.isEmpty()) {
      showDialog("提示", "读取格式配置失败");
      return;
    }
    new MaterialAlertDialogBuilder(requireContext())
        .setTitle(getString(R.string.select_format))
        .setItems(
            formats.toArray(new String[0]),
            (dialog, which) -> {
              String ext = formats.get(which);
              AudioConvertDialog convertDialog =
                  new AudioConvertDialog(requireContext(), selected, ext);
              convertDialog.setOnConvertCompleteListener(
                  new AudioConvertDialog.OnConvertCompleteListener() {
                    @Override
                    public void onConvertComplete(List<String> successPaths) {
                      handleFileSuccess(successPaths, "格式转换");
                    }
                  });
              convertDialog.show();
            })
        .show();
  }

  private void onAINoiseReduction() {
    launchBatchFileOperation("AI_NOISE_REDUCTION");
  }
  private void onAIAudioSeparation() {launchBatchFileOperation("AI_AUDIO_SEPARATION");}
  private void onAIASR(){launchBatchFileOperation("AI_ASR");
  }

  private void onAudioSplit() {
    launchBatchFileOperation("AUDIO_SPLIT");
  }

  private void onEditMetadata() {
    launchSingleFileOperation("METADATA");
  }

  private void onCrop() {
    launchSingleFileOperation("CROP");
  }

  private void onPitchSpeed() {
    launchSingleFileOperation("PITCH_SPEED");
  }

  private void onResample() {
    launchSingleFileOperation("RESAMPLE");
  }

  private void onMix() {
    launchMixOperation();
  }

  private void onAudioPlayBack() {
    launchBatchFileOperation("AUDIO_PLAYBACK");
  }

  private void onSurroundSound() {
    launchBatchFileOperation("SURROUND_SOUND");
  }
  /**
   * Shows the manager's selected count in the label, or a count of 0 when the manager does not
   * exist yet.
   */
  private void updateCount() {
    if (audioListManagement != null) {
      tvCount.setText(String.format(Locale.getDefault(), "已选择 %d 个", audioListManagement.getSelectedCount()));
    } else {
      tvCount.setText("已选择 0 个");
    }
  }

  /**
   * Adds a centered text view to the RecyclerView's parent group, next to the list.
   */
  private void showEmptyState() {
    TextView tvEmpty = new TextView(getContext());
    tvEmpty.setText("没有找到音频文件");
    tvEmpty.setTextSize(18);
    tvEmpty.setGravity(Gravity.CENTER);
    ((ViewGroup) recyclerView.getParent()).addView(tvEmpty);
  }

  /**
   * Hides the soft keyboard using the focused view's window token. It does nothing when detached
   * or when no view has focus.
   */
  private void hideKeyboard() {
    if (getActivity() == null) {
      return;
    }
    View view = getActivity().getCurrentFocus();
    if (view != null) {
      InputMethodManager imm =
          (InputMethodManager)
              getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * Showing the field focuses it and asks for the soft keyboard. Hiding it clears the text, resets
   * the manager's filter with an empty query, restores the full list in the adapter, and hides the
   * keyboard.
   */
  private void toggleSearch() {
    if (etSearch.getVisibility() == View.GONE) {
      etSearch.setVisibility(View.VISIBLE);
      etSearch.requestFocus();
      if (getActivity() != null) {
        InputMethodManager imm =
            (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
      }
    } else {
      etSearch.setVisibility(View.GONE);
      etSearch.setText("");
      if (audioListManagement != null) {
        audioListManagement.performSearch("");
        adapter.setAudioList(audioListManagement.getFilteredList());
      }
      hideKeyboard();
    }
  }

  private void showSortDialog() {
    if (audioListManagement == null) {
      return;
    }

    // Sort labels come from Sort. The manager's last sort type is passed as the pre-checked index.
    String[] ops = Sort.getSortOptions();

    new MaterialAlertDialogBuilder(requireContext())
        .setTitle("排序方式")
        .setSingleChoiceItems(
            ops, audioListManagement.getLastSortType(), null)
        .setPositiveButton(
            "确定",
            (d, which) -> {
              // The null item listener only moves the radio check. The choice is read when OK is
              // pressed, and -1 (nothing checked) changes nothing.
              int selected =
                  ((AlertDialog) d).getListView().getCheckedItemPosition();
              if (selected >= 0) {
                // Stores the choice, saves it through the manager, then applies it. The list
                // update is expected through onAudioListSorted.
                audioListManagement.setLastSortType(selected);
                audioListManagement.saveSortType(selected);
                audioListManagement.applyLastSortType();
              }
            })
        .setNegativeButton("取消", null)
        .show();
  }

  /**
   * Builds a selectable log text view inside a ScrollView and shows it in a dialog that cannot be
   * cancelled by Back or an outside touch. Its title count is formatted with 0.
   */
  private void showProgressDialog() {
    progressTvLog = new TextView(requireContext());
    progressTvLog.setTextIsSelectable(true);
    progressTvLog.setPadding(48, 32, 48, 32);
    progressTvLog.setTextSize(14);
    progressScroll = new ScrollView(requireContext());
    progressScroll.addView(progressTvLog);
    progressDialog =
        new MaterialAlertDialogBuilder(requireContext())
            .setTitle(String.format(Locale.getDefault(), "批量转换中…(共 %d 个)", 0))
            .setView(progressScroll)
            .setCancelable(false)
            .setPositiveButton("请稍候", null)
            .show();
    progressDialog.setCanceledOnTouchOutside(false);
  }

  /**
   * Posts to the UI thread so it can be called from any thread. It appends one line and scrolls to
   * the bottom, and does nothing before showProgressDialog has created the text view.
   */
  private void appendLog(String line) {
    requireActivity()
        .runOnUiThread(
            () -> {
              if (progressTvLog != null) {
                progressTvLog.append(line + "\n");
                if (progressScroll != null) {
                  progressScroll.fullScroll(View.FOCUS_DOWN);
                }
              }
            });
  }

  /**
   * Reads the DATA column of the single row behind the content URI. It returns null when the
   * cursor is null or empty, or when the query or the column lookup throws; errors are logged.
   * try-with-resources closes the cursor.
   */
  private String getRealPathFromUri(Uri uri) {
    String result = null;
    String[] proj = {MediaStore.Audio.Media.DATA};
    try (Cursor cursor =
             requireContext().getContentResolver().query(uri, proj, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int column = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        result = cursor.getString(column);
      }
    } catch (Exception e) {
      Log.e(TAG, "获取真实路径错误", e);
    }
    return result;
  }

  /**
   * Posts to the UI thread, so validation helpers can call it from anywhere. The dialog has only
   * an OK button.
   */
  private void showDialog(String title, String message) {
    requireActivity()
        .runOnUiThread(
            () ->
                new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("确定", null)
                    .show());
  }

  /**
   * Returns the raw data of the resolved theme attribute. Callers use it directly as a color int.
   */
  private int getThemeColor(@NonNull Context context, int attr) {
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = context.getTheme();
    theme.resolveAttribute(attr, typedValue, true);
    return typedValue.data;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the shared player and drops pending reload and highlight tasks so none run after
    // destroy. The manager then gets its own cleanup call.
    Utils.cleanupAudioPlayer();
    refreshHandler.removeCallbacksAndMessages(null);
    if (audioListManagement != null) {
      audioListManagement.cleanup();
    }
  }

  /**
   * The type Audio adapter.
   */
  private class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.Holder> {

    /**
     * Holds whatever list object setAudioList received, and a null argument becomes an empty list.
     * Changing an item's checked flag here changes that same item object.
     */
    private List<AudioListManagement.AudioItem> audioList = new ArrayList<>();
    /**
     * Row indices to tint, set by highlightSuccessFiles and cleared after 2000 ms.
     */
    private final Set<Integer> highlightPositions = new HashSet<>();

    /**
     * Set audio list.
     *
     * @param list the list
     */
    public void setAudioList(List<AudioListManagement.AudioItem> list) {
      this.audioList = list != null ? list : new ArrayList<>();
      notifyDataSetChanged();
    }

    /**
     * Sets highlight positions.
     *
     * @param positions the positions
     */
    public void setHighlightPositions(Set<Integer> positions) {
      // Copies the given positions rather than keeping the caller's set.
      highlightPositions.clear();
      highlightPositions.addAll(positions);
    }

    /**
     * Clear highlight positions.
     */
    public void clearHighlightPositions() {
      highlightPositions.clear();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new Holder(
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.item_audio, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int pos) {
      // Bound positions past the end of the list leave the row as it was.
      if (pos >= audioList.size()) {
        return;
      }
      AudioListManagement.AudioItem a = audioList.get(pos);
      String displayName = a.name;
      // Names longer than 56 characters are cut to their first 56. For example, a 70-character
      // name shows characters 0 to 55, then wraps to at most two lines.
      if (displayName.length() > 56) {
        displayName = displayName.substring(0, 56);
      }
      h.tvName.setText(displayName);
      h.tvName.setSingleLine(false);
      h.tvName.setMaxLines(2);
      String format = "";
      // The format label is the text after the last dot, in upper case; for example, "song.flac"
      // gives "FLAC". dotIndex > 0 means a name starting with its only dot, such as ".wav", gets
      // no label.
      int dotIndex = a.name.lastIndexOf('.');
      if (dotIndex > 0) {
        format = a.name.substring(dotIndex + 1).toUpperCase();
      }
      h.tvFormat.setText(format);
      // Duration is in milliseconds and is turned into whole seconds for formatting. For example,
      // 125000 ms becomes 125 s and displays as "2:05".
      h.tvDuration.setText(DateUtils.formatElapsedTime(a.duration / 1000));
      h.tvSize.setText(Formatter.formatFileSize(getContext(), a.size));
      h.tvDate.setText(DateUtils.getRelativeTimeSpanString(a.date));
      // Both branches set a color because holders are reused. Without the else branch, a recycled
      // row would keep an earlier highlight.
      if (highlightPositions.contains(pos)) {
        h.cardView.setCardBackgroundColor(highlightColor);
      } else {
        int backgroundColor =
            getThemeColor(
                h.itemView.getContext(),
                android.R.attr.colorBackground);
        h.cardView.setCardBackgroundColor(backgroundColor);
      }
      h.cb.setVisibility(View.VISIBLE);
      // The old listener is removed before setChecked. Otherwise, binding a reused holder would
      // fire the previous item's listener with this item's state.
      h.cb.setOnCheckedChangeListener(null);
      h.cb.setChecked(a.checked);
      h.cb.setOnCheckedChangeListener(
          (buttonView, isChecked) -> {
            // In the crop, pitch-speed, resample, metadata and select modes, checking one item
            // unchecks every other checked item and rebinds its row. For example, with item A
            // checked in MODE_CROP, checking B clears A. All other modes allow several checks.
            if ((currentMode == MODE_CROP
                || currentMode == MODE_PITCH_SPEED
                || currentMode == MODE_RESAMPLE
                || currentMode == MODE_METADATA
                || currentMode == MODE_SELECT_AUDIO)
                && isChecked) {
              for (AudioListManagement.AudioItem other : audioList) {
                if (other.id != a.id && other.checked) {
                  other.checked = false;
                  // Rebinding the unchecked row detaches its listener first, so this change does
                  // not trigger that row's own listener.
                  notifyItemChanged(findItemPosition(other));
                }
              }
            }
            // The item's own flag is set after the others are cleared, and the count label is
            // refreshed from the manager.
            a.checked = isChecked;
            updateCount();
          });
      // Resets any stroke on the card, since holders are reused.
      h.cardView.setStrokeColor(0);
      h.cardView.setStrokeWidth(0);
      h.ivIcon.setImageResource(R.drawable.ic_audio);
      h.itemView.setOnClickListener(
          v -> {
            // Tapping plays the item only when it has a positive duration. A zero or unknown
            // duration shows a waiting toast instead.
            if (a.duration > 0) {
              Utils.playAudio(requireContext(), a);
            } else {
              Toast.makeText(getContext(), "音频加载中，请稍候...",
                      Toast.LENGTH_SHORT)
                  .show();
            }
          });
      // A long press opens the rename, delete and properties menu. Rename also gets the manager,
      // refreshHandler and successFiles, and delete gets the currently playing item and a
      // player-release callback. Returning true consumes the long press.
      h.itemView.setOnLongClickListener(
          v -> {
            PopupMenu popupMenu = new PopupMenu(requireContext(), v);
            popupMenu.inflate(R.menu.audio_item_menu);
            popupMenu.setOnMenuItemClickListener(
                menuItem -> {
                  int itemId = menuItem.getItemId();
                  if (itemId == R.id.menu_rename) {
                    Utils.renameFile(
                        a,
                        requireContext(),
                        LayoutInflater.from(requireContext()),
                        audioListManagement,
                        refreshHandler,
                        successFiles);
                    return true;
                  } else if (itemId == R.id.menu_delete) {
                    Utils.deleteFile(
                        a,
                        requireContext(),
                        audioListManagement,
                        Utils.getCurrentPlayingItem(),
                        Utils::releasePlayer);
                    return true;
                  } else if (itemId == R.id.menu_properties) {
                    Utils.showFileProperties(
                        a,
                        requireContext(),
                        LayoutInflater.from(requireContext()));
                    return true;
                  }
                  return false;
                });
            popupMenu.show();
            return true;
          });
    }

    /**
     * Linear search by MediaStore id. It returns -1 when no item matches.
     */
    private int findItemPosition(AudioListManagement.AudioItem item) {
      for (int i = 0; i < audioList.size(); i++) {
        if (audioList.get(i).id == item.id) {
          return i;
        }
      }
      return -1;
    }

    @Override
    public int getItemCount() {
      // The row count always follows the list last passed to setAudioList.
      return audioList.size();
    }

    /**
     * The type Holder.
     */
    class Holder extends RecyclerView.ViewHolder {

      /**
       * The Card view.
       */
      MaterialCardView cardView;
      /**
       * The Iv icon.
       */
      ImageView ivIcon;
      /**
       * The Tv name.
       */
      TextView tvName, tvDuration, tvSize, tvDate, tvFormat;
      /**
       * The Cb.
       */
      CheckBox cb;

      /**
       * Instantiates a new Holder.
       *
       * @param itemView the item view
       */
      Holder(View itemView) {
        // Looks up each child view once per holder, so binding only sets values. The name is
        // capped at two lines with an ellipsis at the end.
        super(itemView);
        cardView = itemView.findViewById(R.id.itemLayout);
        ivIcon = itemView.findViewById(R.id.ivIcon);
        tvName = itemView.findViewById(R.id.tvName);
        tvDuration = itemView.findViewById(R.id.tvDuration);
        tvSize = itemView.findViewById(R.id.tvSize);
        tvDate = itemView.findViewById(R.id.tvDate);
        tvFormat = itemView.findViewById(R.id.tvFormat);
        cb = itemView.findViewById(R.id.cbSelect);
        tvName.setMaxLines(2);
        tvName.setEllipsize(TextUtils.TruncateAt.END);
      }
    }
  }
}
