/*
 * Plain data holders with public fields and no logic, describing a request target. Each config has
 * a name, URL and request parameter list, field mappings that pair a display name with a JSON path
 * and type, and an optional array section with its own element mappings, separator, title template
 * and item limit.
 */
package com.welnotra.atool.model;

import java.util.List;

public class ApiConfig {
    public String name;
    public String apiUrl;
    public List<RequestParam> requestParams;
    public List<FieldMapping> fields;
    // 支持处理两层结构的配置
    public ArrayConfig arrayConfig;
    
    // 请求参数配置
    public static class RequestParam {
        public String key;          // 参数键名
        public String displayName;  // 显示名称
        public boolean required;    // 是否必填
        public String defaultValue; // 默认值
    }
    
    public static class FieldMapping {
        public String key;          // 字段键名
        public String displayName;  // 显示名称
        public String path;         // JSON路径
        public String type;         // 数据类型
    }
    
    // 数组配置，用于处理两层结构
    public static class ArrayConfig {
        public String arrayPath;        // 数组在JSON中的路径
        public List<ArrayFieldMapping> fields;  // 数组元素的字段映射
        public String itemSeparator;    // 数组项之间的分隔符
        public String itemTitleTemplate; // 数组项标题模板
        /**
         * Boxed Integer, so the value can be null when no limit is configured, unlike an int that
         * would default to 0.
         */
        public Integer maxItems;        // 最大显示项数
    }
    
    // 用于描述数组元素内部字段的映射
    public static class ArrayFieldMapping {
        public String displayName;  // 显示名称
        public String itemTitle;    // 数组项标题的路径
        public String path;         // JSON路径
        public String type;         // 数据类型
    }
}
