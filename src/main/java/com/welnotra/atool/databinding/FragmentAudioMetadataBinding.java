/*
 * Binds the audio-metadata fragment layout. inflate loads the layout without attaching it, adds it
 * to a parent only when asked, and then hands the root to bind. bind looks up each required child
 * by ID in a fixed order. If every lookup succeeds, it passes the views to the private
 * constructor, which stores them in final fields, and getRoot returns the FrameLayout root. The
 * first child that cannot be found stops the lookups, and its resource name goes into a
 * NullPointerException, so bind never builds a half-filled binding.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.R;

/**
 * FragmentAudioMetadataBinding 类用于在 Fragment 中访问布局文件 (fragment_audio_metadata.xml) 中的 UI 组件。
 * 它通过引用布局中的各个视图，让开发者可以在代码中方便地访问和操作这些视图。
 */
public final class FragmentAudioMetadataBinding implements ViewBinding {

    // 根布局，包含了该布局文件中的所有视图
    @NonNull
    private final FrameLayout rootView;

    // 按钮视图：用于移除封面
    @NonNull
    public final Button btnRemoveCover;

    // 按钮视图：用于重置音频元数据
    @NonNull
    public final Button btnReset;

    // 按钮视图：用于保存修改后的音频元数据
    @NonNull
    public final Button btnSave;

    // 按钮视图：用于选择新的封面图像
    @NonNull
    public final Button btnSelectCover;

    // MaterialCardView：用于展示音频元数据信息的卡片视图
    @NonNull
    public final MaterialCardView cardInfo;

    // ImageView：用于显示专辑封面
    @NonNull
    public final ImageView ivAlbumArt;

    // ProgressBar：用于显示加载或操作进度
    @NonNull
    public final ProgressBar progressBar;

    // ScrollView：用于包裹音频元数据内容，使其可以滚动查看
    @NonNull
    public final ScrollView scrollView;

    // TextInputLayout：用于输入音频的专辑名称
    @NonNull
    public final TextInputLayout tilAlbum;

    // TextInputLayout：用于输入音频的艺术家名称
    @NonNull
    public final TextInputLayout tilArtist;

    // TextInputLayout：用于输入音频的注释信息
    @NonNull
    public final TextInputLayout tilComment;

    // TextInputLayout：用于输入音频的流派
    @NonNull
    public final TextInputLayout tilGenre;

    // TextInputLayout：用于输入音频的标题
    @NonNull
    public final TextInputLayout tilTitle;

    // TextInputLayout：用于输入音频的年份
    @NonNull
    public final TextInputLayout tilYear;

    // TextView：用于显示封面图像的相关信息
    @NonNull
    public final TextView tvCoverInfo;

    // TextView：用于显示原始音频信息
    @NonNull
    public final TextView tvOriginalInfo;

    // 私有构造函数，初始化所有视图组件
    private FragmentAudioMetadataBinding(@NonNull FrameLayout rootView,
            @NonNull Button btnRemoveCover, @NonNull Button btnReset, @NonNull Button btnSave,
            @NonNull Button btnSelectCover, @NonNull MaterialCardView cardInfo,
            @NonNull ImageView ivAlbumArt, @NonNull ProgressBar progressBar,
            @NonNull ScrollView scrollView, @NonNull TextInputLayout tilAlbum,
            @NonNull TextInputLayout tilArtist, @NonNull TextInputLayout tilComment,
            @NonNull TextInputLayout tilGenre, @NonNull TextInputLayout tilTitle,
            @NonNull TextInputLayout tilYear, @NonNull TextView tvCoverInfo,
            @NonNull TextView tvOriginalInfo) {
        // Only bind calls this constructor, and only after checking that every view is non-null,
        // so the @NonNull fields hold for each instance that exists.
        this.rootView = rootView; // 根布局
        this.btnRemoveCover = btnRemoveCover;
        this.btnReset = btnReset;
        this.btnSave = btnSave;
        this.btnSelectCover = btnSelectCover;
        this.cardInfo = cardInfo;
        this.ivAlbumArt = ivAlbumArt;
        this.progressBar = progressBar;
        this.scrollView = scrollView;
        this.tilAlbum = tilAlbum;
        this.tilArtist = tilArtist;
        this.tilComment = tilComment;
        this.tilGenre = tilGenre;
        this.tilTitle = tilTitle;
        this.tilYear = tilYear;
        this.tvCoverInfo = tvCoverInfo;
        this.tvOriginalInfo = tvOriginalInfo;
    }

    // 获取根布局
    @Override
    @NonNull
    public FrameLayout getRoot() {
        // Returns the same FrameLayout object that bind received and cast, not a copy or a new
        // wrapper.
        return rootView; // 返回根布局
    }

