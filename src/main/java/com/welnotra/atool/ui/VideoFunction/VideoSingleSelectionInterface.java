/*
 * Keeps at most one item checked in the adapter's filtered list by clearing the other checked
 * flags and notifying only the rows that changed. handleSingleSelection keeps the item the user
 * just checked. enforceSingleSelection keeps the last checked item in list order. Items outside
 * the filtered list are never touched.
 */
package com.welnotra.atool.ui.VideoFunction;

import com.welnotra.atool.ui.VideoListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 统一的单选接口
 * 提供统一的单选逻辑
 */
public class VideoSingleSelectionInterface {

    /**
     * 处理单选逻辑
     * @param adapter 适配器
     * @param currentItem 当前选中的项目
     * @param isChecked 是否选中
     */
    public static void handleSingleSelection(VideoListAdapter adapter, VideoListAdapter.VideoItem currentItem, boolean isChecked) {
        // Unchecking an item cannot create a second selection, so nothing needs to change.
        if (!isChecked) {
            return;
        }

        List<VideoListAdapter.VideoItem> filteredList = adapter.getFilteredList();
        int currentPosition = filteredList.indexOf(currentItem);

        // An item not shown in the filtered list leaves the other selections as they are.
        if (currentPosition < 0) {
            return;
        }

        // 记录需要更新的位置
        List<Integer> positionsToUpdate = new ArrayList<>();

        // 取消其他所有项目的选中状态
        for (int i = 0; i < filteredList.size(); i++) {
            VideoListAdapter.VideoItem item = filteredList.get(i);
            // Items are compared by identity, so only the same object counts as the current item.
            if (item != currentItem && item.checked) {
                item.checked = false;
                positionsToUpdate.add(i);
            }
        }

        // 通知需要更新的位置
        for (int pos : positionsToUpdate) {
            adapter.notifyItemChanged(pos);
        }
    }

    /**
     * 强制单选逻辑
     * @param adapter 适配器
     */
    public static void enforceSingleSelection(VideoListAdapter adapter) {
        List<VideoListAdapter.VideoItem> filteredList = adapter.getFilteredList();
        VideoListAdapter.VideoItem lastSelected = null;

        // 找到最后一个选中的项目
        for (int i = 0; i < filteredList.size(); i++) {
            VideoListAdapter.VideoItem item = filteredList.get(i);
            if (item.checked) {
                lastSelected = item;
            }
        }

        if (lastSelected != null) {
            // 记录需要更新的位置
            List<Integer> positionsToUpdate = new ArrayList<>();

            // 取消其他所有选中的项目
            for (int i = 0; i < filteredList.size(); i++) {
                VideoListAdapter.VideoItem item = filteredList.get(i);
                if (item != lastSelected && item.checked) {
                    item.checked = false;
                    positionsToUpdate.add(i);
                }
            }

            // 通知需要更新的位置
            for (int pos : positionsToUpdate) {
                adapter.notifyItemChanged(pos);
            }
        }
    }
}
