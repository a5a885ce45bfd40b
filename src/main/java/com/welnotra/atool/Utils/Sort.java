/*
 * Sorts lists of audio, video or image items in place by name, size or date, and remembers the
 * chosen sort mode in the shared JSON config. The three public apply methods differ only in which
 * interface they read from; each passes name, size and date getters to applySort, which turns the
 * sortType code 0 to 5 into a comparator. readSortType and saveSortType carry that code across
 * runs through the lastSortType key.
 */
package com.welnotra.atool.Utils;

import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

// 通用排序工具类 - 支持音频、视频、图片
public class Sort {
    private static final String TAG = "Sort";
    /**
     * Same config file that SettingsUtils reads catalogue paths from, so writes here have to keep
     * the other keys intact.
     */
    private static final String CONFIG_FILE = "/storage/emulated/0/welnotra/ATool/config_type.json";
    
    // 音频项接口
    public interface AudioItem {
        String getName();
        long getSize();
        long getDate();
    }
    
    // 视频项接口
    public interface VideoItem {
        String getName();
        long getSize();
        long getDate();
    }
    
    // 图片项接口
    public interface ImageItem {
        String getName();
        long getSize();
        long getDate();
    }
    
    // 泛型值提取接口
    private interface ValueExtractor<T, R> {
        R extract(T item);
    }
    
    // 读取上次排序类型
    public static int readSortType() {
        // A missing file, unreadable content, invalid JSON or an absent lastSortType key all fall
        // back to 0; the stored number is not range-checked here.
        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[1024];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, len);
            }
            JSONObject jsonObj = new JSONObject(sb.toString());
            return jsonObj.optInt("lastSortType", 0);
        } catch (Exception e) {
            Log.w(TAG, "读取排序配置失败", e);
            return 0; // 默认名称升序
        }
    }
    
    // 保存排序类型
    public static void saveSortType(int sortType) {
        // Reads the existing JSON first and replaces only lastSortType, so other settings survive;
        // if the file exists but cannot be parsed, or cannot be written, the exception is only
        // logged and the file is left as it was.
        try {
            File cfgFile = new File(CONFIG_FILE);
            JSONObject jsonObj;
            if (cfgFile.exists()) {
                try (FileReader reader = new FileReader(cfgFile)) {
                    StringBuilder sb = new StringBuilder();
                    char[] buffer = new char[1024];
                    int len;
                    while ((len = reader.read(buffer)) != -1) {
                        sb.append(buffer, 0, len);
                    }
                    jsonObj = new JSONObject(sb.toString());
                }
            } else {
                jsonObj = new JSONObject();
            }
            jsonObj.put("lastSortType", sortType);
            try (FileWriter writer = new FileWriter(cfgFile)) {
                writer.write(jsonObj.toString());
            }
        } catch (Exception e) {
            Log.w(TAG, "保存排序配置失败", e);
        }
    }
    
    // 应用音频排序
    public static <T extends AudioItem> void applyAudioSort(List<T> list, int sortType) {
        // Names are lower-cased before comparing, so Beta sorts after alpha; size and date compare
        // their raw long values.
        applySort(list, sortType, item -> item.getName().toLowerCase(), AudioItem::getSize, AudioItem::getDate);
    }
    
    // 应用视频排序
    public static <T extends VideoItem> void applyVideoSort(List<T> list, int sortType) {
        applySort(list, sortType, item -> item.getName().toLowerCase(), VideoItem::getSize, VideoItem::getDate);
    }
    
    // 应用图片排序
    public static <T extends ImageItem> void applyImageSort(List<T> list, int sortType) {
        applySort(list, sortType, item -> item.getName().toLowerCase(), ImageItem::getSize, ImageItem::getDate);
    }
    
    // 通用排序方法 - 使用提取器接口
    private static <T> void applySort(List<T> list, int sortType, 
                                    ValueExtractor<T, String> nameExtractor,
                                    ValueExtractor<T, Long> sizeExtractor,
                                    ValueExtractor<T, Long> dateExtractor) {
        // Collections.sort is stable, so items with equal keys keep their current order; a
        // sortType outside 0 to 5 leaves the comparator null and the list unchanged.
        Comparator<T> comparator = null;
        switch (sortType) {
            case 0: // 名称升序
                comparator = Comparator.comparing(item -> nameExtractor.extract(item));
                break;
            case 1: // 名称降序
                // The explicit (T item) type is needed because chaining reversed() stops Java from
                // inferring the lambda parameter from the target type.
                comparator = Comparator.comparing((T item) -> nameExtractor.extract(item)).reversed();
                break;
            case 2: // 大小升序
                comparator = Comparator.comparing(item -> sizeExtractor.extract(item));
                break;
            case 3: // 大小降序
                comparator = Comparator.comparing((T item) -> sizeExtractor.extract(item)).reversed();
                break;
            case 4: // 日期升序
                comparator = Comparator.comparing(item -> dateExtractor.extract(item));
                break;
            case 5: // 日期降序
                comparator = Comparator.comparing((T item) -> dateExtractor.extract(item)).reversed();
                break;
        }
        if (comparator != null) {
            Collections.sort(list, comparator);
        }
    }
    
    // 获取排序选项名称
    public static String[] getSortOptions() {
        // Six labels listed in the same order as the sortType cases 0 to 5 in applySort; a new
        // array is built on each call.
        return new String[]{
            "名称 ↓",
            "名称 ↑",
            "大小 ↓",
            "大小 ↑",
            "日期 ↓",
            "日期 ↑"
        };
    }
}
