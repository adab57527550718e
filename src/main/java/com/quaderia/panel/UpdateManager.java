/*
 * Checks a server for a newer build of the running app, offers it in a dialog, downloads it,
 * verifies it and hands it to the system package installer. A check runs fetchRelease on the
 * shared background executor and then finishCheck on the UI thread. Accepting the offer runs
 * startDownload, whose worker streams to a .part file, verifies it and renames it into place
 * before requestInstallation and launchInstaller. Every UI step goes through present, which
 * postpones it while the activity is paused, and through show, which tracks the one visible
 * dialog. The host activity must forward onResume, onPause, saveState, close and the
 * install-permission result.
 */
package com.quaderia.panel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateManager {
    /**
     * Request code used when the unknown-sources settings screen is started for a result.
     */
    static final int INSTALL_PERMISSION_REQUEST = 4101;
    private static final String WAITING_PERMISSION = "update.waitingPermission";
    private static final String DEFERRED_VERSIONS = "update.deferredVersions";
    /**
     * One worker thread for all network and file work, shared by every instance, so a metadata
     * fetch and an APK download never overlap and jobs run in submission order.
     */
    private static final Executor IO = Executors.newSingleThreadExecutor();
    private static final String VERIFICATION_FAILED = "安装包校验失败，已取消安装";
    private static final String DOWNLOADING = "正在下载新版本…";

    private final Activity activity;
    private final Supplier<String> serverUrl;
    /**
     * Version codes the user postponed. Automatic checks do not offer these again, manual checks
     * ignore the set, and it survives recreation through the Bundle.
     */
    private final Set<Long> deferredVersions = new HashSet<>();
    /**
     * Loaded with signing flags so its signers can be compared with those of the downloaded
     * archive.
     */
    private final PackageInfo installed;
    /**
     * Set from the start of a download until its result is handled on the UI thread; while set,
     * checkForUpdates does nothing.
     */
    private Download download;
    /**
     * Cleared by the dialog's dismiss listener only if no newer dialog has replaced it.
     */
    private AlertDialog dialog;
    /**
     * Holds at most one UI step postponed while paused; a later step overwrites an earlier one.
     */
    private Runnable pendingPresentation;
    /**
     * The in-flight metadata check; a repeat request for the same URL merges into it instead of
     * starting another.
     */
    private Check check;
    private boolean resumed;
    private boolean closed;
    private boolean waitingForPermission;

    UpdateManager(Activity activity, Supplier<String> serverUrl, Bundle state) {
        this.activity = activity;
        this.serverUrl = serverUrl;
        try {
            installed = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), signingFlags());
        } catch (PackageManager.NameNotFoundException error) {
            // Not finding its own package is treated as an impossible state and aborts
            // construction.
            throw new IllegalStateException(error);
        }
        // Restores what saveState stored, so a recreated activity keeps postponed versions and can
        // still continue the install after returning from settings.
        if (state != null) {
            waitingForPermission = state.getBoolean(WAITING_PERMISSION);
            long[] versions = state.getLongArray(DEFERRED_VERSIONS);
            if (versions != null) {
                for (long version : versions) {
                    deferredVersions.add(version);
                }
            }
        }
    }

    String versionName() {
        return installed.versionName;
    }

    long versionCode() {
        return versionCode(installed);
    }

    String versionLabel() {
        return versionLabel(versionName());
    }

    void checkForUpdates(boolean manual) {
        // Nothing starts while inactive, downloading, showing a dialog or waiting for the install
        // permission.
        if (!isActive() || download != null || dialog != null || waitingForPermission) {
            return;
        }
        String url = serverUrl.get();
        // A repeat call for the same URL only upgrades the pending check to manual, so a manual
        // tap during an automatic check still reports its outcome.
        if (check != null && check.serverUrl.equals(url)) {
            check.manual |= manual;
            return;
        }
        Check request = check = new Check(url, manual);
        IO.execute(() -> {
            try {
                Release release = fetchRelease(request.serverUrl);
                // A URL is resolved only for an available release newer than the installed code.
                // With 41 installed, release 42 gets a URL, while release 41 leaves it null and
                // finishCheck reports the app as current.
                String downloadUrl = release.available && release.versionCode > versionCode()
                        ? resolveDownloadUrl(request.serverUrl, release.downloadUrl) : null;
                activity.runOnUiThread(() -> finishCheck(request, release, downloadUrl));
            } catch (IOException | JSONException | IllegalArgumentException error) {
                activity.runOnUiThread(() -> finishCheck(request, null, null));
            }
        });
    }

    private void finishCheck(Check request, Release release, String downloadUrl) {
        // Results of superseded checks are dropped.
        if (check != request) {
            return;
        }
        check = null;
        present(() -> {
            // Rechecked when the step actually runs, because present may postpone it until resume;
            // by then a newer check or a changed server URL makes this result stale.
            if (check != null || !request.serverUrl.equals(serverUrl.get())) {
                return;
            }
            if (release == null) {
                if (request.manual) {
                    toast("检查更新失败，请检查网络后重试");
                }
            } else if (downloadUrl == null) {
                if (request.manual) {
                    toast("当前已是最新版本 (" + versionLabel() + ")");
                }
            } else if (request.manual || !deferredVersions.contains(release.versionCode)) {
                offerUpdate(release, downloadUrl);
            }
        });
    }

    private static Release fetchRelease(String baseUrl) throws IOException, JSONException {
        HttpURLConnection connection = ServerConfigStore.connect(baseUrl + "/api/apk/info");
        try {
            connection.setRequestMethod("GET");
            connection.setReadTimeout(8000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("APK metadata request failed");
            }
            try (InputStreamReader input = new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8)) {
                StringBuilder payload = new StringBuilder();
                char[] buffer = new char[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the body at 65536 chars. The check comes before appending, so the
                    // builder never grows past the cap.
                    if (payload.length() + read > 65536) {
                        throw new IOException("APK metadata is too large");
                    }
                    payload.append(buffer, 0, read);
                }
                return new Release(new JSONObject(payload.toString()));
            }
        } finally {
            connection.disconnect();
        }
    }

    static String resolveDownloadUrl(String serverUrl, String downloadUrl) throws IOException {
        if (downloadUrl.isEmpty()) {
            throw new IOException("Missing APK URL");
        }
        // URI.create throws IllegalArgumentException on a malformed string, which checkForUpdates
        // treats as a failed check.
        if (!URI.create(downloadUrl).isAbsolute()) {
            URI server = ServerConfigStore.parseHttpUri(serverUrl);
            if (server == null) {
                throw new IOException("Invalid server URL");
            }
            // Only the server's scheme and authority are kept. For a server URL whose path is
            // /panel, "files/app.apk" becomes that scheme and authority followed by
            // /files/app.apk, without /panel.
            downloadUrl = server.getScheme() + "://" + server.getRawAuthority()
                    + (downloadUrl.startsWith("/") ? "" : "/") + downloadUrl;
        }
        URI download = ServerConfigStore.parseHttpUri(downloadUrl);
        // A null result from parseHttpUri or any fragment rejects the URL.
        if (download == null || download.getRawFragment() != null) {
            throw new IOException("Invalid APK URL");
        }
        return downloadUrl;
    }

    private void offerUpdate(Release release, String downloadUrl) {
        String version = versionLabel(release.versionName);
        // A size that is zero or negative is shown as unknown.
        String size = release.size > 0L ? Formatter.formatFileSize(activity, release.size) : "未知";
        // Choosing the later button or cancelling the dialog postpones this version code for
        // automatic checks.
        show(new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name) + " 有新版本 " + version)
                .setMessage("当前版本 " + versionLabel() + " → 最新版本 " + version
                        + "\n安装包大小：" + size
                        + "\n构建时间：" + buildTime(release.builtAt))
                .setNegativeButton("稍后提醒", (dialog, button) ->
                        deferredVersions.add(release.versionCode))
                .setPositiveButton("立即更新", (dialog, button) ->
                        startDownload(release, downloadUrl)))
                .setOnCancelListener(dialog -> deferredVersions.add(release.versionCode));
    }

    private void startDownload(Release release, String downloadUrl) {
        // Assigning download first keeps new checks from starting while this one runs.
        Download current = download = new Download();
        // Drops any read grant on the APK URI from an earlier installer launch before the file is
        // replaced.
        activity.revokeUriPermission(ApkFileProvider.APK_URI,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ProgressBar progress = new ProgressBar(
                activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        // Without a declared size, the bar stays indeterminate until a percentage arrives, which
        // needs a Content-Length from the server.
        progress.setIndeterminate(release.size <= 0L);
        progress.setContentDescription(
                release.filename.isEmpty() ? "安装包下载进度" : release.filename + " 下载进度");
        LinearLayout content = new LinearLayout(activity);
        int padding = ServerConfigDialog.dp(activity, 24);
        content.setPadding(padding, ServerConfigDialog.dp(activity, 12), padding, 0);
        content.addView(progress, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The null button listener is replaced after show, so clicking cancel only flags
        // cancellation instead of closing the dialog. The dialog is dismissed once the worker
        // finishes.
        AlertDialog progressDialog = show(new AlertDialog.Builder(activity)
                .setTitle(release.size > 0L
                        ? "正在下载新版本… 0%"
                        : DOWNLOADING)
                .setView(content)
                .setCancelable(false)
                .setNegativeButton("取消下载", null));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            current.cancelled = true;
            view.setEnabled(false);
            progressDialog.setTitle("正在取消下载…");
        });
        IO.execute(() -> {
            String error = downloadApk(release, downloadUrl, current,
                    percent -> activity.runOnUiThread(() -> {
                        // Progress posts can arrive after cancellation, after a newer download
                        // began or after close; those are ignored.
                        if (download != current || current.cancelled || !isActive()) {
                            return;
                        }
                        progress.setIndeterminate(false);
                        progress.setProgress(percent);
                        progressDialog.setTitle("正在下载新版本… " + percent + "%");
                    }));
            activity.runOnUiThread(() -> {
                // An inactive manager shows nothing further.
                if (!isActive()) {
                    return;
                }
                // Cleared before dismiss, so the dismiss listener finds dialog already null.
                download = null;
                dialog = null;
                progressDialog.dismiss();
                // A cancelled download ends silently, because downloadApk has already removed the
                // partial file.
                if (current.cancelled) {
                    return;
                }
                present(() -> {
                    if (error == null) {
                        requestInstallation();
                    } else {
                        toast(error);
                    }
                });
            });
        });
    }

    /**
     * Returns null on success or cancellation, otherwise the message to show. The APK handed to
     * the installer is only ever written by the rename below, after every check passed.
     */
    private String downloadApk(Release release, String downloadUrl, Download current,
                               IntConsumer progress) {
        File target = ApkFileProvider.apkFile(activity);
        File file = new File(target.getParentFile(), target.getName() + ".part");
        try {
            Files.createDirectories(file.getParentFile().toPath());
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long bytes = streamApk(downloadUrl, release.size, file, digest, current, progress);
            if (current.cancelled) {
                return null;
            }
            // Rejects a published hash that differs (compared case-insensitively), an empty body,
            // a size that differs from the declared size, or an archive that does not match the
            // installed package. An empty sha256 skips only the hash comparison.
            if ((!release.sha256.isEmpty()
                    && !release.sha256.equalsIgnoreCase(hex(digest.digest())))
                    || bytes == 0L || release.size > 0L && bytes != release.size
                    || !matchesInstalledApp(file, release.versionCode)) {
                return VERIFICATION_FAILED;
            }
            // Rechecked because the UI thread can set cancellation while verification runs.
            if (!current.cancelled) {
                // Os.rename replaces an existing target in one step and signals failure with
                // ErrnoException.
                Os.rename(file.getAbsolutePath(), target.getAbsolutePath());
            }
            return null;
        } catch (VerificationException ignored) {
            return VERIFICATION_FAILED;
        } catch (IOException | NoSuchAlgorithmException | ErrnoException | RuntimeException error) {
            return "下载更新失败，请检查网络和可用存储空间后重试";
        } finally {
            // The partial file is only left behind when the rename did not happen.
            if (file.exists() && !file.delete()) {
                Log.w("PanelUpdate", "Unable to remove partial APK");
            }
        }
    }

    /**
     * Writes the response to destination while hashing it and returns the byte count. Once
     * cancelled, it stops and returns the count read so far.
     */
    private static long streamApk(String downloadUrl, long expectedSize, File destination,
                                  MessageDigest digest, Download current,
                                  IntConsumer progress) throws IOException {
        if (current.cancelled) {
            return 0L;
        }
        HttpURLConnection connection = ServerConfigStore.connect(downloadUrl);
        try {
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept",
                    "application/vnd.android.package-archive");
            // Identity encoding keeps the received bytes equal to the file bytes, so the count and
            // hash can match the declared size and sha256.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("APK download failed");
            }
            long totalBytes = connection.getContentLengthLong();
            // A size from metadata overrides Content-Length. If both are non-positive, no progress
            // is reported and no length is enforced here.
            if (expectedSize > 0L) {
                totalBytes = expectedSize;
            }
            long received = 0L;
            int lastPercent = -1;
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(destination)) {
                byte[] buffer = new byte[32_768];
                int read;
                while (!current.cancelled && (read = input.read(buffer)) != -1) {
                    received += read;
                    // Checked before writing, so an oversized body fails as soon as it passes the
                    // expected length.
                    if (totalBytes > 0L && received > totalBytes) {
                        throw new VerificationException();
                    }
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    if (totalBytes > 0L) {
                        // 3,500,000 of 7,000,000 bytes gives 50. The callback fires only when the
                        // integer percent changes, at most 101 times.
                        int percent = (int) (received * 100.0 / totalBytes);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            progress.accept(percent);
                        }
                    }
                }
                // A short body counts as a verification failure unless the download was cancelled.
                if (!current.cancelled && totalBytes > 0L && received != totalBytes) {
                    throw new VerificationException();
                }
                return received;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the manifest and signers of the downloaded archive. The package name must match, and
     * the version must equal the advertised one and exceed the installed one.
     */
    private boolean matchesInstalledApp(File archive, long expectedVersion) {
        PackageInfo candidate = activity.getPackageManager().getPackageArchiveInfo(
                archive.getAbsolutePath(), signingFlags());
        if (candidate == null
                || !installed.packageName.equals(candidate.packageName)
                || versionCode(candidate) != expectedVersion
                || expectedVersion <= versionCode()) {
            return false;
        }
        Signature[] current = signers(installed);
        Signature[] incoming = signers(candidate);
        // Comparing lengths as well as sets rejects arrays that share a set only because one
        // repeats an entry.
        return current != null && current.length > 0 && incoming != null
                && current.length == incoming.length
                && new HashSet<>(Arrays.asList(current)).equals(new HashSet<>(Arrays.asList(incoming)));
    }

    private void requestInstallation() {
        // Without the unknown-sources permission, a dialog offers the settings screen, and
        // onInstallPermissionResult continues the install later.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            show(new AlertDialog.Builder(activity)
                    .setTitle("允许安装更新")
                    .setMessage("请在系统设置中为 " + activity.getString(R.string.app_name)
                            + " 开启「允许来自此来源的应用」。授权后返回即可继续安装。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("前往设置", (dialog, button) -> openPermissionSettings()));
            return;
        }
        launchInstaller();
    }

    private void openPermissionSettings() {
        // Set before leaving for settings and saved in the Bundle, so the install can continue
        // even if the activity is recreated meanwhile.
        waitingForPermission = true;
        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(settings, INSTALL_PERMISSION_REQUEST);
        } catch (ActivityNotFoundException | SecurityException error) {
            waitingForPermission = false;
            toast("无法打开系统的安装授权设置");
        }
    }

    void onInstallPermissionResult() {
        // The flag is cleared on the first call, so only one of the possibly repeated calls
        // proceeds.
        if (!waitingForPermission) {
            return;
        }
        waitingForPermission = false;
        // A result delivered before onResume marks the activity resumed is postponed by present
        // and runs on resume.
        present(() -> {
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                launchInstaller();
            } else {
                toast("尚未授权安装应用，请授权后重试");
            }
        });
    }

    private void launchInstaller() {
        File target = ApkFileProvider.apkFile(activity);
        // Checked again because installation can start long after the download, following the
        // permission detour.
        if (!target.isFile()) {
            toast("安装包已清理，请重新下载更新");
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(ApkFileProvider.APK_URI,
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same URI is carried in ClipData as well.
        install.setClipData(ClipData.newRawUri("update.apk", ApkFileProvider.APK_URI));
        try {
            activity.startActivity(install);
        } catch (ActivityNotFoundException | SecurityException error) {
            toast("无法打开系统安装器");
        }
    }

    void onResume() {
        resumed = true;
        // A pending permission wait is handled before any postponed UI step runs.
        if (waitingForPermission) {
            onInstallPermissionResult();
        }
        Runnable postponed = pendingPresentation;
        pendingPresentation = null;
        if (postponed != null) {
            present(postponed);
        }
    }

    void onPause() {
        resumed = false;
    }

    void saveState(Bundle output) {
        output.putBoolean(WAITING_PERMISSION, waitingForPermission);
        output.putLongArray(DEFERRED_VERSIONS, deferredVersions.stream()
                .mapToLong(Long::longValue).toArray());
    }

    void close() {
        // Later callbacks check closed and show nothing. A running download stops at its next
        // chunk, and the visible dialog is dismissed.
        closed = true;
        if (download != null) {
            download.cancelled = true;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private boolean isActive() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void present(Runnable presentation) {
        if (!isActive()) {
            return;
        }
        // Runs the step now when resumed; otherwise it replaces any earlier postponed step.
        if (resumed) {
            presentation.run();
        } else {
            pendingPresentation = presentation;
        }
    }

    private AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog created = builder.create();
        dialog = created;
        // Clears the field only for this dialog, so dismissing an older dialog does not forget a
        // newer one.
        created.setOnDismissListener(ignored -> {
            if (dialog == created) {
                dialog = null;
            }
        });
        created.show();
        return created;
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private static String versionLabel(String versionName) {
        // "1.2" becomes "v1.2"; "v1.2" stays as is.
        return versionName.startsWith("v") ? versionName : "v" + versionName;
    }

    private static String buildTime(String value) {
        if (value.isEmpty()) {
            return "未知";
        }
        try {
            // Accepts only what Instant.parse accepts and shows it in the default locale's date
            // and time format; other text is shown as given.
            return DateFormat.getDateTimeInstance().format(
                    Date.from(Instant.parse(value)));
        } catch (DateTimeParseException | IllegalArgumentException ignored) {
            return value;
        }
    }

    private static long versionCode(PackageInfo packageInfo) {
        // Before API 28, only the int versionCode is available.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    @SuppressWarnings("deprecation")
    private static int signingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signers(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return packageInfo.signatures;
        }
        return packageInfo.signingInfo == null
                ? null : packageInfo.signingInfo.getApkContentsSigners();
    }

    /**
     * Lower-case hex, two digits per byte, so 0x0a gives "0a".
     */
    private static String hex(byte[] bytes) {
        StringBuilder encoded = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            encoded.append(Character.forDigit((value & 0xff) >>> 4, 16));
            encoded.append(Character.forDigit(value & 0x0f, 16));
        }
        return encoded.toString();
    }

    private static final class Check {
        final String serverUrl;
        /**
         * Mutable so a repeat request can upgrade a pending automatic check to manual.
         */
        boolean manual;

        Check(String serverUrl, boolean manual) {
            this.serverUrl = serverUrl;
            this.manual = manual;
        }
    }

    private static final class Release {
        final boolean available;
        final long versionCode;
        final String versionName;
        final String filename;
        final long size;
        final String sha256;
        final String builtAt;
        final String downloadUrl;

        Release(JSONObject metadata) throws JSONException {
            // The boolean available is required, and its absence throws JSONException. The other
            // fields default to 0 or empty.
            available = metadata.getBoolean("available");
            versionCode = metadata.optLong("versionCode", 0L);
            versionName = text(metadata, "versionName");
            filename = text(metadata, "filename");
            size = metadata.optLong("size", 0L);
            sha256 = text(metadata, "sha256");
            builtAt = text(metadata, "builtAt");
            downloadUrl = text(metadata, "downloadUrl");
            // An available release needs a positive version code and a non-empty name.
            if (available && (versionCode <= 0L || versionName.isEmpty())) {
                throw new JSONException("Invalid APK version");
            }
        }

        private static String text(JSONObject metadata, String field) {
            // Null and missing both become empty, and values are trimmed.
            return metadata.isNull(field) ? "" : metadata.optString(field).trim();
        }
    }

    private static final class Download {
        /**
         * Volatile because the UI thread sets it and the IO thread polls it between chunks.
         */
        volatile boolean cancelled;
    }

    /**
     * Extends IOException so streamApk can declare only IOException while downloadApk still tells
     * size mismatches apart.
     */
    private static final class VerificationException extends IOException {
    }
}
