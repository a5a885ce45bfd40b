/*
 * A fragment that lets the user pick an audio document and run DTLN noise reduction on it. The
 * picker result stores the Uri and shows its display name. The denoise action creates a DTLN
 * instance whose log lines and completion callbacks are posted to the UI thread, writing a
 * timestamped WAV into the project directory. The denoise button stays disabled until a success or
 * error callback arrives.
 */
package com.welnotra.atool.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.welnotra.atool.AI.NoiseReduction.DTLN;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.databinding.FragmentEditBinding;

import java.io.File;

public class EditFragment extends Fragment {

    private FragmentEditBinding binding;
    /**
     * Holds the latest DTLN run so onDestroyView can shut it down.
     */
    private DTLN dtln;
    /**
     * Null until a pick succeeds; denoise refuses to run while it is null.
     */
    private Uri selectedUri;
    /**
     * Registered in a field initializer so registration happens before the fragment is created, as
     * the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> pickLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled pick or a missing data Intent leaves the previous selection
                // unchanged.
                if (result.getResultCode() == getActivity().RESULT_OK && result.getData() != null) {
                    selectedUri = result.getData().getData();
                    // Only the display name is shown; the Uri itself is used for processing.
                    binding.etAudioPath.setText(queryName(selectedUri));
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentEditBinding.inflate(inflater, container, false);

        binding.btnPickAudio.setOnClickListener(v -> pickAudio());
        binding.btnDenoise.setOnClickListener(v -> denoise());
        // A long press copies the whole log text to the clipboard.
        binding.tvLog.setOnLongClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("log", binding.tvLog.getText()));
            Toast.makeText(requireContext(), "日志已复制", Toast.LENGTH_SHORT).show();
            return true;
        });
        return binding.getRoot();
    }

    private void pickAudio() {
        // The document picker is filtered to audio MIME types and to documents that can be opened
        // as streams.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.setType("audio/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        pickLauncher.launch(i);
    }

    private String queryName(Uri uri) {
        // try-with-resources closes the cursor; only the first row's DISPLAY_NAME is read.
        try (Cursor cursor = requireContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                return cursor.getString(idx);
            }
        }
        // Returned when the query returns no cursor or no rows.
        return "unknown.wav";
    }

    private void denoise() {
        // Without a selected audio file there is no input, so the user is asked to pick one.
        if (selectedUri == null) {
            Toast.makeText(requireContext(), "请先选择音频", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabling the button prevents a second run from starting until a callback re-enables it.
        binding.btnDenoise.setEnabled(false);
        binding.tvLog.setText("");

        // 输出到工程目录
        GetProjectCatalogue.ensureProjectDirectoryExists();
        // The millisecond timestamp in the name keeps each run's output file distinct.
        File outFile = new File(GetProjectCatalogue.getProjectDirectory(),
                "DTLN_降噪结果_" + System.currentTimeMillis() + ".wav");

        // A new DTLN is created for every run, replacing the previous field value.
        dtln = new DTLN(requireContext(),
                line -> requireActivity().runOnUiThread(() -> {
                    // Log lines may come from a worker thread, so they are appended on the UI
                    // thread.
                    binding.tvLog.append(line + "\n");
                    // Scrolling is posted so it happens after the appended text has been laid out.
                    binding.scrollView.post(() -> binding.scrollView.fullScroll(View.FOCUS_DOWN));
                }),
                new DTLN.Callback() {
                    @Override
                    public void onSuccess(File wav) {
                        // On success, the button is re-enabled and the output path is shown in a
                        // long toast.
                        requireActivity().runOnUiThread(() -> {
                            binding.btnDenoise.setEnabled(true);
                            Toast.makeText(requireContext(),
                                    "完成：\n" + wav.getAbsolutePath(),
                                    Toast.LENGTH_LONG).show();
                        });
                    }

                    @Override
                    public void onError(String msg) {
                        requireActivity().runOnUiThread(() -> {
                            binding.btnDenoise.setEnabled(true);
                            Toast.makeText(requireContext(), "失败：" + msg, Toast.LENGTH_LONG).show();
                        });
                    }
                });
        // Reads the selected Uri and writes the result to outFile.
        dtln.process(selectedUri, outFile);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any running DTLN work once the views it updates are gone.
        if (dtln != null) dtln.shutdown();
    }
}
