/*
 * A fragment that hosts four category pages in a ViewPager2, with a matching TabLayout. The
 * adapter creates the page fragment for each position, and TabLayoutMediator labels the tab at the
 * same position. Setup happens in onCreateView, and the binding is released in onDestroyView.
 */
package com.welnotra.atool.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayoutMediator;
import com.welnotra.atool.databinding.FragmentFeaturesBinding;

public class FeaturesFragment extends Fragment {
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private FragmentFeaturesBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentFeaturesBinding.inflate(inflater, container, false);
        
        // 初始化 ViewPager2 适配器
        setupViewPager();
        // 初始化 TabLayout
        setupTabLayout();
        
        return binding.getRoot();
    }

    private void setupViewPager() {
        // FragmentStateAdapter is bound to this fragment, so page fragments are child fragments
        // tied to its lifecycle.
        FragmentStateAdapter adapter = new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0:
                        return new VideoFragment();
                    case 1:
                        return new AudioFragment();
                    case 2:
                        return new ImageFragment();
                    case 3:
                        return new OtherFragment();
                    default:
                        // getItemCount is 4, so only positions 0 to 3 are requested and this
                        // branch is a fallback.
                        return new VideoFragment();
                }
            }

            @Override
            public int getItemCount() {
                // Must match the four labels in setupTabLayout.
                return 4;
            }
        };

        binding.viewPager.setAdapter(adapter);
        // A limit of 3 keeps all the other pages alive around the current one, so switching tabs
        // does not recreate them.
        binding.viewPager.setOffscreenPageLimit(3);
    }

    private void setupTabLayout() {
        // attach() syncs tabs with the pager and calls this labeller for each position.
        new TabLayoutMediator(binding.tabLayout, binding.viewPager,
            (tab, position) -> {
                switch (position) {
                    case 0:
                        tab.setText("视频");
                        break;
                    case 1:
                        tab.setText("音频");
                        break;
                    case 2:
                        tab.setText("图片");
                        break;
                    case 3:
                        tab.setText("其他");
                        break;
                }
            }
        ).attach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so the binding is cleared to avoid holding destroyed
        // views.
        binding = null;
    }
}
