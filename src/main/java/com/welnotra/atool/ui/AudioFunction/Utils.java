/*
 * Static helpers drive one mini audio player embedded in a FrameLayout and show property, rename
 * and delete dialogs for MediaStore audio items. initAudioPlayer inflates the player views into
 * static fields; it must run before playAudio, which uses those views without null checks.
 * playAudio prepares a MediaPlayer asynchronously, and a Handler then moves the SeekBar once a
 * second while playback runs. Playback and close events reach the caller through one static
 * listener. The rename and delete dialogs change the file on disk, update its MediaStore row by id
 * and then reload the list through AudioListManagement.loadAudios.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.AudioListManagement;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class Utils {
    private static final String TAG = "AudioUtils";
    /**
     * At most one player exists at a time, because playAudio releases the previous one before it
     * creates another; null means nothing is loaded.
     */
    private static MediaPlayer mediaPlayer;
    private static FrameLayout playerContainer;
    private static View playerView;
    private static ImageButton btnPlay, btnClose;
    private static SeekBar seekBar;
    private static TextView tvPlayerTitle;
    /**
     * Set only once the prepared callback fires and cleared by releasePlayer, so it stays null
     * while a track is still loading.
     */
    private static AudioListManagement.AudioItem currentPlayingItem;
    
    /**
     * The no-argument Handler binds to the looper of the thread that first initializes this class,
     * and the progress ticker runs on that thread.
     */
    private static final Handler progressHandler = new Handler();
    /**
     * Holds the ticker that is currently scheduled; startProgressUpdate replaces it and
     * stopProgressUpdate removes it from the handler.
     */
    private static Runnable progressRunnable;
    
    // 播放器状态监听器
    private static OnPlayerStateChangeListener playerStateListener;
    
    // 定义接口用于回调
    public interface OnPlayerStateChangeListener {
        void onPlayerReleaseNeeded();
        void onPlayerError(String message);
        void onPlayerClosed();
    }
    
    /**
     * 初始化音频播放器
     * @param context 上下文
     * @param container 播放器容器
     */
    public static void initAudioPlayer(Context context, FrameLayout container) {
        playerContainer = container;
        // The view is inflated with attachToRoot false and then added explicitly; a second call
        // adds another copy and points the static fields at the newest one.
        playerView = LayoutInflater.from(context).inflate(R.layout.player_mini, playerContainer, false);
        playerContainer.addView(playerView);
        
        btnPlay = playerView.findViewById(R.id.btnPlay);
        btnClose = playerView.findViewById(R.id.btnClose);
        seekBar = playerView.findViewById(R.id.seekBar);
        tvPlayerTitle = playerView.findViewById(R.id.tvPlayerTitle);
        
        btnPlay.setOnClickListener(v -> togglePlayback());
        btnClose.setOnClickListener(v -> closePlayer());
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek, because the ticker's own setProgress calls would
                // otherwise seek back to the position just read and make playback stutter;
                // progress is in milliseconds because the maximum is set to the duration.
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }
    
    /**
     * 设置播放器状态变化监听器
     */
    public static void setOnPlayerStateChangeListener(OnPlayerStateChangeListener listener) {
        playerStateListener = listener;
    }
    
    /**
     * 播放音频文件
     */
    public static void playAudio(Context context, AudioListManagement.AudioItem item) {
        try {
            // Releasing first stops the old player's ticker and clears currentPlayingItem before
            // the new track starts loading.
            releasePlayer();
            mediaPlayer = new MediaPlayer();
            // Playback opens the track through its MediaStore content URI built from item.id, not
            // through item.path.
            Uri audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id);
            mediaPlayer.setDataSource(context, audioUri);
            mediaPlayer.prepareAsync();
            
            if (playerContainer != null) {
                playerContainer.setVisibility(View.VISIBLE);
            }
            // The button is disabled while loading, so togglePlayback cannot call start on a
            // player that is not yet prepared.
            btnPlay.setImageResource(R.drawable.ic_play);
            btnPlay.setEnabled(false);
            tvPlayerTitle.setText("加载中: " + item.name);
            
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
                btnPlay.setImageResource(R.drawable.ic_pause);
                btnPlay.setEnabled(true);
                currentPlayingItem = item;
                tvPlayerTitle.setText(item.name);
                // The SeekBar range is the duration in milliseconds; a three-minute track gives a
                // maximum of 180000, and the ticker then advances it by about 1000 per second.
                seekBar.setMax(mp.getDuration());
                startProgressUpdate();
            });
            
            // The player is kept after completion, so pressing play again calls start from the
            // completed state and the track replays.
            mediaPlayer.setOnCompletionListener(mp -> {
                btnPlay.setImageResource(R.drawable.ic_play);
                stopProgressUpdate();
            });
            
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener; the container stays visible with an enabled button and no
            // player behind it.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "播放错误: " + what + ", " + extra);
                if (playerStateListener != null) {
                    playerStateListener.onPlayerError("播放失败");
                }
                releasePlayer();
                btnPlay.setEnabled(true);
                return true;
            });
        } catch (IOException e) {
            // Reached when setDataSource fails; the same cleanup as the error listener follows.
            Log.e(TAG, "播放音频失败", e);
            if (playerStateListener != null) {
                playerStateListener.onPlayerError("播放失败: " + e.getMessage());
            }
            // An IOException from setDataSource leaves a new, unprepared player, so it is released.
            // The button is re-enabled so the user is not stuck with a disabled control.
            releasePlayer();
            btnPlay.setEnabled(true);
        }
    }
    
    private static void togglePlayback() {
        // The button can be pressed after release or after an error, when no player exists; such
        // presses do nothing.
        if (mediaPlayer == null) return;
        
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            btnPlay.setImageResource(R.drawable.ic_play);
            stopProgressUpdate();
        } else {
            mediaPlayer.start();
            btnPlay.setImageResource(R.drawable.ic_pause);
            startProgressUpdate();
        }
    }
    
    private static void startProgressUpdate() {
        // Removing the previous ticker first keeps two chains of posted runnables from running at
        // the same time.
        stopProgressUpdate();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // The ticker stops rescheduling itself once playback pauses, completes or the
                // player is released, so it ends without a removal call.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    // The SeekBar therefore moves in one-second steps between user drags.
                    progressHandler.postDelayed(this, 1000);
                }
            }
        };
        progressHandler.post(progressRunnable);
    }
    
    private static void stopProgressUpdate() {
        progressHandler.removeCallbacks(progressRunnable);
    }
    
    /**
     * 关闭播放器
     */
    public static void closePlayer() {
        // Releases the player, hides the container and then tells the listener, in that order, so
        // the listener sees no active player.
        releasePlayer();
        if (playerContainer != null) {
            playerContainer.setVisibility(View.GONE);
        }
        if (playerStateListener != null) {
            playerStateListener.onPlayerClosed();
        }
    }
    
    /**
     * 释放播放器资源
     */
    public static void releasePlayer() {
        // Safe to call repeatedly; currentPlayingItem is cleared even when no player exists.
        if (mediaPlayer != null) {
            stopProgressUpdate();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentPlayingItem = null;
    }
    
    /**
     * 清理资源
     */
    public static void cleanupAudioPlayer() {
        releasePlayer();
        // removeCallbacksAndMessages with null clears everything queued on the shared handler, not
        // only the current ticker.
        progressHandler.removeCallbacksAndMessages(null);
    }
    
    /**
     * 获取当前播放的音频项
     */
    public static AudioListManagement.AudioItem getCurrentPlayingItem() {
        // Returns null while a track is loading, after an error and after close.
        return currentPlayingItem;
    }
    
    /**
     * 检查是否正在播放音频
     */
    public static boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
    
    // 错误提示对话框
    private static void showErrorDialog(Context context, String title, String message) {
        // A dialog with one confirm button that only dismisses it; used for copy, rename and
        // delete failures.
        new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }
    
    /**
     * 显示音频文件属性
     */
    public static void showFileProperties(AudioListManagement.AudioItem item, Context context, LayoutInflater inflater) {
        // Inflated with a null parent because the dialog builder supplies the container.
        View dialogView = inflater.inflate(R.layout.dialog_audio_properties, null);
        
        TextView tvFileName = dialogView.findViewById(R.id.tvFileName);
        TextView tvFilePath = dialogView.findViewById(R.id.tvFilePath);
        TextView tvFileSize = dialogView.findViewById(R.id.tvFileSize);
        TextView tvDuration = dialogView.findViewById(R.id.tvDuration);
        TextView tvFormat = dialogView.findViewById(R.id.tvFormat);
        TextView tvSampleRate = dialogView.findViewById(R.id.tvSampleRate);
        TextView tvBitDepth = dialogView.findViewById(R.id.tvBitDepth);
        
        // 基本信息
        tvFileName.setText(item.name);
        tvFilePath.setText(item.path);
        tvFileSize.setText(Formatter.formatFileSize(context, item.size));
        // Duration is stored in milliseconds and formatted as whole seconds; 125000 ms becomes 125
        // and is shown as 02:05.
        tvDuration.setText(DateUtils.formatElapsedTime(item.duration / 1000));
        
        // 获取文件格式
        String format = "未知";
        // The format comes from the file name, not the metadata: "song.mp3" gives "MP3", while a
        // name with no dot or only a leading dot such as ".hidden" stays unknown.
        int dotIndex = item.name.lastIndexOf('.');
        if (dotIndex > 0) {
            format = item.name.substring(dotIndex + 1).toUpperCase();
        }
        tvFormat.setText(format);
        
        // 获取音频元数据（采样率和比特率）
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Metadata is read from the file path, while playback opens the content URI.
            retriever.setDataSource(item.path);
            
            // 采样率
            String sampleRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE);
            if (sampleRate != null) {
                tvSampleRate.setText(sampleRate + " Hz");
            } else {
                tvSampleRate.setText("未知");
            }
            
            // 比特率
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrate != null) {
                // The bitrate arrives in bits per second; "320000" is shown as "320 kbps". A
                // non-numeric value throws into the catch below, which also overwrites a sample
                // rate already shown.
                int bitrateVal = Integer.parseInt(bitrate);
                tvBitDepth.setText((bitrateVal / 1000) + " kbps");
            } else {
                tvBitDepth.setText("未知");
            }
        } catch (Exception e) {
            Log.e(TAG, "获取音频元数据失败", e);
            tvSampleRate.setText("获取失败");
            tvBitDepth.setText("获取失败");
        } finally {
            try {
                // release is declared to throw IOException, which needs this nested catch inside
                // finally.
                retriever.release();
            } catch (IOException e) {
                Log.e(TAG, "释放MediaMetadataRetriever失败", e);
            }
        }
        
        // 设置点击复制功能
        setupCopyListener(tvFileName, context);
        // Every shown field, including the failure and unknown texts, can be copied by tapping it.
        setupCopyListener(tvFilePath, context);
        setupCopyListener(tvFileSize, context);
        setupCopyListener(tvDuration, context);
        setupCopyListener(tvFormat, context);
        setupCopyListener(tvSampleRate, context);
        setupCopyListener(tvBitDepth, context);
        
        new MaterialAlertDialogBuilder(context)
                .setTitle("音频属性")
                .setView(dialogView)
                .setPositiveButton("确定", null)
                .show();
    }
    
    // 复制功能监听器
    private static void setupCopyListener(TextView textView, Context context) {
        // The text is read when the view is clicked, so the clipboard gets whatever the field
        // shows at that moment.
        textView.setOnClickListener(v -> {
            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("audio_property", textView.getText());
                clipboard.setPrimaryClip(clip);
            } catch (Exception e) {
                Log.e(TAG, "复制失败", e);
                showErrorDialog(context, "复制失败", e.getMessage());
            }
        });
    }
    
    /**
     * 重命名音频文件
     */
    public static void renameFile(AudioListManagement.AudioItem item, Context context, LayoutInflater inflater,
                           AudioListManagement audioListManagement, Handler refreshHandler, Set<String> successFiles) {
        View dialogView = inflater.inflate(R.layout.dialog_rename_file, null);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.inputLayout);
        TextInputEditText etFileName = dialogView.findViewById(R.id.etFileName);
        
        // 提取文件名（不带扩展名）
        String currentName = item.name;
        // Only the last extension is stripped; "live.take2.mp3" pre-fills "live.take2", and the
        // original ".mp3" is re-added on confirm, so the extension cannot be changed here.
        int dotIndex = currentName.lastIndexOf('.');
        if (dotIndex > 0) {
            currentName = currentName.substring(0, dotIndex);
        }
        etFileName.setText(currentName);
        // Puts the cursor at the end of the pre-filled name.
        etFileName.setSelection(currentName.length());
        
        new MaterialAlertDialogBuilder(context)
                .setTitle("重命名文件")
                .setView(dialogView)
                .setPositiveButton("确定", (dialog, which) -> {
                    String newName = etFileName.getText().toString().trim();
                    // The positive button has already dismissed the rename dialog, so every
                    // failure here opens a separate error dialog rather than keeping the input
                    // open.
                    if (newName.isEmpty()) {
                        showErrorDialog(context, "重命名失败", "文件名不能为空");
                        return;
                    }
                    
                    // 获取原始文件扩展名
                    String extension = "";
                    int extIndex = item.name.lastIndexOf('.');
                    if (extIndex > 0) {
                        // The extension keeps its leading dot, so newName plus extension forms a
                        // complete file name.
                        extension = item.name.substring(extIndex);
                    }
                    
                    String newFullName = newName + extension;
                    File originalFile = new File(item.path);
                    File parentDir = originalFile.getParentFile();
                    
                    if (parentDir == null) {
                        showErrorDialog(context, "重命名失败", "无法获取文件目录");
                        return;
                    }
                    
                    File newFile = new File(parentDir, newFullName);
                    
                    // Keeping the current name also fails here, because the target is the existing
                    // file itself.
                    if (newFile.exists()) {
                        showErrorDialog(context, "重命名失败", "文件已存在");
                        return;
                    }
                    
                    // The file is renamed on disk first; the MediaStore row keeps its id and only
                    // has its display name and data path rewritten, so a failed rename leaves both
                    // untouched.
                    if (originalFile.renameTo(newFile)) {
                        // 更新媒体库
                        ContentResolver resolver = context.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Media.DISPLAY_NAME, newFullName);
                        values.put(MediaStore.Audio.Media.DATA, newFile.getAbsolutePath());
                        
                        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id);
                        resolver.update(uri, values, null, null);
                        
                        // 通知媒体库更新
                        Notice.notifyNewMedia(context, newFile);
                        
                        // Records the new absolute path in the caller's set after a successful
                        // rename.
                        successFiles.add(newFile.getAbsolutePath());
                        // The list reload runs 500 ms later on the caller's handler rather than
                        // immediately.
                        refreshHandler.postDelayed(() -> audioListManagement.loadAudios(), 500);
                    } else {
                        showErrorDialog(context, "重命名失败", "文件重命名操作失败");
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
    
    /**
     * 删除音频文件
     * @param item 要删除的音频项
     * @param context 上下文
     * @param audioListManagement 用于刷新列表的引用
     * @param currentPlayingItem 当前播放的音频项引用
     * @param onPlayerRelease 播放器释放回调
     */
    public static void deleteFile(AudioListManagement.AudioItem item, Context context,
                           AudioListManagement audioListManagement, AudioListManagement.AudioItem currentPlayingItem,
                           Runnable onPlayerRelease) {
        // Nothing is deleted until the user confirms in this dialog.
        new MaterialAlertDialogBuilder(context)
                .setTitle("删除文件")
                .setMessage("确定要删除 '" + item.name + "' 吗？此操作无法撤销。")
                .setPositiveButton("删除", (dialog, which) -> {
                    File file = new File(item.path);
                    // The MediaStore row is removed only after the file itself is deleted; if file
                    // deletion fails, both stay as they were.
                    if (file.delete()) {
                        ContentResolver resolver = context.getContentResolver();
                        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id);
                        resolver.delete(uri, null, null);
                        
                        // This checks the currentPlayingItem parameter, which hides the static
                        // field of the same name, so the item passed in by the caller decides
                        // whether the player is released; ids are compared, not object identity.
                        if (currentPlayingItem != null && currentPlayingItem.id == item.id) {
                            if (onPlayerRelease != null) {
                                onPlayerRelease.run();
                            }
                        }
                        
                        // Unlike rename, the list reloads at once, without a delay.
                        audioListManagement.loadAudios();
                    } else {
                        showErrorDialog(context, "删除失败", "文件删除操作失败");
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
