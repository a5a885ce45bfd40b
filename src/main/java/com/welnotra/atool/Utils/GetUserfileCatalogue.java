package com.welnotra.atool.Utils;

/**
 * The folder that holds the user's API config files: the "UserfileCatalogue" key of
 * config_type.json (Preferences changes it as API 文件管理目录).
 */
public class GetUserfileCatalogue {
    private static final String DEFAULT_USERFILE_DIR = "/storage/emulated/0/welnotra/ATool/Userfile";

    public static String getUserfileCatalogue() {
        return GetProjectCatalogue.readCatalogue("UserfileCatalogue", DEFAULT_USERFILE_DIR);
    }
}
