/*
 * Checks a release service for newer full builds of this app, downloads the chosen package,
 * verifies it and hands it to the system installer. check() and downloadAndInstall() queue work on
 * one background thread, and each refuses to start while either of them is running or after
 * close(). The shared field available carries the current release from check to download and
 * listener. A required release is kept in shared preferences so it survives restarts, and it can
 * only be cleared when the server withdraws it. close() stops the worker and drops the open
 * connection.
 */
package com.fendatix.lampshade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdateClient implements AutoCloseable {
  /**
   * Called on the UI thread with the current release, or null if there is none; progress is -1
   * outside downloads and 0 to 100 while one runs.
   */
  interface Listener {
    void changed(String message, JSONObject release, int progress);
  }

  // Version code of this build; only releases above it count as updates.
  private static final int BUILT_IN_VERSION_CODE = BuildConfig.VERSION_CODE;
  final Activity activity;
  final Listener listener;
  /**
   * One thread runs all network and file work, so a check and a download never overlap even if the
   * flags below were raced.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private volatile boolean closed;
  private volatile boolean checking;
  private volatile boolean downloading;
  /**
   * The connection in flight, kept so close() can disconnect it from another thread and end a
   * blocked read.
   */
  private volatile HttpsURLConnection active;
  /**
   * Release offered to the user; written by the constructor and the worker, read by the UI through
   * emit and required().
   */
  volatile JSONObject available;

  /**
   * Restores a required release saved by an earlier check. A bad or mismatched cached value throws
   * inside the try and leaves available null, and a cached release no newer than this build is
   * wiped.
   */
  AppUpdateClient(Activity activity, Listener listener) {
    this.activity = activity;
    this.listener = listener;
    try {
      String cached =
          activity
              .getSharedPreferences("app-update", Context.MODE_PRIVATE)
              .getString("required", "");
      if (!cached.isEmpty()) {
        JSONObject required = new JSONObject(cached);
        validate(required);
        if (required.optInt("versionCode") > BUILT_IN_VERSION_CODE) {
          available = required;
        } else {
          persist(null);
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * True only for a release flagged required whose version code is still above this build, so a
   * required release drops out of force once the app is updated.
   */
  boolean required() {
    return available != null
        && available.optBoolean("required")
        && available.optInt("versionCode") > BUILT_IN_VERSION_CODE;
  }

  void check() {
    if (closed || checking || downloading) {
      return;
    }
    checking = true;
    emit("正在检查新版本…", -1);
    worker.execute(
        () -> {
          try {
            Uri.Builder request =
                Uri.parse("https://api.example/v1/app-updates/check")
                    .buildUpon()
                    .appendQueryParameter("appKey", BuildConfig.UPDATE_APP_KEY)
                    .appendQueryParameter("platform", "android")
                    .appendQueryParameter("channel", BuildConfig.UPDATE_CHANNEL)
                    .appendQueryParameter(
                        "nativeVersionCode", Integer.toString(BUILT_IN_VERSION_CODE))
                    .appendQueryParameter("bundleVersionCode", "0");
            // Tells the server which required release the client already holds, so the server can
            // report whether it was withdrawn.
            if (required()) {
              request.appendQueryParameter("knownRequiredReleaseId", available.optString("id"));
            }
            JSONObject response =
                new JSONObject(
                    new String(
                        get(new URL(request.build().toString())), StandardCharsets.UTF_8));
            JSONObject data = response.optJSONObject("data");
            // The reply must carry code 0 and a data.app object; anything else counts as a failed
            // check and keeps the current state.
            if (response.optInt("code", -1) != 0
                || data == null
                || data.optJSONObject("app") == null) {
              throw new IOException("独立应用的更新服务尚未就绪");
            }
            JSONObject app = data.getJSONObject("app");
            if (!BuildConfig.UPDATE_APP_KEY.equals(app.optString("appKey"))
                || !BuildConfig.APPLICATION_ID.equals(app.optString("packageName"))
                || !"web".equals(app.optString("runtime"))) {
              throw new IOException("更新服务尚未配置本应用的发布记录");
            }
            JSONObject update = data.optJSONObject("update");
            // A disabled app on the server clears even a required release and its cached copy
            // before returning.
            if (!app.optBoolean("enabled", false)) {
              available = null;
              persist(null);
              emit("更新服务尚未启用，基础功能可继续使用", -1);
              return;
            }
            if (update != null) {
              validate(update);
            }
            // A known required release may only be dropped once the server lists it as withdrawn.
            if (required() && (update == null || !update.optBoolean("required") || update.optInt("versionCode") < available.optInt("versionCode"))) {
              boolean withdrawn = false;
              JSONArray withdrawnIds = data.optJSONArray("withdrawnRequiredReleaseIds");
              if (withdrawnIds != null) {
                for (int index = 0; index < withdrawnIds.length(); index++) {
                  withdrawn |= available.optString("id").equals(withdrawnIds.optString(index));
                }
              }
              if (!withdrawn) {
                throw new IOException("必需更新状态尚未解除");
              }
            }
            // A release that is not newer than this build is ignored, so equal or older server
            // versions leave nothing available.
            if (update != null && update.optInt("versionCode") > BUILT_IN_VERSION_CODE) {
              available = update;
            } else {
              available = null;
            }
            // Only required releases are saved; an optional one is forgotten on restart and found
            // again by the next check.
            persist(required() ? available : null);
            emit(
                available == null
                    ? "当前已发布版本没有可用更新"
                    : (required() ? "需要更新到 " : "发现新版本 ") + available.optString("versionName"),
                -1);
          } catch (Exception ignored) {
            // Any failure keeps available unchanged, so a known required release stays in force
            // offline.
            emit(required() ? "必需更新尚未完成，请联网重试" : "更新检查未完成；等待独立应用发布服务就绪", -1);
          } finally {
            // Cleared in finally so a thrown check never blocks later checks or downloads.
            checking = false;
          }
        });
  }

  void downloadAndInstall() {
    if (closed || downloading || checking || available == null) {
      return;
    }
    // Taken before the task is queued, so a later check that replaces available cannot change
    // which release this download uses.
    JSONObject release = available;
    downloading = true;
    worker.execute(
        () -> {
          File temporary = null;
          try {
            validate(release);
            File directory = new File(activity.getCacheDir(), "updates");
            if (!directory.isDirectory() && !directory.mkdirs()) {
              throw new IOException("无法创建更新目录");
            }
            // Named by version code: the partial file becomes the final name only after every
            // check passes.
            File target = new File(directory, release.optString("versionCode") + ".apk");
            temporary = new File(directory, release.optString("versionCode") + ".part.apk");
            HttpsURLConnection connection =
                connection(new URL(release.getString("downloadUrl")));
            active = connection;
            try {
              // Redirects are not followed, so a 3xx reply also fails here.
              if (connection.getResponseCode() != 200) {
                throw new IOException("新版安装包暂时无法下载");
              }
              long total = release.getLong("size");
              MessageDigest digest = MessageDigest.getInstance("SHA-256");
              long copied = 0;
              int lastProgress = -1;
              try (InputStream input = connection.getInputStream();
                  OutputStream output = new BufferedOutputStream(new FileOutputStream(temporary))) {
                byte[] buffer = new byte[65_536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                  // close() sets closed and interrupts the worker; either ends the copy and the
                  // partial file is deleted in finally.
                  if (closed || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                  }
                  copied += count;
                  // Stops as soon as the stream exceeds the declared size, so an oversized body is
                  // never fully written.
                  if (copied > total) {
                    throw new IOException("安装包大小与发布记录不一致");
                  }
                  output.write(buffer, 0, count);
                  digest.update(buffer, 0, count);
                  // The size was checked to be positive in validate, so this never divides by
                  // zero; for a size of 200000 bytes, 100000 copied gives 50.
                  int progress = (int) (copied * 100 / total);
                  if (progress != lastProgress) {
                    lastProgress = progress;
                    emit("正在下载新版本…", progress);
                  }
                }
              }
              // A short stream or a digest that differs from the release record fails the
              // download.
              if (copied != total
                  || !ModelFile.hex(digest.digest()).equalsIgnoreCase(release.getString("sha256"))) {
                throw new IOException("新版安装包校验失败");
              }
            } finally {
              connection.disconnect();
              active = null;
            }
            // Runs on the partial file before the rename, so a package with the wrong identity,
            // version or signer never gets the final name.
            verifyPackage(temporary, release);
            // If an old target exists and cannot be deleted, the step fails; otherwise the rename
            // must succeed.
            if (target.exists() && !target.delete() || !temporary.renameTo(target)) {
              throw new IOException("无法保存更新安装包");
            }
            // Cleared so the finally block does not delete what is now the saved package.
            temporary = null;
            activity.runOnUiThread(
                () -> {
                  // The user may have left the screen while the download ran; then nothing is
                  // shown.
                  if (closed || activity.isDestroyed()) {
                    return;
                  }
                  // Without the install permission the package stays in the cache; the user grants
                  // it and presses download again, which downloads it again.
                  if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    emit("安装包已下载，请先允许本应用安装新版本", 100);
                    new AlertDialog.Builder(activity)
                        .setTitle("允许安装新版")
                        .setMessage("请在系统设置中允许“灯罩设计”安装应用。返回后再次点击下载并安装。")
                        .setPositiveButton(
                            "打开设置",
                            (dialog, ignored) ->
                                activity.startActivity(
                                    new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + BuildConfig.APPLICATION_ID))))
                        .setNegativeButton("稍后", null)
                        .show();
                    return;
                  }
                  // The file is shared through the app's provider with a read grant, so the
                  // installer can open a file in private cache.
                  Intent install =
                      new Intent(Intent.ACTION_VIEW)
                          .setDataAndType(
                              AppFileProvider.uri(activity, target),
                              "application/vnd.android.package-archive")
                          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  try {
                    activity.startActivity(install);
                    emit("请在系统安装器中确认安装，返回后会重新检查版本", 100);
                  } catch (Exception exception) {
                    emit("无法打开系统安装器，请检查设备管理策略", 100);
                  }
                });
          } catch (Exception exception) {
            // Failure messages thrown inside this task are shown as they are; one with no message
            // falls back to a generic one.
            emit(exception.getMessage() == null ? "更新未完成，请重试" : exception.getMessage(), -1);
          } finally {
            if (temporary != null) {
              temporary.delete();
            }
            downloading = false;
          }
        });
  }

  /**
   * Rejects any release record not meant for this app, platform, channel and runtime. The version
   * code must fit in an int above 0, the size must be between 1 byte and 512 MiB, the digest must
   * be 64 hex characters, and required must be a real boolean and not a string.
   */
  private void validate(JSONObject value) throws Exception {
    if (!"full".equals(value.optString("kind"))
        || !BuildConfig.UPDATE_APP_KEY.equals(value.optString("appKey"))
        || !BuildConfig.APPLICATION_ID.equals(value.optString("packageName"))
        || !"android".equals(value.optString("platform"))
        || !BuildConfig.UPDATE_CHANNEL.equals(value.optString("channel"))
        || !"web".equals(value.optString("runtime"))
        || value.optLong("versionCode", -1) < 1
        || value.optLong("versionCode") > Integer.MAX_VALUE
        || value.optString("versionName").isBlank()
        || value.optLong("size", -1) <= 0
        || value.optLong("size") > 512L * 1024 * 1024
        || !value.optString("sha256").matches("(?i)[a-f0-9]{64}")
        || !(value.opt("required") instanceof Boolean)) {
      throw new IOException("更新信息与灯罩应用不匹配");
    }
    // The download address must be plain HTTPS with no user info and no fragment.
    URL url = new URL(value.getString("downloadUrl"));
    if (!url.getProtocol().equals("https")
        || url.getUserInfo() != null
        || url.getRef() != null) {
      throw new IOException("安装包必须来自 HTTPS 下载地址");
    }
  }

  /**
   * Compares the downloaded archive with the installed app: same package name, the exact version
   * code and name from the release, and a version code strictly above the one installed.
   */
  private void verifyPackage(File file, JSONObject release) throws Exception {
    PackageManager packageManager = activity.getPackageManager();
    PackageInfo archive =
        packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
    PackageInfo installed =
        packageManager.getPackageInfo(
            BuildConfig.APPLICATION_ID, PackageManager.GET_SIGNING_CERTIFICATES);
    if (archive == null
        || !BuildConfig.APPLICATION_ID.equals(archive.packageName)
        || archive.getLongVersionCode() != release.getLong("versionCode")
        || archive.getLongVersionCode() <= installed.getLongVersionCode()
        || !release.getString("versionName").equals(archive.versionName)) {
      throw new IOException("安装包的应用身份或版本不匹配");
    }
    // The set of signer digests must match exactly and must not be empty, so an archive with no
    // readable signer is rejected even if the installed app reports none too.
    if (!signatures(archive).equals(signatures(installed)) || signatures(archive).isEmpty()) {
      throw new IOException("新版签名与已安装应用不一致");
    }
  }

  /**
   * Returns SHA-256 digests of the current signers as hex strings; a package with no signing info
   * yields an empty set.
   */
  private static Set<String> signatures(PackageInfo packageInfo) throws Exception {
    Set<String> values = new HashSet<>();
    if (packageInfo.signingInfo == null) {
      return values;
    }
    for (Signature signature :
        packageInfo.signingInfo.getApkContentsSigners()) {
      values.add(
          ModelFile.hex(
              MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
    }
    return values;
  }

  /**
   * Fetches a small response body for check(); a non-200 status fails, and the connection is
   * always closed and unregistered.
   */
  private byte[] get(URL url) throws Exception {
    HttpsURLConnection connection = connection(url);
    active = connection;
    try {
      if (connection.getResponseCode() != 200) {
        throw new IOException("更新服务暂时不可用");
      }
      try (InputStream input = connection.getInputStream()) {
        return ModelFile.read(input, 1_048_576);
      }
    } finally {
      connection.disconnect();
      active = null;
    }
  }

  /**
   * Timeouts bound a stalled server to about 15 seconds to connect and 20 seconds between reads;
   * caches and redirects are off so each reply comes straight from the requested URL.
   */
  private static HttpsURLConnection connection(URL url) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(20_000);
    connection.setUseCaches(false);
    connection.setInstanceFollowRedirects(false);
    return connection;
  }

  /**
   * An empty string stands for "no required release", which the constructor treats as nothing
   * cached; apply writes in the background.
   */
  private void persist(JSONObject required) {
    activity
        .getSharedPreferences("app-update", Context.MODE_PRIVATE)
        .edit()
        .putString("required", required == null ? "" : required.toString())
        .apply();
  }

  /**
   * available is read when the posted task runs, not when emit is called, so the listener sees the
   * latest release.
   */
  private void emit(String message, int progress) {
    if (closed) {
      return;
    }
    // Checked again on the UI thread because close() or activity teardown can happen after
    // posting.
    activity.runOnUiThread(() -> {
      if (!closed && !activity.isDestroyed()) {
        listener.changed(message, available, progress);
      }
    });
  }

  @Override
  public void close() {
    // Set first so running loops and queued emits stop before the connection is cut.
    closed = true;
    // Read once: the worker may clear the field between the check and the call.
    HttpsURLConnection connection = active;
    if (connection != null) {
      connection.disconnect();
    }
    // Interrupts the running task and drops queued ones; later check or download calls return
    // early because closed is set.
    worker.shutdownNow();
  }
}
