/*
 * Lets the user view and edit the title, artist, album, year, genre, comment and cover of one
 * audio file, then writes the result to a new copy and leaves the source untouched. newInstance
 * puts the File into the arguments and onCreate reads it back. The first onCreateView inflates the
 * form and starts a background jaudiotagger read, which fills the original* fields and then the
 * form. A picked cover comes back as a path through a fragment result and is decoded into
 * selectedCoverBitmap. saveMetadata copies the file into the project directory, applies the form
 * and cover to the copy's tag, commits it, and reports the new path to the listener. Worker
 * threads write the shared fields, and every UI change goes through runOnUI.
 */
package com.welnotra.atool.MinorFeature;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.ImageListFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class AudioMetaDataFragment extends Fragment {
    private static final String TAG = "AudioMetaDataFragment";
    /**
     * Key under which newInstance stores the File as a Serializable and onCreate reads it back.
     */
    public static final String ARG_AUDIO_FILE = "audio_file";

    // UI 组件
    private MaterialCardView cardInfo;
    private TextView tvOriginalInfo, tvCoverInfo;
    private ImageView ivAlbumArt;
    private TextInputEditText etTitle, etArtist, etAlbum, etYear, etGenre, etComment;
    private ProgressBar progressBar;
    private Button btnSave, btnReset, btnSelectCover, btnRemoveCover;

    /**
     * Stays null when no arguments were set; loadAudioMetadata then only shows a toast.
     */
    private File audioFile;
    /**
     * Snapshot that resetToOriginal restores. It is written on the reader thread and then read on
     * the UI thread. When a tag exists, getSafeTagValue makes each value at least an empty string.
     */
    private String originalTitle, originalArtist, originalAlbum;
    private String originalYear, originalGenre, originalComment;
    /**
     * Set only when the first artwork has non-empty bytes. decodeByteArray can still return null,
     * so hasOriginalCover may be true with no bitmap, which is why every display check tests both.
     */
    private Bitmap originalCoverBitmap;
    /**
     * Pending new cover. Non-null means the next save replaces the artwork. removeCover and
     * resetToOriginal clear it.
     */
    private Bitmap selectedCoverBitmap;
    /**
     * Besides display, saveMetadata uses this flag to decide whether to strip all artwork when no
     * new cover was picked.
     */
    private boolean hasOriginalCover = false;

    /**
     * Called at most once per successful save, with the absolute path of the written copy.
     */
    private OnMetadataSuccessListener listener;
    private View rootView;

    public interface OnMetadataSuccessListener {
        void onMetadataSuccess(String outputPath);
    }

    public static AudioMetaDataFragment newInstance(File audioFile) {
        AudioMetaDataFragment fragment = new AudioMetaDataFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_AUDIO_FILE, audioFile);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnMetadataSuccessListener(OnMetadataSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            audioFile = (File) getArguments().getSerializable(ARG_AUDIO_FILE);
        }
    }

    /**
     * The result listener is registered again on every view creation because it is bound to
     * getViewLifecycleOwner(), which ends when the view is destroyed while the picker is shown.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is kept while the cover picker covers this screen, so coming back keeps the
        // user's edits instead of reading the tags again.
        boolean firstView = rootView == null;
        if (firstView) {
            rootView = inflater.inflate(R.layout.fragment_audio_metadata, container, false);
            initViews(rootView);
        }

        // 设置图片选择器回调
        getParentFragmentManager().setFragmentResultListener("SELECT_COVER_REQUEST",
                getViewLifecycleOwner(),
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                        // The image path is expected under "cover_path". A result without it is
                        // ignored.
                        String imagePath = bundle.getString("cover_path");
                        if (imagePath != null) {
                            loadSelectedCover(imagePath);
                        }
                    }
                });

        // The read runs only for the first view and must come after initViews, because the
        // worker's UI callback writes into the widgets found there.
        if (firstView) loadAudioMetadata();
        return rootView;
    }

    private void initViews(View root) {
        cardInfo = root.findViewById(R.id.cardInfo);
        tvOriginalInfo = root.findViewById(R.id.tvOriginalInfo);
        tvCoverInfo = root.findViewById(R.id.tvCoverInfo);
        ivAlbumArt = root.findViewById(R.id.ivAlbumArt);
        // Each field is reached through its TextInputLayout's getEditText(). saveMetadata later
        // walks back up to the layout to show errors.
        etTitle = (TextInputEditText) ((TextInputLayout) root.findViewById(R.id.tilTitle)).getEditText();
        etArtist = (TextInputEditText) ((TextInputLayout) root.findViewById(R.id.tilArtist)).getEditText();
        etAlbum = (TextInputEditText) ((TextInputLayout) root.findViewById(R.id.tilAlbum)).getEditText();
        etYear = (TextInputEditText) ((TextInputLayout) root.findViewById(R.id.tilYear)).getEditText();
        etGenre = (TextInputEditText) ((TextInputLayout) root.findViewById(R.id.tilGenre)).getEditText();
        etComment = (TextInputEditText) ((TextInputLayout) root.findViewById(R.id.tilComment)).getEditText();
        progressBar = root.findViewById(R.id.progressBar);
        btnSave = root.findViewById(R.id.btnSave);
        btnReset = root.findViewById(R.id.btnReset);
        btnSelectCover = root.findViewById(R.id.btnSelectCover);
        btnRemoveCover = root.findViewById(R.id.btnRemoveCover);

        if (audioFile != null) {
            // Size is bytes divided by 1,048,576. For example, 3,145,728 bytes shows as 3.00 MB.
            String info = String.format("文件: %s\n大小: %.2f MB\n路径: %s",
                    audioFile.getName(), audioFile.length() / (1024.0 * 1024.0),
                    audioFile.getParent());
            tvOriginalInfo.setText(info);
        }

        // Save and Reset are enabled only by a successful metadata read. Their starting state
        // comes from the layout.
        btnSave.setOnClickListener(v -> saveMetadata());
        btnReset.setOnClickListener(v -> resetToOriginal());
        btnSelectCover.setOnClickListener(v -> selectCoverImage());
        btnRemoveCover.setOnClickListener(v -> removeCover());
    }

    private void loadAudioMetadata() {
        if (audioFile == null || !audioFile.exists()) {
            toast("音频文件不存在");
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        // AudioFileIO.read does file I/O, so it runs off the main thread. Results reach the
        // widgets only through runOnUI.
        new Thread(() -> {
            try {
                AudioFile f = AudioFileIO.read(audioFile);
                Tag tag = f.getTag();

                // A file with no tag gets empty strings, so reset and the form never see null in
                // that case.
                if (tag != null) {
                    originalTitle = getSafeTagValue(tag, FieldKey.TITLE);
                    originalArtist = getSafeTagValue(tag, FieldKey.ARTIST);
                    originalAlbum = getSafeTagValue(tag, FieldKey.ALBUM);
                    originalYear = getSafeTagValue(tag, FieldKey.YEAR);
                    originalGenre = getSafeTagValue(tag, FieldKey.GENRE);
                    originalComment = getSafeTagValue(tag, FieldKey.COMMENT);

                    // 读取封面
                    List<Artwork> artworkList = tag.getArtworkList();
                    if (artworkList != null && !artworkList.isEmpty()) {
                        // Only the first embedded picture is shown and remembered.
                        Artwork artwork = artworkList.get(0);
                        byte[] coverData = artwork.getBinaryData();
                        if (coverData != null && coverData.length > 0) {
                            originalCoverBitmap = BitmapFactory.decodeByteArray(
                                    coverData, 0, coverData.length);
                            hasOriginalCover = true;
                        }
                    }
                } else {
                    // 初始化空值
                    originalTitle = originalArtist = originalAlbum = "";
                    originalYear = originalGenre = originalComment = "";
                    hasOriginalCover = false;
                }

                runOnUI(() -> {
                    etTitle.setText(originalTitle);
                    etArtist.setText(originalArtist);
                    etAlbum.setText(originalAlbum);
                    etYear.setText(originalYear);
                    etGenre.setText(originalGenre);
                    etComment.setText(originalComment);

                    // 显示原始封面
                    if (hasOriginalCover && originalCoverBitmap != null) {
                        ivAlbumArt.setImageBitmap(originalCoverBitmap);
                        tvCoverInfo.setText(String.format("封面尺寸: %dx%d",
                                originalCoverBitmap.getWidth(),
                                originalCoverBitmap.getHeight()));
                    } else {
                        tvCoverInfo.setText("未检测到封面");
                    }

                    progressBar.setVisibility(View.GONE);
                    btnSave.setEnabled(true);
                    btnReset.setEnabled(true);
                });

            } catch (Exception e) {
                Log.e(TAG, "读取元数据失败", e);
                runOnUI(() -> {
                    toast("读取元数据失败: " + e.getMessage());
                    progressBar.setVisibility(View.GONE);
                });
            }
        }).start();
    }

    private void selectCoverImage() {
        // Replaces the whole activity content and adds it to the back stack, so Back returns here.
        // This fragment's view is destroyed and later recreated from the kept rootView.
        ImageListFragment imageListFragment = ImageListFragment.newInstanceForCoverSelection();
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        fm.beginTransaction()
                .replace(android.R.id.content, imageListFragment)
                .addToBackStack("select_cover")
                .commit();
    }

    /**
     * Decodes in two passes so a large photo is never loaded at full size. The bitmap is built on
     * a worker thread and shown on the UI thread.
     */
    private void loadSelectedCover(String imagePath) {
        new Thread(() -> {
            try {
                // 1. 先获取图片尺寸
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
                // allocates no pixels.
                BitmapFactory.decodeFile(imagePath, o);

                // 2. 计算采样率
                int requiredSize = 800; // 最大尺寸
                // For a 3000x2000 image the sample size comes out as 2, so the decoded bitmap is
                // 1500x1000.
                o.inSampleSize = calculateInSampleSize(o, requiredSize, requiredSize);
                o.inJustDecodeBounds = false;

                // 3. 解码图片
                selectedCoverBitmap = BitmapFactory.decodeFile(imagePath, o);

                runOnUI(() -> {
                    if (selectedCoverBitmap != null) {
                        ivAlbumArt.setImageBitmap(selectedCoverBitmap);
                        tvCoverInfo.setText(String.format("新封面尺寸: %dx%d",
                                selectedCoverBitmap.getWidth(),
                                selectedCoverBitmap.getHeight()));
                        toast("封面已选择");
                    } else {
                        toast("无法加载图片");
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "读取图片失败", e);
                runOnUI(() -> toast("读取图片失败: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Discards only the pending selection. If an original cover exists, the view goes back to it,
     * and a later save keeps that artwork, because saveMetadata strips artwork only when
     * hasOriginalCover is false.
     */
    private void removeCover() {
        selectedCoverBitmap = null;
        runOnUI(() -> {
            if (hasOriginalCover && originalCoverBitmap != null) {
                ivAlbumArt.setImageBitmap(originalCoverBitmap);
                tvCoverInfo.setText(String.format("封面尺寸: %dx%d",
                        originalCoverBitmap.getWidth(),
                        originalCoverBitmap.getHeight()));
            } else {
                ivAlbumArt.setImageResource(android.R.color.transparent);
                tvCoverInfo.setText("未检测到封面");
            }
            toast("封面已移除");
        });
    }

    /**
     * Reads and trims the form on the UI thread, then does all file work on a worker. The dialog
     * and listener run only after the commit and the size check pass.
     */
    private void saveMetadata() {
        String title = etTitle.getText().toString().trim();
        String artist = etArtist.getText().toString().trim();
        String album = etAlbum.getText().toString().trim();
        String year = etYear.getText().toString().trim();
        String genre = etGenre.getText().toString().trim();
        String comment = etComment.getText().toString().trim();

        // 验证输入
        if (!TextUtils.isEmpty(year) && !year.matches("\\d{4}")) {
            ((TextInputLayout) etYear.getParent().getParent()).setError("年份格式不正确");
            return;
        } else {
            ((TextInputLayout) etYear.getParent().getParent()).setError(null);
        }

        progressBar.setVisibility(View.VISIBLE);
        // Disabled so a second tap cannot start a concurrent save. Both the success and failure
        // paths enable it again.
        btnSave.setEnabled(false);

        new Thread(() -> {
            try {
                // 1. 准备输出文件
                String projectDir = GetProjectCatalogue.getProjectDirectory();
                File outputDir = new File(projectDir);

                if (!outputDir.exists()) {
                    boolean created = outputDir.mkdirs();
                    if (!created) {
                        throw new Exception("无法创建输出目录: " + outputDir.getAbsolutePath());
                    }
                }

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                        Locale.getDefault()).format(new Date());
                // The first eight characters of a random UUID keep two saves in the same second
                // from sharing a name.
                String uniqueId = UUID.randomUUID().toString().substring(0, 8);
                String originalName = audioFile.getName();
                String nameWithoutExt = originalName;
                String extension = "";

                int dotIndex = originalName.lastIndexOf('.');
                // Requiring dotIndex > 0 keeps a leading-dot name such as ".hidden" whole, with no
                // extension. For "song.mp3" the copy becomes song_元数据_, then the timestamp, an
                // underscore, eight UUID characters, and ".mp3".
                if (dotIndex > 0) {
                    nameWithoutExt = originalName.substring(0, dotIndex);
                    extension = originalName.substring(dotIndex);
                }

                String newName = nameWithoutExt + "_元数据_" + timeStamp + "_" + uniqueId + extension;
                File outputFile = new File(outputDir, newName);

                // 2. 复制文件
                Files.copy(audioFile.toPath(), outputFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);

                // 3. 修改元数据
                AudioFile audioFile = AudioFileIO.read(outputFile);
                // Creates a default tag when the copy has none, so the field updates always have a
                // target.
                Tag tag = audioFile.getTagOrCreateDefault();

                // 更新基本元数据
                updateTagField(tag, FieldKey.TITLE, title);
                updateTagField(tag, FieldKey.ARTIST, artist);
                updateTagField(tag, FieldKey.ALBUM, album);
                updateTagField(tag, FieldKey.YEAR, year);
                updateTagField(tag, FieldKey.GENRE, genre);
                updateTagField(tag, FieldKey.COMMENT, comment);

                // 4. 处理封面
                if (selectedCoverBitmap != null) {
                    setCoverArtwork(tag, selectedCoverBitmap);
                } else if (!hasOriginalCover) {
                    // 如果原来没有封面，也没有设置新封面，则移除所有封面
                    removeCoverArtwork(tag);
                }
                // 注意：如果原来有封面但用户没有选择新封面，保持原封面

                // 5. 保存到文件
                audioFile.commit();

                // 6. 验证
                if (!outputFile.exists() || outputFile.length() == 0) {
                    if (outputFile.length() == 0) outputFile.delete();
                    throw new Exception("生成文件为 0KB，已自动删除");
                }

                // requireContext throws IllegalStateException once the fragment is detached. The
                // catch then runs, and runOnUI drops its dialog.
                Notice.notifyNewAudio(requireContext(), outputFile);
                runOnUI(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnSave.setEnabled(true);

                    // A one-element array gives both lambdas a shared mutable flag. Tapping OK
                    // also dismisses the dialog and so fires the dismiss listener, but the flag
                    // keeps onMetadataSuccess to a single call.
                    final boolean[] notified = {false};
                    new MaterialAlertDialogBuilder(requireContext())
                            .setTitle("修改成功")
                            .setMessage("元数据已修改并保存到:\n" + outputFile.getAbsolutePath())
                            .setPositiveButton("确定", (dialog, which) -> {
                                if (listener != null && !notified[0]) {
                                    notified[0] = true;
                                    listener.onMetadataSuccess(outputFile.getAbsolutePath());
                                }
                                // Leaves this screen after the listener has been told.
                                requireActivity().onBackPressed();
                            })
                            .setOnDismissListener(dialog -> {
                                if (listener != null && !notified[0]) {
                                    notified[0] = true;
                                    listener.onMetadataSuccess(outputFile.getAbsolutePath());
                                }
                            })
                            .show();
                });

            } catch (Exception e) {
                Log.e(TAG, "保存元数据失败", e);
                runOnUI(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnSave.setEnabled(true);
                    // Any failure in preparing, copying, tagging or checking the copy ends here,
                    // including a RuntimeException from setCoverArtwork.
                    new MaterialAlertDialogBuilder(requireContext())
                            .setTitle("保存失败")
                            .setMessage("错误信息: " + e.getMessage() +
                                    "\n\n请尝试：\n1. 选择较小的图片\n2. 检查文件权限\n3. 重启应用")
                            .setPositiveButton("确定", null)
                            .show();
                });
            }
        }).start();
    }

    /**
     * An empty value deletes the field instead of writing a blank. Exceptions are logged and
     * swallowed, so one rejected field does not abort the whole save.
     */
    private void updateTagField(Tag tag, FieldKey field, String value) {
        try {
            if (!TextUtils.isEmpty(value)) {
                tag.setField(field, value);
            } else {
                // 如果值为空，删除该字段
                tag.deleteField(field);
            }
        } catch (Exception e) {
            Log.e(TAG, "更新字段失败: " + field, e);
        }
    }

    /**
     * Replaces all artwork with a single JPEG of at most 500 px per side. Any failure is rethrown
     * unchecked, and saveMetadata's catch turns it into the failure dialog.
     */
    private void setCoverArtwork(Tag tag, Bitmap bitmap) {
        ByteArrayOutputStream baos = null;
        try {
            // 1. 删除原有封面
            tag.deleteArtworkField();

            // 2. 优化图片尺寸
            Bitmap optimizedBitmap = optimizeBitmapSize(bitmap);

            // 3. 压缩图片
            baos = new ByteArrayOutputStream();
            boolean compressed = optimizedBitmap.compress(
                    Bitmap.CompressFormat.JPEG, 80, baos);

            if (!compressed) {
                throw new Exception("图片压缩失败");
            }

            byte[] imageBytes = baos.toByteArray();

            // 4. 再次压缩（如果还太大）
            if (imageBytes.length > 500 * 1024) { // 500KB
                baos = new ByteArrayOutputStream();
                optimizedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                imageBytes = baos.toByteArray();
            }

            // 5. 创建 Artwork 并设置
            Artwork artwork = ArtworkFactory.getNew();
            artwork.setBinaryData(imageBytes);
            artwork.setMimeType("image/jpeg");
            artwork.setDescription("Cover");
            tag.setField(artwork);

        } catch (Exception e) {
            throw new RuntimeException("设置封面失败: " + e.getMessage(), e);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 移除所有封面
     */
    private void removeCoverArtwork(Tag tag) {
        try {
            tag.deleteArtworkField();
        } catch (Exception e) {
            Log.e(TAG, "移除封面失败", e);
        }
    }

    /**
     * 优化图片尺寸，将其缩放到合适大小
     */
    private Bitmap optimizeBitmapSize(Bitmap bitmap) {
        int maxSize = 500; // 最大边长 500 像素

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width <= maxSize && height <= maxSize) {
            return bitmap; // 已经足够小
        }

        // 计算缩放比例
        float ratio = (float) width / height;
        int newWidth, newHeight;

        // For 1500x1000 the ratio is 1.5, giving 500x333. For 800x1200 the result is 333x500. A
        // square 800x800 takes the else branch and becomes 500x500.
        if (width > height) {
            newWidth = maxSize;
            newHeight = (int) (maxSize / ratio);
        } else {
            newHeight = maxSize;
            newWidth = (int) (maxSize * ratio);
        }

        // 确保尺寸有效
        newWidth = Math.max(1, newWidth);
        newHeight = Math.max(1, newHeight);

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Restores the snapshot taken by loadAudioMetadata and drops any pending cover. Tags on disk
     * are not touched.
     */
    private void resetToOriginal() {
        etTitle.setText(originalTitle);
        etArtist.setText(originalArtist);
        etAlbum.setText(originalAlbum);
        etYear.setText(originalYear);
        etGenre.setText(originalGenre);
        etComment.setText(originalComment);

        selectedCoverBitmap = null; // 清除新封面
        runOnUI(() -> {
            if (hasOriginalCover && originalCoverBitmap != null) {
                ivAlbumArt.setImageBitmap(originalCoverBitmap);
                tvCoverInfo.setText(String.format("封面尺寸: %dx%d",
                        originalCoverBitmap.getWidth(),
                        originalCoverBitmap.getHeight()));
            } else {
                ivAlbumArt.setImageResource(android.R.color.transparent);
                tvCoverInfo.setText("未检测到封面");
            }
            toast("已重置为原始值");
        });
    }

    /**
     * Drops the runnable when the fragment is detached, so late worker results cannot touch a dead
     * screen. Called on the UI thread, runOnUiThread runs it immediately.
     */
    private void runOnUI(Runnable runnable) {
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    private void toast(String msg) {
        runOnUI(() -> Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Exceptions and null both become an empty string, so the form always gets text.
     */
    private String getSafeTagValue(Tag tag, FieldKey field) {
        try {
            String val = tag.getFirst(field);
            return val != null ? val : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the largest power of two for which both halved dimensions, divided by it, stay at or
     * above the requested size. For 4000x3000 against 800, halves of 2000 and 1500 allow 2, then
     * 750 < 800 stops it, so the result is 2. An image of 1000x1000 stays at 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
