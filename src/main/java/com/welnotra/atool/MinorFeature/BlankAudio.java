/*
 * Shows a Material dialog that collects a file name, a duration in seconds and an audio format,
 * then makes a silent audio file of that length with FFmpegKit in the project directory.
 * showGenerateDialog builds the views through createDialogContent, which stores the name field,
 * the duration field and the FormatAdapter in static fields. processGenerateAction reads those
 * fields when the positive button is clicked. It validates the input and calls generateBlankAudio.
 * That method builds an anullsrc command with buildFFmpegCommand, runs it asynchronously and
 * reports the result through BlankAudioCallback on the main thread.
 */
package com.welnotra.atool.MinorFeature;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * All members are static. The three static view fields hold the widgets of the most recently built
 * dialog, so only one generate dialog's state is tracked at a time.
 */
public class BlankAudio {
    private static final String TAG = "BlankAudio";
    
    // 文件名输入框引用
    private static TextInputEditText filenameInput;
    // 时长输入框引用
    private static TextInputEditText durationInput;
    // 格式选择适配器引用
    private static FormatAdapter formatAdapter;

    /**
     * 生成空白音频回调接口
     */
    public interface BlankAudioCallback {
        /**
         * When called from generateBlankAudio, FFmpeg outcomes arrive on the main thread via a
         * Handler. Validation and exception errors are delivered synchronously on the caller's
         * thread.
         */
        void onSuccess(File outputFile);
        void onError(String errorMessage);
    }

