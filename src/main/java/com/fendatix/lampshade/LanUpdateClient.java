/*
 * Checks a public HTTPS update endpoint for a newer release of this app, downloads and verifies
 * its APK in the cache directory, and installs it once the user is idle. check() fetches and
 * validates release metadata on the single worker thread and persists it in shared preferences.
 * download() resumes a partial file with Range requests, then verifies size, SHA-256, package
 * identity and signing certificates before renaming it into place. Volatile flags shared by the
 * worker and main threads decide which operation may start. A main-looper handler runs
 * showReminderIfReady, which polls a managed install, opens a system confirmation, starts an
 * automatic install or shows a dialog.
 */
package com.fendatix.lampshade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class LanUpdateClient implements AutoCloseable {
    /**
     * Receives a fresh snapshot() on the UI thread after each emit().
     */
    interface Listener { void changed(JSONObject state); }
    private final Activity activity;
    private final Listener listener;
    /**
     * Consulted before any dialog or install starts; while it reports false, showReminderIfReady
     * retries every second and requestInstallation defers to the reminder path.
     */
    private final BooleanSupplier idle;
    /**
     * Bound to the main looper, so reminderTask and every delayed reminder run on the UI thread.
     */
    private final Handler reminderTimer = new Handler(Looper.getMainLooper());
    private final Runnable reminderTask = this::showReminderIfReady;
    /**
     * One thread runs checks, downloads, cache restores, status polls and install validation in
     * submission order, so a download queued from inside check() starts only after that check task
     * returns.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Static so installationResultChanged can reach the most recently constructed client; the weak
     * reference does not keep that client or its activity reachable.
     */
    private static WeakReference<LanUpdateClient> current = new WeakReference<>(null);
    private volatile long checkedAt;
    /**
     * message and progress hold the last emitted state; progress -1 means no progress bar, 100
     * means the package is complete.
     */
    private volatile String message = "联网后自动检查公网更新";
    /**
     * The newest validated release with a versionCode above this build, or null; mirrored into
     * preferences by persist().
     */
    private volatile JSONObject available;
    /**
     * The connection currently being read, so close() can disconnect it from another thread and
     * unblock a pending read.
     */
    private volatile HttpsURLConnection active;
    private volatile int progress = -1;
    private volatile boolean checking;
    private volatile boolean downloading;
    private volatile boolean ready;
    private volatile boolean restoring;
    private volatile boolean installing;
    private volatile boolean monitoring;
    /**
     * Set while the user is sent to grant the unknown-sources permission; resumeInstallation
     * consumes it on return.
     */
    private volatile boolean pendingInstall;
    /**
     * Set by download(true) even when a download is already running, so that running download
     * installs when it completes.
     */
    private volatile boolean installRequested;
    private volatile boolean foreground;
    private volatile boolean closed;
    /**
     * Session id whose system confirmation was last opened, or -1, so the same session is not
     * opened twice.
     */
    private int confirmationShown = -1;
    /**
     * Set just before launching a system screen, so the next enteredForeground keeps
     * remindedRelease and confirmationShown instead of resetting them.
     */
    private boolean skipNextReminder;
    /**
     * releaseKey of the release whose dialog was already shown; a matching key suppresses another
     * dialog until it is cleared.
     */
    private String remindedRelease = "";
    private AlertDialog reminder;

    LanUpdateClient(Activity activity, Listener listener, BooleanSupplier idle) {
        this.activity = activity;
        this.listener = listener;
        this.idle = idle;
        // Installer state is reconciled first; its active flag then seeds installing, which makes
        // check() and download() return without starting work.
        SelfUpdateInstaller.reconcile(activity);
        installing = SelfUpdateInstaller.active(activity);
        // Replaces any earlier client as the target of installationResultChanged.
        current = new WeakReference<>(this);
        try {
            String value = prefs().getString("public-release", "");
            if (!value.isEmpty()) {
                JSONObject candidate = new JSONObject(value);
                validate(candidate);
                // A stored release is kept only if it still passes validate() and is newer than
                // this build. Any other value, or any parse failure, clears the stored entry.
                if (candidate.getInt("versionCode") > BuildConfig.VERSION_CODE) available = candidate;
                else persist(null);
            }
        } catch (Exception ignored) { persist(null); }
    }

    /**
     * Holds the persisted release under "public-release" and the automatic-download switch under
     * "lan-automatic", which defaults to true wherever it is read.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("app-update", Context.MODE_PRIVATE);
    }

    /**
     * Requires both the release's required flag and a versionCode still above this build.
     */
    boolean required() {
        return available != null && available.optBoolean("required")
                && available.optInt("versionCode") > BuildConfig.VERSION_CODE;
    }

    /**
     * Builds the state object handed to the listener; of the release only versionName, versionCode
     * and required are copied.
     */
    JSONObject snapshot() {
        JSONObject value = new JSONObject();
        try {
            value.put("text", message)
                    .put("progress", progress)
                    .put("ready", ready)
                    .put("automatic", prefs().getBoolean("lan-automatic", true))
                    .put("source", "public")
                    .put("origin", "https://updates.example")
                    .put("checkedAt", checkedAt)
                    .put("installing", installing)
                    .put("installPhase", SelfUpdateInstaller.phase(activity));
            // The volatile field is read once so a check clearing it between the null test and the
            // copies cannot cause a NullPointerException.
            JSONObject local = available;
            value.put("available", local == null ? JSONObject.NULL
                    : new JSONObject()
                    .put("versionName", local.optString("versionName"))
                    .put("versionCode", local.optInt("versionCode"))
                    .put("required", local.optBoolean("required")));
        } catch (Exception ignored) {}
        // If a put fails, the partly filled object is returned as it is.
        return value;
    }

    /**
     * Re-emits the current message so the listener sees the new "automatic" value; enabling also
     * starts a check, which may begin a download.
     */
    void setAutomatic(boolean enabled) {
        prefs().edit().putBoolean("lan-automatic", enabled).apply();
        emit(message, progress);
        if (enabled) check();
    }

    boolean installing() { return installing; }

    void activityChanged() { scheduleReminder(); }

    /**
     * Synchronized with download() and restoreDownloaded() so each flag test and set is atomic; a
     * busy or closed client returns without feedback.
     */
    synchronized void check() {
        if (closed || checking || downloading || installing) return;
        checking = true;
        emit("正在检查公网新版本…", -1);
        worker.execute(() -> {
            JSONObject response;
            boolean automatic = false;
            try {
                // The running version code goes in the query so the server can answer relative to
                // this build.
                HttpsURLConnection connection = publicConnection(
                        "/v1/app-updates/check?nativeVersionCode=" + BuildConfig.VERSION_CODE);
                active = connection;
                try {
                    if (connection.getResponseCode() != 200) {
                        throw new IOException("公网更新站暂不可用，请稍后重试");
                    }
                    try (InputStream input = connection.getInputStream()) {
                        response = new JSONObject(new String(ModelFile.read(input, 1024 * 1024),
                                StandardCharsets.UTF_8));
                    }
                } finally {
                    // Disconnecting in finally releases the connection on non-200 or parse
                    // failure, and clearing active keeps close() from touching a finished
                    // connection.
                    connection.disconnect();
                    active = null;
                }
                JSONObject data = response.optJSONObject("data");
                JSONObject app = data == null ? null : data.optJSONObject("app");
                // Any other code, a missing or disabled app block, or an appKey or packageName
                // differing from the build constants is turned into an exception and reported
                // through the catch block.
                if (response.optInt("code", -1) != 0 || app == null
                        || !app.optBoolean("enabled")
                        || !BuildConfig.UPDATE_APP_KEY.equals(app.optString("appKey"))
                        || !BuildConfig.APPLICATION_ID.equals(app.optString("packageName"))) {
                    throw new IOException("公网更新站尚未启用灯罩工坊发布");
                }
                JSONObject candidate = data.optJSONObject("update");
                // A malformed update makes validate() throw into the catch; a valid one not above
                // this build clears available, e.g. build 12 with update 12 reports the
                // latest-version message and persists nothing.
                if (candidate != null) validate(candidate);
                available = candidate != null
                        && candidate.getInt("versionCode") > BuildConfig.VERSION_CODE
                        ? candidate : null;
                // ready is cleared before the cache is re-verified, and the result is persisted so
                // the next construction can restore it.
                ready = false; checkedAt = System.currentTimeMillis(); persist(available);
                if (available == null) {
                    emit(data.isNull("latestVersionCode")
                            ? "已连接公网更新站，暂未发布安装包"
                            : "已是公网最新版本 " + BuildConfig.VERSION_NAME, -1);
                } else if (validApk(apkFor(available), available)) {
                    ready = true;
                    emit("新版本 " + available.optString("versionName") + " 已下载，空闲时安装", 100);
                } else {
                    emit("发现公网新版本 " + available.optString("versionName"), -1);
                    automatic = prefs().getBoolean("lan-automatic", true);
                }
            } catch (Exception e) {
                // Keep an already verified package installable while the public host is unavailable.
                if (ready && available != null) {
                    emit("新版本 " + available.optString("versionName") + " 已下载，可确认安装", 100);
                } else {
                    emit(required() ? "必需更新尚未完成，请联网后重试" : safe(e, false,
                            "公网更新检查未完成，稍后自动重试"), -1);
                }
            } finally { checking = false; }
            // Runs after finally has cleared checking; download() only queues another task, which
            // the single worker starts after this one ends.
            if (automatic && !closed) download(false);
        });
    }

    void downloadAndInstall() { download(true); }

    /**
     * The release is captured once so sameRelease can later detect a check that replaced available
     * mid-download.
     */
    synchronized void download(boolean install) {
        if (closed || available == null || installing) return;
        if (install) installRequested = true;
        if (downloading) return;
        downloading = true; JSONObject release = available;
        worker.execute(() -> {
            try {
                validate(release); File output = apkFor(release);
                // The final name embeds versionCode and sha256, so different releases never share
                // a cache or partial file.
                File temp = new File(output.getParentFile(), output.getName() + ".part");
                if (!validApk(output, release)) {
                    if (output.exists() && !output.delete()) throw new IOException("无法替换旧的更新缓存");
                    long expected = release.getLong("size");
                    // Resume point: with size 1000, a 400-byte part requests bytes 400 onward,
                    // while a 1200-byte part is deleted and the download restarts at 0.
                    long position = temp.isFile() ? temp.length() : 0;
                    if (position > expected) {
                        if (!temp.delete()) throw new IOException("无法清除损坏的下载缓存");
                        position = 0;
                    }
                    // A part file already at full size skips the network and goes straight to
                    // verification.
                    if (position < expected) {
                    HttpsURLConnection connection = publicConnection(release.getString("filePath"));
                    active = connection;
                    try {
                        if (position > 0) {
                            connection.setRequestProperty("Range", "bytes=" + position + "-");
                            // The quoted sha256 acts as the entity tag: the server should send 206
                            // only when its tag matches, otherwise a full 200 reply.
                            connection.setRequestProperty("If-Range",
                                    "\"" + release.getString("sha256") + "\"");
                        }
                        int response = connection.getResponseCode();
                        // A full 200 reply restarts at 0, and the stream below then opens without
                        // append, overwriting the stale part.
                        if (response == 200) position = 0;
                        else if (response != 206) throw new IOException("公网新版暂时无法下载，请稍后重试");
                        else if (!("bytes " + position + "-" + (expected - 1)
                                + "/" + expected).equals(connection.getHeaderField("Content-Range"))) {
                            throw new IOException("续传响应与安装包不一致");
                        }
                        // The body must carry exactly the remaining bytes: 600 when resuming that
                        // example, 1000 after a 200.
                        if (connection.getContentLengthLong() != expected - position) {
                            throw new IOException("新版安装包大小不匹配");
                        }
                        emit("正在从公网自动下载 " + release.optString("versionName") + "…",
                                (int) (position * 100 / expected));
                        try (InputStream input = connection.getInputStream();
                             OutputStream out = new BufferedOutputStream(new FileOutputStream(temp, position > 0))) {
                            byte[] buffer = new byte[65536]; int count;
                            int lastPresented = -1;
                            while ((count = input.read(buffer)) != -1) {
                                // close() sets closed and shutdownNow interrupts the worker;
                                // either stops the copy, and safe() reports the pause while the
                                // part file keeps its bytes.
                                if (closed || Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedIOException();
                                }
                                position += count;
                                if (position > expected) throw new IOException("安装包超过发布大小");
                                out.write(buffer, 0, count);
                                // Whole percent of the final size; emitting only on change keeps
                                // it to about one update per percent, e.g. 650 of 1000 bytes gives
                                // 65.
                                int progress = (int) (position * 100 / expected);
                                if (progress != lastPresented) {
                                    lastPresented = progress;
                                    emit("正在从公网自动下载 "
                                            + release.optString("versionName") + "…", progress);
                                }
                            }
                        }
                        // A short stream leaves the part file in place, so the next download
                        // resumes from its length.
                        if (position != expected) throw new IOException("下载已中断，下次会继续下载");
                    } finally { connection.disconnect(); active = null; }
                    }
                    emit("正在核对新版安装包和签名…", 100);
                    // The whole part file is checked against size, hash and signatures; a failure
                    // deletes it so the next attempt starts from zero.
                    if (!validApk(temp, release)) {
                        temp.delete();
                        throw new IOException("新版校验失败，稍后会重新下载");
                    }
                    // The final name is used only after verification succeeds.
                    if (!temp.renameTo(output)) throw new IOException("无法保存新版安装包");
                }
                // If a newer check replaced available, the verified file stays cached but is
                // neither marked ready nor installed.
                if (!sameRelease(release, available)) {
                    ready = false; installRequested = false;
                    emit("发布版本已变更，请重新检查更新", -1); return;
                }
                ready = true;
                emit("新版本 " + release.optString("versionName") + " 已下载，空闲时安装", 100);
                if (installRequested) {
                    requestInstallation(output, release, true);
                }
            } catch (Exception e) {
                // Any failure clears both flags; finally reschedules the reminder so a still-valid
                // package can be offered again.
                ready = false; installRequested = false;
                emit(safe(e, true, "下载暂停，联网后会继续"), -1);
            } finally { downloading = false; scheduleReminder(); }
        });
    }

    void enteredForeground() {
        foreground = true;
        // Outside a return from a screen this class launched, the reminder and confirmation memory
        // is reset so they may appear again.
        if (!skipNextReminder) { remindedRelease = ""; confirmationShown = -1; }
        skipNextReminder = false;
        // Order matters: a granted permission resumes its install before the cached package is
        // re-verified and a reminder is scheduled.
        resumeInstallation();
        restoreDownloaded();
        scheduleReminder();
    }

    void leftForeground() {
        foreground = false;
        // With foreground false, later scheduleReminder calls do nothing until enteredForeground.
        reminderTimer.removeCallbacks(reminderTask);
        dismissReminder();
    }

    private synchronized void restoreDownloaded() {
        if (closed || restoring || downloading || available == null) return;
        // ready is cleared at once and set back on the worker only if the cached file still
        // verifies for the same release.
        JSONObject release = available; restoring = true; ready = false;
        worker.execute(() -> {
            try {
                if (!closed && sameRelease(release, available) && validApk(apkFor(release), release)) {
                    ready = true;
                    emit("新版本 " + release.optString("versionName")
                            + " 已下载，可确认安装", 100);
                }
            } catch (Exception ignored) {
                // A broken or removed cache should not disturb the main UI.
            } finally { restoring = false; scheduleReminder(); }
        });
    }

    /**
     * Two releases match only when both are non-null and share versionCode and sha256.
     */
    private static boolean sameRelease(JSONObject left, JSONObject right) {
        return left != null && right != null && releaseKey(left).equals(releaseKey(right));
    }

    private static String releaseKey(JSONObject release) {
        if (release == null) return "";
        return release.optInt("versionCode") + ":" + release.optString("sha256");
    }

    private void scheduleReminder() {
        if (closed || !foreground) return;
        // Each call cancels the pending run and posts a new one 600 ms later, so a burst of emits
        // yields a single reminder pass.
        reminderTimer.removeCallbacks(reminderTask);
        reminderTimer.postDelayed(reminderTask, 600L);
    }

    private void dismissReminder() {
        AlertDialog current = reminder;
        // The field is cleared before dismissing so the dismiss listener finds it already empty.
        if (current != null) { reminder = null; current.dismiss(); }
    }

    private void showReminderIfReady() {
        // While a managed install is in progress, its status is polled on the worker; monitoring
        // keeps polls from overlapping.
        if (!closed && foreground && installing && SelfUpdateInstaller.managed(activity) && !monitoring) {
            monitoring = true;
            worker.execute(() -> {
                try {
                    SelfUpdateInstaller.managedResult(activity,
                            ManagedUpdateInstaller.status(activity));
                    installationResultChanged();
                } catch (Exception ignored) {
                    // Status failures are retried on the next poll.
                } finally {
                    monitoring = false;
                    if (!closed && foreground && installing) {
                        // Polling continues every 3 seconds while the client stays foreground and
                        // installing.
                        reminderTimer.postDelayed(reminderTask, 3_000L);
                    }
                }
            });
            return;
        }
        JSONObject release = available;
        // Each of these conditions ends the pass without rescheduling; a later emit or foreground
        // change schedules the next pass.
        if (closed || !foreground || activity.isDestroyed() || activity.isFinishing()
                || !ready || restoring || downloading || installing || installRequested
                || pendingInstall || release == null
                || release.optInt("versionCode") <= BuildConfig.VERSION_CODE
                || reminder != null || remindedRelease.equals(releaseKey(release))) return;
        if (!idle.getAsBoolean()) {
            reminderTimer.postDelayed(reminderTask, 1_000L);
            return;
        }
        // A pending system confirmation for this release is opened once per session id; once
        // shown, the pass falls through to the dialog.
        if (SelfUpdateInstaller.attempted(activity, release)
                && SelfUpdateInstaller.phase(activity).equals("confirmation")) {
            if (confirmationShown != SelfUpdateInstaller.sessionId(activity)) {
                openSessionConfirmation();
                return;
            }
        } else if (prefs().getBoolean("lan-automatic", true)
                && !SelfUpdateInstaller.attempted(activity, release)) {
            try {
                requestInstallation(apkFor(release), release, false);
            } catch (Exception e) {
                emit("自动安装尚未完成，请在设置中重试", 100);
            }
            return;
        }
        // Recorded before showing, so later passes skip this release until the key is cleared.
        remindedRelease = releaseKey(release);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("新版已准备好")
                .setMessage("DadaKido灯罩工坊 " + release.optString("versionName")
                        + " 已下载并校验完成。\n\n安装会保留已有作品、打印机和电脑配对。"
                        + "应用会暂时关闭，完成后重新打开即可。")
                .setPositiveButton("安装更新", (ignored, which) -> {
                    // The dialog's release is installed only if it is still current; otherwise a
                    // new check is started.
                    if (sameRelease(release, available)) {
                        downloadAndInstall();
                    } else {
                        check();
                    }
                })
                .setNegativeButton("稍后", null)
                .create();
        reminder = dialog;
        // Clears the field only if it still holds this dialog, so a newer dialog is not forgotten.
        dialog.setOnDismissListener(ignored -> { if (reminder == dialog) reminder = null; });
        dialog.show();
    }

    void resumeInstallation() {
        if (!pendingInstall) return;
        pendingInstall = false;
        // Without the permission the flag is simply dropped; with it, download(true) re-verifies
        // the cache and installs.
        if (activity.getPackageManager().canRequestPackageInstalls()) download(true);
    }

    private File apkFor(JSONObject release) throws Exception {
        File directory = new File(activity.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建更新缓存");
        }
        // For example versionCode 12 maps to updates/12-<sha256>.apk under the cache directory.
        return new File(directory, release.getInt("versionCode") + "-"
                + release.getString("sha256") + ".apk");
    }

    private boolean validApk(File file, JSONObject release) throws Exception {
        // Size is compared before hashing, so a wrong-size file costs no digest; signature
        // problems throw from verifyPackage instead of returning false.
        if (!file.isFile() || file.length() != release.getLong("size")
                || !ModelFile.digest(file, "SHA-256").equals(release.getString("sha256"))) {
            return false;
        }
        verifyPackage(file, release);
        return true;
    }

    private void requestInstallation(File output, JSONObject release, boolean allowAutomatic) {
        activity.runOnUiThread(() -> {
            // Cleared first so each request is consumed even when the checks below end it.
            installRequested = false;
            if (closed || installing || activity.isDestroyed() || activity.isFinishing()
                    || !sameRelease(release, available)) return;
            if (!foreground || !idle.getAsBoolean()) {
                // Deferred requests clear remindedRelease so a later reminder pass can retry the
                // install.
                remindedRelease = "";
                emit("新版已准备好，当前操作结束后自动安装", 100);
                scheduleReminder();
                return;
            }
            if (SelfUpdateInstaller.attempted(activity, release)
                    && SelfUpdateInstaller.phase(activity).equals("confirmation")) {
                openSessionConfirmation();
                return;
            }
            // The session path needs Android 12 (API 31) or later and the install permission; when
            // allowAutomatic is true it also requires no earlier attempt, otherwise the legacy
            // installer runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && activity.getPackageManager().canRequestPackageInstalls()
                    && (!allowAutomatic || !SelfUpdateInstaller.attempted(activity, release))) {
                dismissReminder();
                // Set on the UI thread before the worker runs, so check() and download() refuse to
                // start meanwhile.
                installing = true;
                emit("正在自动安装 " + release.optString("versionName") + "，请稍候…", 100);
                worker.execute(() -> {
                    try {
                        if (!validApk(output, release)) {
                            throw new IOException("安装包校验失败，请重新下载");
                        }
                        // The supplier re-checks foreground, idle and release state; a false
                        // return means no submission, so installing is reverted and the reminder
                        // path retries.
                        if (!SelfUpdateInstaller.submit(activity, output, release,
                                () -> !closed && foreground && idle.getAsBoolean()
                                        && sameRelease(release, available))) {
                            installing = false;
                            emit("新版已准备好，当前操作结束后自动安装", 100);
                            scheduleReminder();
                        }
                    } catch (Exception e) {
                        installing = false;
                        // Recording the failure makes later passes fall through to the manual
                        // dialog instead of another automatic attempt.
                        SelfUpdateInstaller.failed(activity, release);
                        emit("自动安装未完成，可在设置中确认安装", 100);
                        scheduleReminder();
                    }
                });
            } else {
                showLegacyInstaller(output, release);
            }
        });
    }

    private void openSessionConfirmation() {
        // An unsuitable moment defers to a later reminder pass instead of opening the system
        // window.
        if (closed || !foreground || !idle.getAsBoolean()) {
            scheduleReminder();
            return;
        }
        Intent confirmation = SelfUpdateInstaller.confirmation(activity);
        if (confirmation == null) return;
        try {
            // Recorded before starting the activity so the next reminder pass does not reopen this
            // session.
            confirmationShown = SelfUpdateInstaller.sessionId(activity);
            skipNextReminder = true;
            dismissReminder();
            activity.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            emit("系统要求确认此更新，请完成安装窗口中的确认", 100);
        } catch (Exception e) {
            emit("系统确认窗口暂未打开，请在设置中重试", 100);
        }
    }

    // Applies the installer's reported phase to the most recently created client.
    static void installationResultChanged() {
        // The weak reference is read once; a collected or closed client ignores the change.
        LanUpdateClient client = current.get();
        if (client == null || client.closed) return;
        client.activity.runOnUiThread(() -> {
            if (client.closed) return;
            String phase = SelfUpdateInstaller.phase(client.activity);
            // installing stays true only for the "installing" phase, letting check() and
            // download() run again afterwards.
            client.installing = phase.equals("installing");
            if (phase.equals("confirmation")) {
                client.emit("系统要求确认此更新，空闲时打开安装窗口", 100);
                client.scheduleReminder();
            } else if (phase.equals("failed")) {
                client.emit("自动安装未完成，可在设置中确认安装", 100);
                client.scheduleReminder();
            } else if (phase.equals("success")) {
                client.emit("更新已安装完成", -1);
            }
        });
    }

    private void showLegacyInstaller(File output, JSONObject release) {
        activity.runOnUiThread(() -> {
            installRequested = false;
            // The sameRelease check is not repeated here, since requestInstallation already
            // applied it.
            if (closed || activity.isDestroyed() || activity.isFinishing()) return;
            if (!foreground || !idle.getAsBoolean()) {
                remindedRelease = "";
                emit("新版已准备好，当前操作结束后提醒安装", 100);
                scheduleReminder();
                return;
            }
            dismissReminder();
            remindedRelease = releaseKey(release);
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // pendingInstall stays set while the user is in settings; declining or cancelling
                // the dialog clears it, so resumeInstallation does nothing.
                pendingInstall = true;
                new AlertDialog.Builder(activity)
                        .setTitle("允许安装灯罩工坊更新")
                        .setMessage("安装包已下载并核对。请在下一页允许“DadaKido灯罩工坊”安装应用；返回后会打开系统安装确认。")
                        .setPositiveButton("打开设置", (dialog, which) -> {
                            skipNextReminder = true;
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + BuildConfig.APPLICATION_ID)));
                        })
                        .setNegativeButton("稍后", (dialog, which) -> pendingInstall = false)
                        .setOnCancelListener(dialog -> pendingInstall = false)
                        .show();
                return;
            }
            try {
                // The system installer reads the APK through a content URI with a temporary read
                // grant.
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(AppFileProvider.uri(activity, output),
                                "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                skipNextReminder = true;
                activity.startActivity(install);
                emit("请在 Android 系统窗口确认更新到 " + release.optString("versionName"), 100);
            } catch (Exception e) {
                // No screen was launched, so the next foreground return must not keep the reminder
                // memory.
                skipNextReminder = false;
                emit("系统安装器未能打开，请在设置中再次安装更新", 100);
            }
        });
    }

    private void validate(JSONObject release) throws Exception {
        // Every field must match the build constants and stated ranges: versionCode 1 to
        // Integer.MAX_VALUE so getInt cannot overflow, size 1 byte to 512 MiB, lowercase 64-hex
        // hashes, a real Boolean required, and a filePath derived from sha256, e.g.
        // /v1/app-updates/releases/<sha256>.apk.
        if (!"full".equals(release.optString("kind"))
                || !BuildConfig.UPDATE_APP_KEY.equals(release.optString("appKey"))
                || !BuildConfig.APPLICATION_ID.equals(release.optString("packageName"))
                || !"android".equals(release.optString("platform"))
                || !BuildConfig.UPDATE_CHANNEL.equals(release.optString("channel"))
                || !"web".equals(release.optString("runtime"))
                || release.optLong("versionCode", -1) < 1
                || release.optLong("versionCode") > Integer.MAX_VALUE
                || release.optString("versionName").isBlank()
                || release.optLong("size", -1) < 1
                || release.optLong("size") > 512L * 1024 * 1024
                || !release.optString("sha256").matches("[a-f0-9]{64}")
                || !release.optString("certificateSha256").matches("[a-f0-9]{64}")
                || !(release.opt("required") instanceof Boolean)
                || !release.optString("filePath").equals("/v1/app-updates/releases/"
                        + release.optString("sha256") + ".apk")) {
            throw new IOException("公网更新信息与灯罩工坊不匹配");
        }
    }

    private void verifyPackage(File output, JSONObject release) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo pending = packageManager.getPackageArchiveInfo(output.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = packageManager.getPackageInfo(BuildConfig.APPLICATION_ID,
                PackageManager.GET_SIGNING_CERTIFICATES);
        // The archive must carry this package name, exactly the release's version code and name,
        // and a version code above the installed one.
        if (pending == null || !BuildConfig.APPLICATION_ID.equals(pending.packageName)
                || pending.getLongVersionCode() != release.getLong("versionCode")
                || pending.getLongVersionCode() <= installed.getLongVersionCode()
                || !release.getString("versionName").equals(pending.versionName)) {
            throw new IOException("安装包应用身份或版本不匹配");
        }
        Set<String> pendingCertificates = signatures(pending);
        Set<String> installedCertificates = signatures(installed);
        // The signer sets must be non-empty and identical, and must contain the certificate hash
        // stated in the release.
        if (pendingCertificates.isEmpty() || !pendingCertificates.equals(installedCertificates)
                || !pendingCertificates.contains(release.getString("certificateSha256"))) {
            throw new IOException("新版签名与当前灯罩工坊不一致");
        }
    }

    private static Set<String> signatures(PackageInfo info) throws Exception {
        Set<String> result = new HashSet<>();
        if (info.signingInfo != null) {
            // Each current signer certificate becomes a SHA-256 hex string; missing signing info
            // yields an empty set, which verifyPackage rejects.
            for (Signature signature : info.signingInfo.getApkContentsSigners()) {
                result.add(ModelFile.hex(MessageDigest.getInstance("SHA-256")
                        .digest(signature.toByteArray())));
            }
        }
        return result;
    }

    private void persist(JSONObject release) {
        // null is stored as an empty value, which the constructor treats as nothing stored.
        prefs().edit().putString("public-release", release == null ? "" : release.toString()).apply();
    }

    private static HttpsURLConnection publicConnection(String path) throws Exception {
        URL base = new URL(BuildConfig.UPDATE_ENDPOINT);
        // Only the host of the configured endpoint is used, so its path and query are discarded;
        // the path must stay under /v1/app-updates/ without traversal, fragments or embedded
        // schemes.
        if (!"https".equals(base.getProtocol()) || base.getUserInfo() != null
                || base.getRef() != null || base.getPort() != -1 && base.getPort() != 443
                || !path.startsWith("/v1/app-updates/") || path.contains("..")
                || path.contains("#") || path.contains("://")) {
            throw new IOException("公网更新地址无效");
        }
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL("https://" + base.getHost() + path).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        // With redirects off, any redirect arrives as a non-200 code and is rejected by the
        // callers.
        connection.setInstanceFollowRedirects(false);
        // Identity encoding keeps the transferred size and SHA-256 exact.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "Fendatix-Lampshade/" + BuildConfig.VERSION_NAME);
        return connection;
    }

    private static String safe(Exception e, boolean resumable, String fallback) {
        // The cause chain is searched first because SocketTimeoutException is itself an
        // InterruptedIOException and needs its own wording; resumable selects download rather than
        // check phrasing.
        for (Throwable error = e; error != null; error = error.getCause()) {
            if (error instanceof SocketTimeoutException) {
                return resumable ? "公网下载超时，已保留进度；联网后可继续"
                        : "公网更新检查超时，请检查网络后重试";
            }
            if (error instanceof ConnectException || error instanceof NoRouteToHostException
                    || error instanceof UnknownHostException) {
                return resumable ? "暂时无法连接公网更新站，已保留下载进度"
                        : "暂时无法连接公网更新站，请检查网络后重试";
            }
        }
        if (e instanceof InterruptedIOException) return resumable ? "下载已暂停，稍后继续" : "更新检查已暂停，请稍后重试";
        return e.getMessage() == null ? fallback : e.getMessage();
    }

    private void emit(String text, int value) {
        // State is stored before posting, and snapshot() runs later on the UI thread, so it shows
        // the latest message at that moment rather than necessarily this one.
        message = text; progress = value;
        if (!closed) activity.runOnUiThread(() -> {
            if (!closed && !activity.isDestroyed()) {
                listener.changed(snapshot());
                scheduleReminder();
            }
        });
    }

    @Override
    public void close() {
        // closed is set first so queued and running tasks stop emitting; the connection is then
        // disconnected to unblock a read, and shutdownNow interrupts the worker.
        closed = true; foreground = false;
        if (current.get() == this) current.clear();
        reminderTimer.removeCallbacksAndMessages(null); dismissReminder();
        HttpsURLConnection connection = active; if (connection != null) connection.disconnect();
        worker.shutdownNow();
    }
}