    // 生成一个新的视图绑定对象，通过 LayoutInflater 加载布局文件
    @NonNull
    public static FragmentAudioMetadataBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, LayoutInflater has no parent to create LayoutParams from, so the
        // layout_ attributes on the XML root are not applied.
        return inflate(inflater, null, false); // 调用带参数的 inflate 方法
    }

    // 生成一个新的视图绑定对象，允许指定父布局和是否附加到父布局
    @NonNull
    public static FragmentAudioMetadataBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes false for attachToRoot even when attaching, so the returned View is the layout
        // root itself and not the parent. A non-null parent still supplies LayoutParams for that
        // root.
        View root = inflater.inflate(R.layout.fragment_audio_metadata, parent, false); // 加载布局文件
        if (attachToParent) { // 如果需要附加到父布局
            // Needs a non-null parent whenever attachToParent is true. A null parent here throws
            // NullPointerException before bind runs.
            parent.addView(root); // 将根视图添加到父布局
        }
        // bind runs after addView, so a missing child is reported only after the root has already
        // been added to the parent.
        return bind(root); // 绑定视图
    }

    // 绑定视图，返回该布局文件中视图的引用
    @NonNull
    public static FragmentAudioMetadataBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress. After a break it still names the view that
        // failed, and the code after the block turns it into the error message.
        int id; // 临时变量，用于存储视图ID
        // Each break leaves this block and skips the return inside it, so the only way out past
        // the block is the throw at the end.
        missingId: // 错误处理标签
        {
            // 查找各个视图并绑定它们的引用
            id = R.id.btnRemoveCover;
            // findChildViewById searches the root's descendants, not the root itself. The checks
            // run in this fixed order, so if btnRemoveCover and btnReset were both absent, only
            // btnRemoveCover would be reported.
            Button btnRemoveCover = ViewBindings.findChildViewById(rootView, id); // 查找移除封面按钮
            if (btnRemoveCover == null) {
                break missingId; // 找不到视图时跳出
            }

            id = R.id.btnReset;
            Button btnReset = ViewBindings.findChildViewById(rootView, id); // 查找重置按钮
            if (btnReset == null) {
                break missingId; // 找不到视图时跳出
            }

            id = R.id.btnSave;
            Button btnSave = ViewBindings.findChildViewById(rootView, id); // 查找保存按钮
            if (btnSave == null) {
                break missingId; // 找不到视图时跳出
            }

            id = R.id.btnSelectCover;
            Button btnSelectCover = ViewBindings.findChildViewById(rootView, id); // 查找选择封面按钮
            if (btnSelectCover == null) {
                break missingId; // 找不到视图时跳出
            }

            id = R.id.cardInfo;
            // The generic lookup casts to MaterialCardView without checking. A view with this ID
            // but of another class fails with ClassCastException on this assignment, not through
            // the missing-view path.
            MaterialCardView cardInfo = ViewBindings.findChildViewById(rootView, id); // 查找信息卡片
            if (cardInfo == null) {
                break missingId; // 找不到视图时跳出
            }

            id = R.id.ivAlbumArt;
            ImageView ivAlbumArt = ViewBindings.findChildViewById(rootView, id); // 查找专辑封面图像
            if (ivAlbumArt == null) {
                break missingId; // 找不到视图时跳出
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id); // 查找进度条
            if (progressBar == null) {
                break missingId; // 找不到视图时跳出
            }

            id = R.id.scrollView;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id); // 查找滚动视图
            if (scrollView == null) {
                break missingId; // 找不到视图时跳出
            }

            id = R.id.tilAlbum;
            TextInputLayout tilAlbum = ViewBindings.findChildViewById(rootView, id); // 查找专辑名称输入框
            if (tilAlbum == null) {
                break missingId; // 找不到视图时跳出
            }

            id = R.id.tilArtist;
            TextInputLayout tilArtist = ViewBindings.findChildViewById(rootView, id); // 查找艺术家名称输入框
            if (tilArtist == null) {
                break missingId; // 找不到视图时跳出
            }

            id = R.id.tilComment;
            TextInputLayout tilComment = ViewBindings.findChildViewById(rootView, id); // 查找注释输入框
            if (tilComment == null) {
                break missingId; // 找不到视图时跳出
            }

            id = R.id.tilGenre;
            TextInputLayout tilGenre = ViewBindings.findChildViewById(rootView, id); // 查找流派输入框
            if (tilGenre == null) {
                break missingId; // 找不到视图时跳出
            }

            id = R.id.tilTitle;
            TextInputLayout tilTitle = ViewBindings.findChildViewById(rootView, id); // 查找标题输入框
            if (tilTitle == null) {
                break missingId; // 找不到视图时跳出
            }

            id = R.id.tilYear;
            TextInputLayout tilYear = ViewBindings.findChildViewById(rootView, id); // 查找年份输入框
            if (tilYear == null) {
                break missingId; // 找不到视图时跳出
            }

            id = R.id.tvCoverInfo;
            TextView tvCoverInfo = ViewBindings.findChildViewById(rootView, id); // 查找封面信息文本视图
            if (tvCoverInfo == null) {
                break missingId; // 找不到视图时跳出
            }

            // This is the last lookup. Once it passes, the root is cast to FrameLayout for the
            // constructor, and that cast throws ClassCastException if the layout root has another
            // type.
            id = R.id.tvOriginalInfo;
            TextView tvOriginalInfo = ViewBindings.findChildViewById(rootView, id); // 查找原始信息文本视图
            if (tvOriginalInfo == null) {
                break missingId; // 找不到视图时跳出
            }

            // 返回已经绑定的视图
            return new FragmentAudioMetadataBinding((FrameLayout) rootView, btnRemoveCover, btnReset,
                    btnSave, btnSelectCover, cardInfo, ivAlbumArt, progressBar, scrollView, tilAlbum,
                    tilArtist, tilComment, tilGenre, tilTitle, tilYear, tvCoverInfo, tvOriginalInfo);
        }
        // 如果某个视图找不到，抛出异常
        String missingId = rootView.getResources().getResourceName(id);
        // Example: if tilGenre is absent, id still equals R.id.tilGenre when the block exits.
        // getResourceName then yields a name such as com.welnotra.atool:id/tilGenre, and the
        // message ends with that name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