    /**
     * 显示生成空白音频对话框
     * @param context 上下文
     */
    public static void showGenerateDialog(Context context) {
        // A null context returns without showing anything or giving any feedback.
        if (context == null) {
            return;
        }

        // The shared fields are cleared first. If createDialogContent fails part way, at least one
        // of them stays null, and processGenerateAction's null check then reports an incomplete
        // dialog.
        try {
            // 清空引用
            filenameInput = null;
            durationInput = null;
            formatAdapter = null;

            // 使用 Material You 风格的 AlertDialog
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setTitle("生成空白音频");

            // 创建自定义视图
            LinearLayout contentLayout = createDialogContent(context);
            if (contentLayout == null) {
                Toast.makeText(context, "创建对话框内容失败", Toast.LENGTH_SHORT).show();
                return;
            }

            builder.setView(contentLayout);

            // 设置按钮（先设置基础逻辑）
            builder.setPositiveButton("生成", null);
            // Cancel dismisses explicitly. The positive button gets a null listener here, and its
            // real click handling is attached after show.
            builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());

            AlertDialog dialog = builder.create();
            
            // 设置自定义确认按钮逻辑
            dialog.setOnShowListener(dialogInterface -> {
                // getButton only returns the button once the dialog is shown, hence the
                // OnShowListener. Replacing the button's click listener bypasses the dialog's
                // auto-dismiss, so a validation failure leaves the dialog open for correction.
                MaterialButton positiveButton = (MaterialButton) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(v -> {
                    processGenerateAction(context);
                });
            });
            
            dialog.show();

        } catch (Exception e) {
            // Any failure while building or showing the dialog ends in a long Toast with the
            // exception message, and no dialog is shown.
            e.printStackTrace();
            Toast.makeText(context, "创建对话框失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 创建对话框内容
     * @param context 上下文
     * @return 创建的视图
     */
    private static LinearLayout createDialogContent(Context context) {
        try {
            // Builds, top to bottom: the name field, the extension hint, the duration field, a
            // section title, and a card holding the horizontal format list. It assigns
            // filenameInput, durationInput and formatAdapter as side effects.
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // The padding is 20dp on the left, top and right, and 0 at the bottom. At density 3.0
            // that is 60px.
            int padding = dpToPx(context, 20);
            layout.setPadding(padding, padding, padding, 0);

            // 获取 Material You 主题色
            int primaryColor = getThemeColor(context, android.R.attr.colorPrimary);
            // These theme colors are resolved once here and handed to FormatAdapter, which uses
            // them to paint selected and unselected chips.
            int primaryContainerColor = getThemeColor(context, com.google.android.material.R.attr.colorPrimaryContainer);
            int onPrimaryContainerColor = getThemeColor(context, com.google.android.material.R.attr.colorOnPrimaryContainer);
            int surfaceContainerLowColor = getThemeColor(context, com.google.android.material.R.attr.colorSurfaceContainerLow);
            int onSurfaceColor = getThemeColor(context, com.google.android.material.R.attr.colorOnSurface);
            int onSurfaceVariantColor = getThemeColor(context, com.google.android.material.R.attr.colorOnSurfaceVariant);
            int outlineColor = getThemeColor(context, com.google.android.material.R.attr.colorOutline);

            // 文件名输入框
            TextInputLayout inputLayout = new TextInputLayout(context,
                    null, com.google.android.material.R.style.Widget_Material3_TextInputLayout_OutlinedBox);
            LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            inputLayout.setLayoutParams(inputLayoutParams);
            inputLayout.setHint("文件名");
            inputLayout.setBoxCornerRadii(dpToPx(context, 8), dpToPx(context, 8), 
                                         dpToPx(context, 8), dpToPx(context, 8));

            // Stored in the static field so processGenerateAction can read the typed name later.
            filenameInput = new TextInputEditText(context);
            LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            filenameInput.setLayoutParams(inputParams);
            filenameInput.setMaxLines(1);
            // The default name is made unique per millisecond by the current time, so repeated
            // runs with the default do not overwrite each other.
            filenameInput.setText("blank_audio_" + System.currentTimeMillis());
            inputLayout.addView(filenameInput);
            layout.addView(inputLayout);

            // 扩展名提示
            TextView pathText = new TextView(context);
            LinearLayout.LayoutParams pathParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            pathParams.setMargins(dpToPx(context, 16), dpToPx(context, 8), 0, dpToPx(context, 16));
            pathText.setLayoutParams(pathParams);
            // The extension is appended later from the selected format, e.g. "quiet" with wav
            // becomes quiet.wav.
            pathText.setText("无需输入文件扩展名");
            pathText.setTextSize(12);
            pathText.setTextColor(onSurfaceVariantColor);
            layout.addView(pathText);

            // 时长输入框
            TextInputLayout durationLayout = new TextInputLayout(context,
                    null, com.google.android.material.R.style.Widget_Material3_TextInputLayout_OutlinedBox);
            LinearLayout.LayoutParams durationLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            durationLayout.setLayoutParams(durationLayoutParams);
            durationLayout.setHint("时长");
            durationLayout.setSuffixText("秒");
            durationLayout.setBoxCornerRadii(dpToPx(context, 8), dpToPx(context, 8), 
                                            dpToPx(context, 8), dpToPx(context, 8));

            durationInput = new TextInputEditText(context);
            LinearLayout.LayoutParams durationParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            durationInput.setLayoutParams(durationParams);
            // Only a digit keyboard is offered. An empty field still reaches Integer.parseInt and
            // fails there.
            durationInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            durationInput.setMaxLines(1);
            // The default duration of 10 passes processGenerateAction's 1 to 3600 range check.
            durationInput.setText("10");
            durationLayout.addView(durationInput);
            layout.addView(durationLayout);

            // 格式选择标题
            TextView formatTitle = new TextView(context);
            LinearLayout.LayoutParams formatTitleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            formatTitleParams.setMargins(0, dpToPx(context, 24), 0, dpToPx(context, 12));
            formatTitle.setLayoutParams(formatTitleParams);
            formatTitle.setText("选择音频格式");
            formatTitle.setTextSize(16);
            formatTitle.setTextColor(onSurfaceColor);
            layout.addView(formatTitle);

            // 格式选择卡片容器
            MaterialCardView cardView = new MaterialCardView(context);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(0, 0, 0, dpToPx(context, 16));
            cardView.setLayoutParams(cardParams);
            cardView.setCardElevation(0);
            cardView.setStrokeColor(outlineColor);
            cardView.setStrokeWidth(dpToPx(context, 1));
            cardView.setRadius(dpToPx(context, 12));

            // 格式选择 RecyclerView（水平布局）
            RecyclerView formatRecyclerView = new RecyclerView(context);
            LinearLayout.LayoutParams recyclerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The height is fixed at 56dp, overriding WRAP_CONTENT, so the single row of chips
            // fits with 8dp padding on each side.
            recyclerParams.height = dpToPx(context, 56);
            int recyclerPadding = dpToPx(context, 8);
            formatRecyclerView.setPadding(recyclerPadding, recyclerPadding, recyclerPadding, recyclerPadding);
            formatRecyclerView.setLayoutParams(recyclerParams);

            // 设置格式选择适配器
            String[] formats = {"mp3", "wav", "flac", "aac", "m4a", "ogg"};
            // selectedPosition starts at 0, so "mp3", the first entry, is preselected. The order
            // here decides that default.
            formatAdapter = new FormatAdapter(context, Arrays.asList(formats), primaryColor, primaryContainerColor, 
                                            onPrimaryContainerColor, surfaceContainerLowColor, onSurfaceColor);
            // Horizontal and not reversed, so the chips run left to right in the array's order.
            formatRecyclerView.setLayoutManager(
                new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            );
            formatRecyclerView.setAdapter(formatAdapter);
            
            cardView.addView(formatRecyclerView);
            layout.addView(cardView);

            return layout;
        } catch (Exception e) {
            e.printStackTrace();
            // A null return makes showGenerateDialog show its "creation failed" Toast and abort.
            return null;
        }
    }

    /**
     * 获取主题颜色
     * @param context 上下文
     * @param attr 颜色属性
     * @return 颜色值
     */
    private static int getThemeColor(Context context, int attr) {
        // Resolves one color attribute through a single-entry TypedArray. If the attribute has no
        // color value, getColor returns the default 0. The array is recycled right after the
        // single read.
        TypedValue typedValue = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * 处理生成按钮点击
     * @param context 上下文
     */
    private static void processGenerateAction(Context context) {
        // Runs on each positive-button click. Every failure path shows a short Toast and returns,
        // leaving the dialog open.
        try {
            // 检查引用是否有效
            if (filenameInput == null || durationInput == null || formatAdapter == null) {
                // Reached if createDialogContent failed after the fields were cleared, or before
                // all three fields were assigned.
                Toast.makeText(context, "对话框初始化不完整", Toast.LENGTH_SHORT).show();
                return;
            }

            // Both inputs are trimmed, so a name of only spaces counts as empty.
            String baseFilename = filenameInput.getText().toString().trim();
            String durationStr = durationInput.getText().toString().trim();
            // This falls back to "mp3" inside the adapter if the selected index is out of range.
            String selectedFormat = formatAdapter.getSelectedFormat();

            // 验证文件名
            if (baseFilename.isEmpty()) {
                Toast.makeText(context, "请输入文件名", Toast.LENGTH_SHORT).show();
                return;
            }

            // 验证时长
            int duration;
            try {
                // "10" gives 10 seconds. "0" or "-5" hits the non-positive check. "4000" exceeds
                // the limit. "" or "abc" throws NumberFormatException and triggers the "invalid
                // duration" Toast.
                duration = Integer.parseInt(durationStr);
                if (duration <= 0) {
                    Toast.makeText(context, "时长必须大于0", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 3600 seconds itself is accepted; only values above it are rejected.
                if (duration > 3600) { // 限制最长1小时
                    Toast.makeText(context, "时长不能超过1小时", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(context, "请输入有效的时长", Toast.LENGTH_SHORT).show();
                return;
            }

            // 开始生成
            generateBlankAudio(context, baseFilename, duration, selectedFormat, new BlankAudioCallback() {
                @Override
                public void onSuccess(File outputFile) {
                    // Toasts here rely on generateBlankAudio posting FFmpeg results to the main
                    // looper.
                    Toast.makeText(context, "空白音频已生成: " + outputFile.getName(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(String errorMessage) {
                    // Receives both validation messages and FFmpeg failure text, which may include
                    // a full stack trace, so it uses LENGTH_LONG.
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "处理生成请求时出错: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 生成空白音频文件
     * @param context 上下文
     * @param baseFilename 基础文件名（不含扩展名）
     * @param duration 时长（秒）
     * @param format 音频格式
     * @param callback 回调
     */
    public static void generateBlankAudio(Context context, String baseFilename, int duration, 
                                        String format, BlankAudioCallback callback) {
        // Without a callback, nothing is generated and no error can be reported.
        if (callback == null) {
            return;
        }

        // generateBlankAudio is public, so it repeats the name and duration checks instead of
        // relying on processGenerateAction. The bounds are identical: 1 to 3600 seconds.
        try {
            // 验证基本参数
            if (baseFilename == null || baseFilename.trim().isEmpty()) {
                callback.onError("文件名不能为空");
                return;
            }

            if (duration <= 0) {
                callback.onError("时长必须大于0");
                return;
            }

            if (duration > 3600) {
                callback.onError("时长不能超过1小时");
                return;
            }

            // 获取项目目录
            String projectDir = GetProjectCatalogue.getProjectDirectory();
            // The output goes to outputDir/baseFilename.format. For example, "quiet" with "wav"
            // becomes quiet.wav in the project directory, and an existing file there is
            // overwritten because the command includes -y.
            File outputDir = new File(projectDir);

            // A false result aborts before any FFmpeg work, reporting the directory path through
            // the callback.
            if (!GetProjectCatalogue.ensureProjectDirectoryExists()) {
                callback.onError("创建输出目录失败: " + outputDir.getAbsolutePath());
                return;
            }

            // 生成输出文件路径
            String outputFilePath = new File(outputDir, baseFilename + "." + format).getAbsolutePath();

            // 构建 FFmpeg 命令
            String ffmpegCommand = buildFFmpegCommand(duration, format, outputFilePath);

            // 显示开始生成的提示
            Toast.makeText(context, "开始生成空白音频...", Toast.LENGTH_SHORT).show();

            // 记录输出路径信息
            Log.i(TAG, "输出目录: " + outputDir.getAbsolutePath());
            // The "starting" Toast and these logs come before the FFmpeg call, so they appear even
            // if generation later fails.
            Log.i(TAG, "输出文件: " + outputFilePath);

            // 执行 FFmpeg 命令
            FFmpegKit.executeAsync(ffmpegCommand, new FFmpegSessionCompleteCallback() {
                // executeAsync returns immediately, and this completion callback runs later on a
                // thread other than the caller's.
                @Override
                public void apply(FFmpegSession session) {
                    // Results are posted to the main looper so callback implementations can update
                    // the UI, for example by showing Toasts.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    ReturnCode returnCode = session.getReturnCode();

                    // A success return code alone is not trusted; the file must also exist before
                    // onSuccess is called.
                    if (ReturnCode.isSuccess(returnCode)) {
                        File outputFile = new File(outputFilePath);
                        if (outputFile.exists()) {
                            // 通知媒体库更新
                            Notice.notifyNewMedia(context, outputFile);
                            
                            mainHandler.post(() -> callback.onSuccess(outputFile));
                        } else {
                            mainHandler.post(() -> callback.onError("文件生成失败，文件不存在"));
                        }
                    } else {
                        // Captured in a final local so the posted lambda can use it. It falls back
                        // to a bare message when FFmpeg gave no stack trace.
                        String errorMessage = session.getFailStackTrace() != null ? 
                                "生成失败: " + session.getFailStackTrace() : "生成失败";
                        mainHandler.post(() -> callback.onError(errorMessage));
                    }
                }
            });

        } catch (Exception e) {
            // Exceptions thrown before or while starting FFmpeg are reported synchronously, not
            // through the main-thread Handler.
            e.printStackTrace();
            callback.onError("生成过程发生异常: " + e.getMessage());
        }
    }

    /**
     * 构建 FFmpeg 命令
     * @param duration 时长（秒）
     * @param format 音频格式
     * @param outputPath 输出文件路径
     * @return FFmpeg 命令字符串
     */
    private static String buildFFmpegCommand(int duration, String format, String outputPath) {
        // anullsrc is an endless silent source at 44100 Hz stereo, so the -t option is what bounds
        // the length. For example, 10 seconds, "wav" and /d/a.wav give: -f lavfi -i
        // anullsrc=r=44100:cl=stereo -c:a pcm_s16le -t 10 -y "/d/a.wav".
        StringBuilder command = new StringBuilder();
        
        // 基础命令：生成静音音频
        command.append("-f lavfi -i anullsrc=r=44100:cl=stereo ");
        
        // 根据格式设置编码参数
        if (format != null) {
            // The match is case-insensitive, so "WAV" selects pcm_s16le. The container itself
            // comes from the output file's extension.
            switch (format.toLowerCase()) {
                case "mp3":
                    command.append("-c:a libmp3lame -b:a 128k ");
                    break;
                case "wav":
                    command.append("-c:a pcm_s16le ");
                    break;
                case "flac":
                    command.append("-c:a flac ");
                    break;
                case "aac":
                // aac and m4a share the AAC encoder at 128k. Only the extension, and so the
                // container, differs.
                case "m4a":
                    command.append("-c:a aac -b:a 128k ");
                    break;
                case "ogg":
                    command.append("-c:a libvorbis -b:a 128k ");
                    break;
                default:
                    // An unknown format still encodes MP3, but the file keeps the unknown
                    // extension that generateBlankAudio gave it.
                    command.append("-c:a libmp3lame -b:a 128k ");
                    break;
            }
        } else {
            // A null format also encodes MP3. In generateBlankAudio the file name would then end
            // in ".null".
            command.append("-c:a libmp3lame -b:a 128k ");
        }
        
        // 设置时长
        command.append("-t ").append(duration).append(" ");
        
        // 覆盖输出文件
        command.append("-y ");
        
        // 输出文件
        command.append("\"").append(outputPath).append("\"");
        
        Log.i(TAG, "FFmpeg命令: " + command.toString());
        return command.toString();
    }

    /**
     * dp 转 px
     * @param context 上下文
     * @param dp dp 值
     * @return px 值
     */
    private static int dpToPx(Context context, int dp) {
        try {
            // px is dp times the display density, rounded. For example, 20dp at density 2.75 is
            // 55px.
            float density = context.getResources().getDisplayMetrics().density;
            return Math.round(dp * density);
        } catch (Exception e) {
            // If the resources cannot be read, density 3 is assumed, so 20dp becomes 60px.
            return dp * 3; // 回退值
        }
    }

    /**
     * 格式选择适配器类（水平布局）
     */
    public static class FormatAdapter extends RecyclerView.Adapter<FormatAdapter.ViewHolder> {

        private final Context context;
        private final List<String> formats;
        /**
         * Index into formats of the highlighted chip. Only clicks change it, and getSelectedFormat
         * reads it.
         */
        private int selectedPosition = 0;
        
        // 颜色资源
        private final int colorPrimary;
        private final int colorPrimaryContainer;
        private final int colorOnPrimaryContainer;
        private final int colorSurfaceContainerLow;
        private final int colorOnSurface;

        public FormatAdapter(Context context, List<String> formats, int colorPrimary, 
                           int colorPrimaryContainer, int colorOnPrimaryContainer, 
                           int colorSurfaceContainerLow, int colorOnSurface) {
            this.context = context;
            // A null list is replaced with a two-entry default, so formats is never null after
            // construction.
            this.formats = formats != null ? formats : Arrays.asList("mp3", "wav");
            this.colorPrimary = colorPrimary;
            this.colorPrimaryContainer = colorPrimaryContainer;
            this.colorOnPrimaryContainer = colorOnPrimaryContainer;
            this.colorSurfaceContainerLow = colorSurfaceContainerLow;
            this.colorOnSurface = colorOnSurface;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each item is a rounded card wrapping a centered TextView. Both views go into the
            // two-argument ViewHolder so onBindViewHolder can style them.
            try {
                // 使用 MaterialCardView 作为根视图
                MaterialCardView cardView = new MaterialCardView(context);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // A 4dp margin on all sides spaces adjacent chips 8dp apart.
                int cardMargin = BlankAudio.dpToPx(context, 4);
                cardParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
                cardView.setLayoutParams(cardParams);
                cardView.setRadius(BlankAudio.dpToPx(context, 8));
                cardView.setStrokeWidth(0);
                cardView.setCardElevation(BlankAudio.dpToPx(context, 1));

                // 添加文本内容
                TextView textView = new TextView(context);
                textView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                textView.setPadding(BlankAudio.dpToPx(context, 16), BlankAudio.dpToPx(context, 8), 
                                  BlankAudio.dpToPx(context, 16), BlankAudio.dpToPx(context, 8));
                textView.setTextSize(14);
                textView.setGravity(android.view.Gravity.CENTER);
                cardView.addView(textView);

                return new ViewHolder(cardView, textView);
            } catch (Exception e) {
                e.printStackTrace();
                // 回退到简单的 TextView
                TextView fallbackView = new TextView(context);
                // If building the card fails, a padded plain TextView is used instead. Its holder
                // has null cardView and formatText, and onBindViewHolder detects that with
                // instanceof.
                fallbackView.setPadding(BlankAudio.dpToPx(context, 16), BlankAudio.dpToPx(context, 8), 
                                      BlankAudio.dpToPx(context, 16), BlankAudio.dpToPx(context, 8));
                return new ViewHolder(fallbackView);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            try {
                // An out-of-range position is skipped, leaving the view unbound instead of
                // throwing.
                if (formats == null || position >= formats.size()) {
                    return;
                }

                String format = formats.get(position);
                
                // 设置文本
                if (holder.formatText != null) {
                    // The displayed label is uppercase, e.g. "MP3", while the stored value stays
                    // lowercase for the command and extension.
                    holder.formatText.setText(format.toUpperCase());
                } else if (holder.itemView instanceof TextView) {
                    // 如果是回退的 TextView
                    ((TextView) holder.itemView).setText(format.toUpperCase());
                }
                
                // 设置选中状态的视觉效果
                if (holder.cardView != null) {
                    // Selected chips get a 2dp primary stroke on the primary container color.
                    // Others have no stroke and use the surface color, so exactly one chip looks
                    // selected.
                    boolean isSelected = position == selectedPosition;
                    if (isSelected) {
                        holder.cardView.setStrokeWidth(BlankAudio.dpToPx(context, 2));
                        holder.cardView.setStrokeColor(colorPrimary);
                        holder.cardView.setCardBackgroundColor(colorPrimaryContainer);
                        if (holder.formatText != null) {
                            holder.formatText.setTextColor(colorOnPrimaryContainer);
                        }
                    } else {
                        holder.cardView.setStrokeWidth(0);
                        holder.cardView.setCardBackgroundColor(colorSurfaceContainerLow);
                        if (holder.formatText != null) {
                            holder.formatText.setTextColor(colorOnSurface);
                        }
                    }

                    // Reads the holder's position at click time, not the bound position, since a
                    // recycled holder may be showing another item.
                    holder.cardView.setOnClickListener(v -> {
                        int previousSelected = selectedPosition;
                        selectedPosition = holder.getAdapterPosition();
                        // Only the old and new rows are rebound, which moves the highlight without
                        // redrawing the whole list.
                        notifyItemChanged(previousSelected);
                        notifyItemChanged(selectedPosition);
                    });
                } else if (holder.itemView instanceof TextView) {
                    // 回退情况的样式处理
                    boolean isSelected = position == selectedPosition;
                    if (isSelected) {
                        holder.itemView.setBackgroundColor(colorPrimaryContainer);
                        ((TextView) holder.itemView).setTextColor(colorOnPrimaryContainer);
                    } else {
                        holder.itemView.setBackgroundColor(colorSurfaceContainerLow);
                        ((TextView) holder.itemView).setTextColor(colorOnSurface);
                    }

                    // Same selection logic for the fallback TextView, which shows selection by
                    // background color only, without a stroke.
                    holder.itemView.setOnClickListener(v -> {
                        int previousSelected = selectedPosition;
                        selectedPosition = holder.getAdapterPosition();
                        notifyItemChanged(previousSelected);
                        notifyItemChanged(selectedPosition);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // formats is never null after the constructor, so this always returns the list size.
            return formats != null ? formats.size() : 0;
        }

        /**
         * 获取选中的格式
         * @return 选中的格式
         */
        public String getSelectedFormat() {
            // Falls back to "mp3" for an empty list or an index past the end, so the caller always
            // gets a format string.
            if (formats != null && !formats.isEmpty() && selectedPosition < formats.size()) {
                return formats.get(selectedPosition);
            }
            return "mp3";
        }

        /**
         * cardView and formatText stay null for holders made by the fallback constructor.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            MaterialCardView cardView;
            TextView formatText;

            public ViewHolder(@NonNull MaterialCardView cardView, @NonNull TextView formatText) {
                super(cardView);
                this.cardView = cardView;
                this.formatText = formatText;
            }

            public ViewHolder(@NonNull View itemView) {
                // Used only for the plain TextView fallback. Binding then styles itemView
                // directly.
                super(itemView);
                // 回退构造函数
            }
        }
    }
}
