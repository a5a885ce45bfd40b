/*
 * Opens a URI with ACTION_VIEW in whatever app claims it: a given web address, a QQ chat with an
 * account, or a QQ group card. The ids are appended to fixed QQ URI schemes as given. A missing
 * handler shows a short toast instead of throwing.
 */
package com.welnotra.code;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens a web page, a QQ chat or a QQ group card in the app that handles it.
 */
public class QQTools {

    public static void openBrowser(Context context, String url) {
        start(context, url, "未找到可用的浏览器");
    }

    public static void jumpToQQ(Context context, String qq) {
        start(context, "mqqwpa://im/chat?chat_type=wpa&uin=" + qq, "未安装QQ或版本不支持");
    }

    public static void jumpToQQGroup(Context context, String group) {
        start(context, "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + group
                + "&card_type=group&source=qrcode", "未安装QQ或版本不支持");
    }

    private static void start(Context context, String uri, String failMessage) {
        if (context == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, failMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
