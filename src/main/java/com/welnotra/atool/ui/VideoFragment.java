/*
 * Menu of video tools in which each card opens VideoListFragment in its own mode by replacing the
 * activity's content container and adding the change to the back stack. The scroll offset is saved
 * in onSaveInstanceState and reapplied once the view is laid out, both through a view looked up by
 * android.R.id.content inside this fragment's view, which is used only when it is a ScrollView.
 * onResume posts a relayout of that view.
 */
package com.welnotra.atool.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welnotra.atool.databinding.FragmentVideoBinding;

/**
 * 视频工具菜单：每张卡片以对应模式打开 VideoListFragment，重建视图时恢复滚动位置。
 */
public class VideoFragment extends Fragment {

    private static final String SCROLL_POSITION_KEY = "scroll_position";
    /**
     * Set only from saved state; 0 means nothing is restored.
     */
    private int scrollY = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentVideoBinding binding = FragmentVideoBinding.inflate(inflater, container, false);
        // 恢复滚动位置
        if (savedInstanceState != null) {
            // The default 0 applies when the key is absent, as when no ScrollView was found at
            // save time.
            scrollY = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
        }
        setupClickListeners(binding);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 恢复滚动位置
        if (scrollY > 0) {
            // Posting delays the scroll until after layout, when the content height is known.
            view.post(() -> {
                View scrollView = view.findViewById(android.R.id.content);
                if (scrollView instanceof ScrollView) {
                    ((ScrollView) scrollView).scrollTo(0, scrollY);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        fixScrollViewIfNeeded();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存滚动位置
        if (getView() != null) {
            View scrollView = getView().findViewById(android.R.id.content);
            if (scrollView instanceof ScrollView) {
                // The offset is stored only when the view exists and is a ScrollView; otherwise
                // the key is absent and restore falls back to 0.
                outState.putInt(SCROLL_POSITION_KEY, ((ScrollView) scrollView).getScrollY());
            }
        }
    }

    private void fixScrollViewIfNeeded() {
        if (getView() != null) {
            // getView is checked again inside because the view may be destroyed before the posted
            // runnable runs.
            getView().post(() -> {
                if (getView() == null) return;
                View scrollView = getView().findViewById(android.R.id.content);
                if (scrollView != null) {
                    scrollView.requestLayout();
                }
            });
        }
    }

    /**
     * The cards differ only in the mode constant passed to VideoListFragment, so a new tool needs
     * a card in the layout and a matching constant.
     */
    private void setupClickListeners(FragmentVideoBinding b) {
        // 提取音频
        b.cardExtract.setOnClickListener(v ->
                navigateToFragment(VideoListFragment.newInstance(VideoListFragment.MODE_EXTRACT)));
        // 裁剪/分割
        b.cardTrim.setOnClickListener(v ->
                navigateToFragment(VideoListFragment.newInstance(VideoListFragment.MODE_TRIM)));
        // 转GIF
        b.cardToGif.setOnClickListener(v ->
                navigateToFragment(VideoListFragment.newInstance(VideoListFragment.MODE_TO_GIF)));
        // 压缩
        b.cardCompress.setOnClickListener(v ->
                navigateToFragment(VideoListFragment.newInstance(VideoListFragment.MODE_COMPRESS)));
        // 格式转换
        b.cardVideoConvert.setOnClickListener(v ->
                navigateToFragment(VideoListFragment.newInstance(VideoListFragment.MODE_CONVERT)));
        // 倒放
        b.cardPlayBack.setOnClickListener(v ->
                navigateToFragment(VideoListFragment.newInstance(VideoListFragment.MODE_PLAYBACK)));
        // 解帧
        b.cardFrameExtraction.setOnClickListener(v ->
                navigateToFragment(VideoListFragment.newInstance(VideoListFragment.MODE_FRAME_EXTRACTION)));
        // AI修复
        b.cardVideoAiEnhance.setOnClickListener(v ->
                navigateToFragment(VideoListFragment.newInstance(VideoListFragment.MODE_AI_ENHANCE)));
        // 背景音
        b.cardVideoAudio.setOnClickListener(v ->
                navigateToFragment(VideoListFragment.newInstance(VideoListFragment.MODE_BACKGROUND_SOUND)));
        // 合并
        b.cardVideoMerge.setOnClickListener(v ->
                navigateToFragment(VideoListFragment.newInstance(VideoListFragment.MODE_MERGE)));
        // 封面
        b.cardVideoCover.setOnClickListener(v ->
                navigateToFragment(VideoListFragment.newInstance(VideoListFragment.MODE_COVER)));
        // 前景/背景
        b.cardVideoForeground.setOnClickListener(v ->
                navigateToFragment(VideoListFragment.newInstance(VideoListFragment.MODE_FORE_BACKGROUND)));
        // 变速
        b.cardSpeed.setOnClickListener(v ->
                navigateToFragment(VideoListFragment.newInstance(VideoListFragment.MODE_SPEED)));
        // 字幕识别
        b.cardSubtitleRecognition.setOnClickListener(v ->
                navigateToFragment(VideoListFragment.newInstance(VideoListFragment.MODE_SUBTITLE_RECOGNITION)));
    }

    private void navigateToFragment(Fragment fragment) {
        // Replacing android.R.id.content puts the list over the activity's whole content area, and
        // addToBackStack(null) lets Back return to this menu.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }
}
