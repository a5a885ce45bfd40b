/*
 * Checks a server for a newer app version, compares the installed signing certificate with a
 * built-in digest and a server digest, and runs the download-and-install flow. checkForUpdate
 * reads a local flag; when it is off, only performSignatureVerification runs, and otherwise one
 * background thread fetches and decrypts the server JSON, verifies, compares versions and posts a
 * dialog to the main thread. Choosing the online button checks install permission, resolves a
 * matching share link through LanzouyunDownload, streams the APK with DownloadTask and checks its
 * package and certificate in installAPK before the installer opens. The static dialog, URL and
 * error fields are shared by every flow, so a second concurrent flow overwrites them.
 */
package com.welnotra.atool.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.Tool;
import com.welnotra.code.QQTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppUpdate {
    private static final String TAG = "AppUpdate";

    /**
     * Shared by the parsing dialog and the download dialog; background work and onPostExecute
     * dismiss whatever dialog it holds at that moment.
     */
    private static AlertDialog progressDialog;

    /**
     * Last URL handed to a download; the retry and browser buttons of the download error dialog
     * reuse it.
     */
    private static String currentDownloadUrl = "";

    /**
     * Set just before an error dialog is built, and shown as that dialog's selectable text.
     */
    private static String currentErrorMsg = "";

    private static boolean isLanzouCloudLink(String url) {
        return url != null && (
                url.contains("lanzou") ||
                        url.contains("lanzoux") ||
                        url.contains("lanzouf") ||
                        url.contains("lanzouu") ||
                        url.contains("lanzoui") ||
                        url.contains("lanzous")
        );
    }

    // Built-in, installed and (when online) server SHA-1 must all match; any mismatch triggers the crash.
    private static void verifyThreeWaySignature(Context context, String serverSHA1, boolean hasNetwork) {
        // Built-in, installed and server digests are compared in that order, and the first failure
        // triggers the crash and returns.
        try {
            // A null or empty built-in digest counts as a failure, even offline.
            String builtinSHA1 = CrashLogger.getBuiltinSHA1();
            if (builtinSHA1 == null || builtinSHA1.isEmpty()) {
                triggerSignatureCrash();
                return;
            }

            String appSHA1 = getAppSignatureSHA1(context);
            if (appSHA1 == null || appSHA1.isEmpty()) {
                triggerSignatureCrash();
                return;
            }

            // bytesToHex emits lower-case hex, so both sides are lower-cased before equals.
            appSHA1 = appSHA1.toLowerCase();
            builtinSHA1 = builtinSHA1.toLowerCase();

            if (!builtinSHA1.equals(appSHA1)) {
                triggerSignatureCrash();
                return;
            }

            // Offline, only the built-in and installed digests are compared, so a missing server
            // value is accepted.
            if (hasNetwork) {
                if (serverSHA1 == null || serverSHA1.isEmpty()) {
                    triggerSignatureCrash();
                    return;
                }

                // Only the server value is trimmed, because it comes from JSON text; the other two
                // are compared untrimmed.
                String serverSHA1Lower = serverSHA1.toLowerCase().trim();

                if (!serverSHA1Lower.equals(builtinSHA1)) {
                    triggerSignatureCrash();
                    return;
                }

                if (!serverSHA1Lower.equals(appSHA1)) {
                    triggerSignatureCrash();
                    return;
                }

            }
        } catch (Exception e) {
            // Any exception during the comparison is treated the same as a mismatch.
            triggerSignatureCrash();
        }
    }

    private static void triggerSignatureCrash() {
        // When disabled, a failed check only logs a warning and the caller goes on normally.
        boolean enabled = CrashLogger.isSignatureCrashEnabled();
        if (!enabled) {
            Log.w(TAG, "签名校验失败，但闪退已禁用（调试模式）");
            return;
        }

        try {
            // The process exit is posted 100 ms later on the main looper; if CrashLogger or the
            // posting throws, the process exits at once.
            CrashLogger.triggerSignatureCrash();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                System.exit(0);
            }, 100);
        } catch (Exception e) {
            System.exit(0);
        }
    }

    private static boolean hasNetworkConnection(Context context) {
        // A missing service, no active network or any exception all count as offline.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static void checkForUpdate(final Context context) {
        // With updates off, no server request happens here; performSignatureVerification makes its
        // own network check and fetch on its own thread.
        if (!isAppUpdateEnabled(context)) {
            performSignatureVerification(context, false, null);
            return;
        }

        // Network and file I/O run on this thread, and every toast or dialog is posted to the main
        // looper.
        new Thread(() -> {
            try {
                String cur = getAppVersion(context);
                boolean hasNetwork = hasNetworkConnection(context);

                String serverSHA1 = null;
                String decryptedJson = null;
                // If the fetch or decryption fails while online, serverSHA1 stays null, and
                // verifyThreeWaySignature then treats the check as a mismatch.
                if (hasNetwork) {
                    try {
                        String encryptedJson = Tool.fetchEncryptedJsonSync();
                        if (encryptedJson != null && !encryptedJson.isEmpty()) {
                            String packageName = context.getPackageName();
                            try {
                                decryptedJson = Encryption.decryptDigitsToString(encryptedJson, packageName);
                            } catch (Exception e) {
                            }

                            if (decryptedJson != null && !decryptedJson.isEmpty()) {
                                JSONObject json = new JSONObject(decryptedJson);
                                // optString returns "" when the key is missing, which also fails
                                // the online check.
                                serverSHA1 = json.optString("sha1", "");
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                verifyThreeWaySignature(context, serverSHA1, hasNetwork);

                // The version check and dialog happen only when a server digest was read from
                // decrypted JSON.
                if (hasNetwork && serverSHA1 != null && !serverSHA1.isEmpty() && decryptedJson != null) {
                    Map<String, String> info = parseDecryptedJson(decryptedJson);
                    // The map is empty only when the JSON could not be parsed; otherwise every key
                    // is present, possibly as "".
                    if (info.isEmpty()) {
                        new Handler(Looper.getMainLooper()).post(() ->
                                Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show()
                        );
                        return;
                    }

                    // Because the key always exists, a missing version yields "", and isNewer("",
                    // "1.2") compares "" with "1" as text and returns false.
                    String srv = info.getOrDefault("版本", cur);

                    verifySignature(context, serverSHA1);

                    String content = info.getOrDefault("更新内容", "无更新内容");
                    String url = info.getOrDefault("更新地址", "");

                    // Components are compared as numbers, so "1.10" is newer than "1.9" because 10
                    // > 9.
                    if (isNewer(srv, cur)) {
                        final String msg = "新版本: " + srv + "\n当前版本: " + cur + "\n\n更新内容:\n" + content;

                        new Handler(Looper.getMainLooper()).post(() -> {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                            builder.setTitle("发现新版本");
                            builder.setMessage(msg);

                            // The URL may be empty here; startOnlineUpdate shows a toast in that
                            // case.
                            builder.setNegativeButton("在线", (dialog, which) -> startOnlineUpdate(context, url));

                            // The manual button hands the unresolved server URL to the browser and
                            // does nothing when it is empty.
                            builder.setNeutralButton("手动", (dialog, which) -> {
                                if (!url.isEmpty()) {
                                    QQTools.openBrowser(context, url);
                                }
                            });

                            builder.setPositiveButton("取消", null);
                            builder.show();
                        });
                    }
                }
            } catch (Exception e) {
                // Any exception escaping the thread, including from posting UI work, is handled as
                // a signature failure.
                triggerSignatureCrash();
            }
        }).start();
    }

    /**
     * Runs on its own thread and can be called with or without a known network state or server
     * digest.
     */
    public static void performSignatureVerification(Context context, boolean hasNetwork, String serverSHA1) {
        new Thread(() -> {
            try {
                boolean networkAvailable = hasNetwork;
                // A true passed in is used as is; only false triggers a fresh connectivity probe.
                if (!hasNetwork) {
                    networkAvailable = hasNetworkConnection(context);
                }

                String actualServerSHA1 = serverSHA1;
                // The server is queried only when no digest was supplied and a network is
                // available.
                if (networkAvailable && (serverSHA1 == null || serverSHA1.isEmpty())) {
                    try {
                        String encryptedJson = Tool.fetchEncryptedJsonSync();
                        if (encryptedJson != null && !encryptedJson.isEmpty()) {
                            String packageName = context.getPackageName();
                            // Any failure here is swallowed, which leaves a null digest, or ""
                            // when the key is missing, and both fail the online comparison.
                            String decryptedJson = Encryption.decryptDigitsToString(encryptedJson, packageName);

                            JSONObject json = new JSONObject(decryptedJson);
                            actualServerSHA1 = json.optString("sha1", "");
                        }
                    } catch (Exception e) {
                    }
                }

                verifyThreeWaySignature(context, actualServerSHA1, networkAvailable);
            } catch (Exception e) {
                triggerSignatureCrash();
            }
        }).start();
    }

    /**
     * Maps the server's English keys to the Chinese keys that checkForUpdate reads, each
     * defaulting to "". Only the JSONObject constructor can throw here, so a parse error returns
     * an empty map.
     */
    private static Map<String, String> parseDecryptedJson(String json) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject o = new JSONObject(json);
            map.put("版本", o.optString("version", ""));
            map.put("更新内容", o.optString("update_notes", ""));
            map.put("更新地址", o.optString("download_url", ""));
            map.put("sha1", o.optString("sha1", ""));
            map.put("QQ群", o.optString("qq_group", ""));
            map.put("QQ", o.optString("contact_qq", ""));
        } catch (Exception e) {
        }
        return map;
    }

    /**
     * Hashes the first signer certificate with SHA-1 and returns lower-case hex; any error,
     * including missing signatures, yields "".
     */
    private static String getAppSignatureSHA1(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                byte[] signatureBytes = signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] digest = md.digest(signatureBytes);
                return bytesToHex(digest);
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Each byte is masked to 0..255 and padded to two digits: byte -1 becomes "ff" and byte 10
     * becomes "0a", so a SHA-1 digest gives 40 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Compares only the installed digest with the trimmed server value, ignoring case, and returns
     * false for a null or empty server value.
     */
    private static boolean verifySignature(Context context, String serverSHA1) {
        if (serverSHA1 == null || serverSHA1.isEmpty()) {
            return false;
        }

        String appSHA1 = getAppSignatureSHA1(context).toLowerCase();
        String serverSHA1Lower = serverSHA1.toLowerCase().trim();

        boolean match = appSHA1.equals(serverSHA1Lower);
        return match;
    }

    /**
     * Called from the dialog button on the main thread.
     */
    private static void startOnlineUpdate(Context context, String lanzouUrl) {
        if (lanzouUrl == null || lanzouUrl.isEmpty()) {
            Toast.makeText(context, "下载链接无效", Toast.LENGTH_SHORT).show();
            return;
        }

        // Without permission to install packages, the user is sent to this app's settings page and
        // has to tap the online button again afterwards.
        boolean hasPermission = context.getPackageManager().canRequestPackageInstalls();
        if (!hasPermission) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + context.getPackageName()));

            if (context instanceof Activity) {
                ((Activity) context).startActivity(intent);
            } else {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            Toast.makeText(context, "请先开启安装未知来源应用权限，然后返回应用重新点击'在线更新'", Toast.LENGTH_LONG).show();
            return;
        }

        showParsingDialog(context, lanzouUrl);
    }

    /**
     * Shows a non-cancelable dialog, saved in the static field, while a background thread turns
     * the given link into a direct download URL.
     */
    private static void showParsingDialog(Context context, String lanzouUrl) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("下载验证中");
        builder.setMessage("正在解析验证中...");
        builder.setCancelable(false);
        progressDialog = builder.create();
        progressDialog.show();

        final Context finalContext = context;
        final String finalLanzouUrl = lanzouUrl;

        new Thread(() -> {
            try {
                String downloadUrl = finalLanzouUrl;
                // A URL that does not match isLanzouCloudLink is downloaded unchanged.
                if (isLanzouCloudLink(finalLanzouUrl)) {
                    LanzouyunDownload.LogCallback logCallback = new LanzouyunDownload.LogCallback() {
                        @Override
                        public void onLog(String message) {
                        }
                    };

                    LanzouyunDownload downloader = new LanzouyunDownload(logCallback);
                    // The downloader returns plain text; a line starting with the download-address
                    // prefix carries the direct link.
                    String result = downloader.executePHPLogic(finalLanzouUrl, "");

                    String parsedUrl = null;
                    if (result != null && result.contains("下载地址:")) {
                        String[] lines = result.split("\n");
                        for (String line : lines) {
                            if (line.startsWith("下载地址:")) {
                                String directUrl = line.substring(5).trim();
                                if (directUrl.startsWith("http")) {
                                    parsedUrl = directUrl;
                                    break;
                                }
                            }
                        }
                    }

                    if (parsedUrl == null) {
                        String errorMsg = "解析失败";
                        // A result containing the error tag is shown in full; any other failure
                        // shows the short default message.
                        if (result != null && result.contains("[错误]")) {
                            errorMsg = result;
                        }
                        throw new Exception(errorMsg);
                    }
                    downloadUrl = parsedUrl;
                }

                final String finalDownloadUrl = downloadUrl;

                // Dialogs must be dismissed and created on the main thread, so both the dismissal
                // and the download start are posted there.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    downloadAPK(finalContext, finalDownloadUrl);
                });

            } catch (Exception e) {
                // The shared message is set before the post, so showErrorDialog reads it when the
                // posted code runs.
                currentErrorMsg = "解析失败: " + e.getMessage();

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showErrorDialog(finalContext, finalLanzouUrl);
                });
            }
        }).start();
    }

    /**
     * The message view is selectable so the user can copy the error, and the browser button opens
     * the original share link rather than a resolved URL.
     */
    private static void showErrorDialog(Context context, String lanzouUrl) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("解析失败");

        TextView textView = new TextView(context);
        textView.setText(currentErrorMsg);
        textView.setPadding(50, 30, 50, 30);
        textView.setTextIsSelectable(true);
        textView.setLongClickable(true);
        textView.setTextSize(14);
        builder.setView(textView);

        builder.setNegativeButton("浏览器下载", (dialog, which) -> {
            QQTools.openBrowser(context, lanzouUrl);
        });

        builder.setPositiveButton("取消", null);
        builder.show();
    }

    /**
     * Creates its own progress dialog and stores it in the static field so onPostExecute can
     * dismiss it.
     */
    private static void downloadAPK(Context context, String downloadUrl) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("下载更新");
        builder.setMessage("正在准备下载... (0%)");
        builder.setCancelable(false);
        AlertDialog progressDialog = builder.create();
        progressDialog.show();

        // AlertDialog builds its content views when it is shown, so the message view is looked up
        // only after show().
        TextView messageView = (TextView) progressDialog.findViewById(android.R.id.message);

        AppUpdate.progressDialog = progressDialog;

        currentDownloadUrl = downloadUrl;

        // Weak references keep the background task from holding the context and view alive.
        WeakReference<Context> contextRef = new WeakReference<>(context);
        WeakReference<TextView> messageViewRef = new WeakReference<>(messageView);

        new DownloadTask(contextRef, messageViewRef).execute(downloadUrl);
    }

    /**
     * Retry restarts the download from the stored direct URL, and the browser button opens that
     * same URL.
     */
    private static void showDownloadErrorDialog(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("下载失败");

        TextView textView = new TextView(context);
        textView.setText(currentErrorMsg);
        textView.setPadding(50, 30, 50, 30);
        textView.setTextIsSelectable(true);
        textView.setLongClickable(true);
        textView.setTextSize(14);
        builder.setView(textView);

        builder.setNegativeButton("重试", (dialog, which) -> {
            if (!currentDownloadUrl.isEmpty()) {
                downloadAPK(context, currentDownloadUrl);
            }
        });

        builder.setNeutralButton("浏览器下载", (dialog, which) -> {
            if (!currentDownloadUrl.isEmpty()) {
                QQTools.openBrowser(context, currentDownloadUrl);
            }
        });

        builder.setPositiveButton("取消", null);
        builder.show();
    }

    private static void installAPK(Context context, File apkFile) {
        // A missing file only shows a toast.
        if (apkFile == null || !apkFile.exists()) {
            Toast.makeText(context, "APK文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // A package that does not match is deleted before the installer is started.
            if (!matchesAppPackageAndSignature(context, apkFile)) {
                apkFile.delete();
                Toast.makeText(context, "安装包签名校验失败", Toast.LENGTH_LONG).show();
                return;
            }

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The authority is the package name plus ".fileprovider" and has to match a provider
            // declared for this app; otherwise getUriForFile throws and the catch shows the error.
            Uri apkUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    apkFile
            );

            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The installer receives only a content URI, so it needs read permission granted on
            // it.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(installIntent);
        } catch (Exception e) {
            Toast.makeText(context, "安装失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts the archive only if it has signatures, carries this app's package name and its first
     * certificate digest equals the installed one, ignoring case; any error returns false.
     */
    private static boolean matchesAppPackageAndSignature(Context context, File apkFile) {
        try {
            PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(
                    apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
                return false;
            }
            if (!context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            String appSHA1 = getAppSignatureSHA1(context);
            if (appSHA1 == null || appSHA1.isEmpty()) {
                return false;
            }
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            String apkSHA1 = bytesToHex(md.digest(archiveInfo.signatures[0].toByteArray()));
            return apkSHA1.equalsIgnoreCase(appSHA1);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Updates are enabled only when the JSON file on shared storage exists, parses and has
     * AppUpdate equal to 1; a missing file, other values or any read or parse error disable them.
     */
    private static boolean isAppUpdateEnabled(Context context) {
        try {
            File configFile = new File("/storage/emulated/0/welnotra/ATool/config_type.json");
            if (!configFile.exists()) return false;
            FileInputStream fis = new FileInputStream(configFile);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            String data = new String(buffer, "UTF-8");
            JSONObject obj = new JSONObject(data);
            return obj.optInt("AppUpdate", 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Falls back to "1.0" only when the package is not found.
     */
    private static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "1.0";
        }
    }

    /**
     * Splits both versions on dots and compares pairwise, as numbers when both parse and as text
     * otherwise. For example, "1.2a" against "1.10" fails to parse and compares "2a" with "10" as
     * text, so the result is true.
     */
    private static boolean isNewer(String newVersion, String currentVersion) {
        if (newVersion == null || currentVersion == null) return false;
        String[] ns = newVersion.split("\\.");
        String[] cs = currentVersion.split("\\.");
        for (int i = 0; i < Math.min(ns.length, cs.length); i++) {
            try {
                int ni = Integer.parseInt(ns[i]);
                int ci = Integer.parseInt(cs[i]);
                if (ni > ci) return true;
                if (ni < ci) return false;
            } catch (NumberFormatException e) {
                int cmp = ns[i].compareTo(cs[i]);
                if (cmp > 0) return true;
                if (cmp < 0) return false;
            }
        }
        // With all shared parts equal, the longer version wins, so "2.0.1" is newer than "2.0" but
        // "2.0" is not newer than "2.0.0".
        return ns.length > cs.length;
    }

    /**
     * Streams the APK to shared storage on the AsyncTask worker, publishes percent progress into
     * the dialog message and installs the file or shows the error dialog on the main thread.
     */
    private static class DownloadTask extends AsyncTask<String, Integer, File> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<TextView> messageViewRef;
        /**
         * Written on the worker thread and read in onPostExecute to build the error message.
         */
        private Exception exception;

        public DownloadTask(WeakReference<Context> contextRef, WeakReference<TextView> messageViewRef) {
            this.contextRef = contextRef;
            this.messageViewRef = messageViewRef;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            updateProgressMessage("正在连接服务器... (0%)");
        }

        @Override
        protected File doInBackground(String... urls) {
            String downloadUrl = urls[0];
            currentDownloadUrl = downloadUrl;
            Context context = contextRef.get();
            // When the context has already been collected, nothing is downloaded and null is
            // returned.
            if (context == null) return null;

            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            File apkFile = null;

            try {
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
                conn.connect();

                int responseCode = conn.getResponseCode();
                // Only status 200 is accepted; any other status becomes an exception whose message
                // includes the code.
                if (responseCode != 200) {
                    throw new Exception("服务器错误: " + responseCode);
                }

                // This is -1 when the server sends no length, and then no progress is published.
                int contentLength = conn.getContentLength();

                File downloadDir = new File("/storage/emulated/0/welnotra/ATool/updates/");
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }

                // The millisecond timestamp gives each download a new file name.
                String fileName = "ATool_Update_" + System.currentTimeMillis() + ".apk";
                apkFile = new File(downloadDir, fileName);

                is = conn.getInputStream();
                fos = new FileOutputStream(apkFile);

                byte[] buffer = new byte[8192];
                int len;
                long total = 0;

                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;

                    if (contentLength > 0) {
                        // Computed in double from the long total; for example, 4096 of 8192 bytes
                        // gives 50.
                        int progress = (int) (total * 100.0 / contentLength);
                        publishProgress(progress);
                    }

                    if (isCancelled()) {
                        break;
                    }
                }

                fos.flush();

            } catch (Exception e) {
                // On any failure the partial file is deleted, and the null result sends
                // onPostExecute to the error dialog.
                exception = e;
                if (apkFile != null && apkFile.exists()) {
                    apkFile.delete();
                }
                apkFile = null;
            } finally {
                // Streams and the connection are closed on every path, and errors while closing
                // are ignored.
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception e) {
                }
            }

            return apkFile;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            updateProgressMessage("正在下载... (" + values[0] + "%)");
        }

        @Override
        protected void onPostExecute(File apkFile) {
            super.onPostExecute(apkFile);

            // Dismisses the dialog in the static field and clears it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            Context context = contextRef.get();
            if (context == null) return;

            // Success needs a non-null file that still exists; any other result shows the error
            // dialog with the recorded exception message.
            if (apkFile != null && apkFile.exists()) {
                Toast.makeText(context, "下载完成，开始安装...", Toast.LENGTH_SHORT).show();
                installAPK(context, apkFile);
            } else {
                String errorMsg = "下载失败";
                if (exception != null) {
                    errorMsg += ": " + exception.getMessage();
                }
                currentErrorMsg = errorMsg;
                showDownloadErrorDialog(context);
            }
        }

        /**
         * Posts to the main looper, so it can be called from either thread, and it skips the
         * update once the view has been collected.
         */
        private void updateProgressMessage(String message) {
            new Handler(Looper.getMainLooper()).post(() -> {
                TextView messageView = messageViewRef.get();
                if (messageView != null) {
                    messageView.setText(message);
                }
            });
        }
    }
}
