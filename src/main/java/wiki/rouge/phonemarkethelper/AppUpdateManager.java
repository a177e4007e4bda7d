/*
 * Checks a server-provided JSON manifest for a newer version of the app, and downloads and
 * installs it. check() fetches on a worker thread, compares version_code with the installed one,
 * and offers a dialog whose accept action calls download(). The APK is verified against an
 * optional hash and size, written into the cache "updates" directory and passed to the system
 * installer through a FileProvider URI. If the app may not yet request installs, the file path is
 * saved in preferences and resumePendingInstall() finishes the job once the user returns. Two
 * static flags keep at most one check and one download running at a time.
 */
package wiki.rouge.phonemarkethelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AppUpdateManager {
    private static final String PREFERENCES = "app_update";
    private static final String PENDING_APK = "pending_apk";
    private static final String LAST_CHECK_AT = "last_check_at";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, so automatic checks happen at most once a day.
     */
    private static final long CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    private static final AtomicBoolean CHECKING = new AtomicBoolean();
    private static final AtomicBoolean DOWNLOADING = new AtomicBoolean();

    private AppUpdateManager() {
    }

    /**
     * Throttled entry point for automatic checks. The timestamp is stored only after a complete
     * response, so failed checks are tried again on the next call.
     */
    static void checkIfDue(Activity activity) {
        long lastCheck = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getLong(LAST_CHECK_AT, 0L);
        if (System.currentTimeMillis() - lastCheck < CHECK_INTERVAL_MS) {
            return;
        }
        check(activity, false);
    }

    static void check(Activity activity, boolean manual) {
        // If a check is already in flight, this one is dropped. Only a manual request tells the
        // user why.
        if (!CHECKING.compareAndSet(false, true)) {
            if (manual) {
                toast(activity, "正在检查更新");
            }
            return;
        }
        if (manual) {
            toast(activity, "正在检查更新…");
        }
        new Thread(() -> {
            try {
                JSONObject update = ApiClient.request("GET", "/app-update.json", "", null);
                int latestCode = update.optInt("version_code", 0);
                // A missing or non-positive version_code, or an empty apk_url, counts as a
                // failure. That gives manual checks an error toast and leaves the last-check time
                // unchanged.
                if (latestCode <= 0 || update.optString("apk_url").isEmpty()) {
                    throw new Exception("更新信息不完整");
                }
                activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                        .putLong(LAST_CHECK_AT, System.currentTimeMillis())
                        .apply();
                activity.runOnUiThread(() -> {
                    // The UI callback runs later on the main thread, so it checks that the
                    // activity can still show dialogs or toasts.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    if (latestCode <= currentVersionCode(activity)) {
                        if (manual) {
                            toast(activity, "当前已是最新版本");
                        }
                        return;
                    }
                    showUpdate(activity, update);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (manual && !activity.isFinishing() && !activity.isDestroyed()) {
                        toast(activity, "检查更新失败：" + safeMessage(error));
                    }
                });
            } finally {
                // Cleared in finally, so an exception can never leave checks blocked for the rest
                // of the process.
                CHECKING.set(false);
            }
        }, "app-update-check").start();
    }

    /**
     * Meant to run when an activity comes back into view, for example after the user returns from
     * the install-permission settings screen. While permission is still missing, the saved path is
     * kept so a later call can retry.
     */
    static void resumePendingInstall(Activity activity) {
        String path = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PENDING_APK, "");
        if (path.isEmpty()) {
            return;
        }
        File file = new File(path);
        // Only files saved in our own updates directory are handed to the installer.
        if (!isInsideUpdatesDirectory(activity, file) || !file.isFile()) {
            clearPending(activity);
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            return;
        }
        // The saved path is removed before the installer opens, so each saved APK is offered once.
        clearPending(activity);
        openInstaller(activity, file);
    }

    private static void showUpdate(Activity activity, JSONObject update) {
        String version = update.optString("version_name");
        String notes = update.optString("notes", "修复问题并优化使用体验");
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + version)
                .setMessage(notes)
                .setNegativeButton("稍后", null)
                .setPositiveButton("下载更新", (dialog, which) -> download(activity, update))
                .show();
    }

    /**
     * Runs when the user accepts the dialog. A second tap while a download is running only shows a
     * toast.
     */
    private static void download(Activity activity, JSONObject update) {
        if (!DOWNLOADING.compareAndSet(false, true)) {
            toast(activity, "更新包正在下载");
            return;
        }
        toast(activity, "正在下载更新包，可继续使用 APP");
        new Thread(() -> {
            try {
                byte[] bytes = ApiClient.download(update.optString("apk_url"), 120000);
                String expectedHash = update.optString("sha256").trim().toLowerCase(Locale.ROOT);
                // The hex digest is compared in lower case. When the manifest gives no sha256
                // value, this comparison is skipped.
                if (!expectedHash.isEmpty() && !expectedHash.equals(sha256(bytes))) {
                    throw new Exception("更新包校验失败");
                }
                long expectedSize = update.optLong("size_bytes", 0L);
                // A size_bytes of 0 or less skips the length comparison.
                if (expectedSize > 0 && expectedSize != bytes.length) {
                    throw new Exception("更新包大小不一致");
                }
                File directory = new File(activity.getCacheDir(), "updates");
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new Exception("无法创建更新目录");
                }
                // The file is named after the version code, so version_code 42 gives
                // phone-helper-42.apk, and a repeated download of the same version overwrites the
                // earlier file.
                File apk = new File(directory, "phone-helper-"
                        + update.optInt("version_code") + ".apk");
                try (FileOutputStream output = new FileOutputStream(apk)) {
                    output.write(bytes);
                    output.flush();
                }
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    requestInstall(activity, apk);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() ->
                        toast(activity, "更新失败：" + safeMessage(error)));
            } finally {
                DOWNLOADING.set(false);
            }
        }, "app-update-download").start();
    }

    /**
     * If install requests are not allowed, the path is saved for resumePendingInstall and the user
     * is sent to this app's unknown-sources settings page. Otherwise the installer opens at once.
     */
    private static void requestInstall(Activity activity, File apk) {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(PENDING_APK, apk.getAbsolutePath())
                    .apply();
            new AlertDialog.Builder(activity)
                    .setTitle("允许安装更新")
                    .setMessage("安卓需要你先允许“数码回收查价”安装未知应用。允许后返回 APP，会自动打开安装界面。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去允许", (dialog, which) -> {
                        Intent settings = new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(settings);
                    })
                    .show();
            return;
        }
        openInstaller(activity, apk);
    }

    private static void openInstaller(Activity activity, File apk) {
        try {
            // The authority is the package name plus ".files". It must match a FileProvider
            // configured for the cache updates path, or getUriForFile throws, which lands in the
            // catch below.
            Uri uri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".files",
                    apk
            );
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (Exception error) {
            toast(activity, "无法打开安装界面：" + safeMessage(error));
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the parent check. Only
     * direct children pass: cache/updates/a.apk is accepted, while cache/updates/sub/a.apk is
     * rejected. An I/O error while resolving counts as outside.
     */
    private static boolean isInsideUpdatesDirectory(Activity activity, File file) {
        try {
            File directory = new File(activity.getCacheDir(), "updates").getCanonicalFile();
            File target = file.getCanonicalFile();
            return target.getParentFile() != null && target.getParentFile().equals(directory);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void clearPending(Activity activity) {
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(PENDING_APK).apply();
    }

    /**
     * Produces lower-case hex, two digits per byte, so the 32-byte digest becomes 64 characters.
     * %02x formats each byte as unsigned, so a byte of -1 becomes "ff".
     */
    private static String sha256(byte[] bytes) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(bytes);
        StringBuilder text = new StringBuilder(hash.length * 2);
        for (byte value : hash) {
            text.append(String.format(Locale.ROOT, "%02x", value));
        }
        return text.toString();
    }

    private static String safeMessage(Exception error) {
        String message = error.getMessage();
        // A null or blank message is replaced by the fallback text, so toasts never end in an
        // empty or "null" reason.
        return message == null || message.trim().isEmpty() ? "未知错误" : message.trim();
    }

    private static long currentVersionCode(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode only exists from API 28 (P), so older devices read the int
            // versionCode field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) {
            // On lookup failure the installed version counts as 0, so any valid manifest version
            // looks newer.
            return 0;
        }
    }

    private static void toast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
