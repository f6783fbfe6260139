/*
 * Runs a signed-update install through a separate owner app's bound install service, talking to it
 * with Messenger messages. available checks the owner package's signer, version and exported
 * service before use. submit grants the owner read access to the update file, binds, sends a code
 * 1 request, waits for a code 2 prepared reply, asks the caller's prompt, then sends code 2 to
 * commit or code 3 to cancel, and waits for a code 4 terminal result. status binds separately for
 * a single code 5 query. Replies are handled on the main looper and accepted only from the owner's
 * uid.
 */
package com.fendatix.lampshade;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Client for the owner app's managed lamp install service. */
final class ManagedUpdateInstaller {
    static final String OWNER = "com.fendatix.t07kiosk";
    /**
     * Hex SHA-256 digest that the owner's single signing certificate must match in available.
     */
    private static final String SIGNER = "5eade276d29c466b0c58f142a97b2f81f22ab814c09429885aeb2a32d6ccbbd5";
    static final ComponentName SERVICE = new ComponentName(OWNER,
            OWNER + ".ManagedLampInstallService");

    /**
     * Returns true only if the owner package is found, has version code at least 31, has signing
     * info with exactly one signer whose digest equals SIGNER, and exports SERVICE; any exception,
     * such as the package not being installed, yields false.
     */
    static boolean available(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(OWNER,
                    PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.getLongVersionCode() < 31 || info.signingInfo == null) return false;
            Signature[] signatures = info.signingInfo.getApkContentsSigners();
            // Packages with several signers are rejected rather than matched on any one of them.
            if (signatures.length != 1) return false;
            String signer = ModelFile.hex(MessageDigest.getInstance("SHA-256")
                    .digest(signatures[0].toByteArray()));
            return SIGNER.equals(signer)
                    && context.getPackageManager().getServiceInfo(SERVICE, 0).exported;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns false if the user declines at the prompt and true once the commit is sent; a failed
     * status or a failure before commit throws.
     */
    static boolean submit(Context context, File file, JSONObject release,
            BooleanSupplier prompt) throws Exception {
        // Only a MainActivity can drive the install; any other context fails before any binding or
        // URI grant.
        if (!(context instanceof MainActivity activity)) throw new IOException("请返回灯罩工坊完成更新");
        // Blocks up to 60 seconds on the activity's preparation; a timeout propagates as
        // TimeoutException.
        activity.prepareManagedInstaller().get(60, TimeUnit.SECONDS);
        Context application = context.getApplicationContext();
        final Uri uri = AppFileProvider.uri(application, file);
        // Resolved once so the reply handler can discard messages from any other sender.
        final int ownerUid = application.getPackageManager()
                .getApplicationInfo(OWNER, 0).uid;
        final CompletableFuture<Bundle> prepared = new CompletableFuture<>();
        final CompletableFuture<Bundle> terminal = new CompletableFuture<>();
        final AtomicReference<Messenger> remote = new AtomicReference<>();
        Messenger replies = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            if (message.sendingUid != ownerUid) return true;
            // A code 2 reply completes prepared; code 4 completes terminal and, if no prepared
            // reply came yet, fails prepared with the result message so the wait on it ends early.
            if (message.what == 2) prepared.complete(new Bundle(message.getData()));
            if (message.what == 4) {
                Bundle result = new Bundle(message.getData());
                terminal.complete(result);
                if (!prepared.isDone()) prepared.completeExceptionally(new IOException(
                        result.getString("message", "受管安装未完成")));
                // Every terminal result is recorded and announced, even after submit has returned
                // on timeout.
                SelfUpdateInstaller.managedResult(application, result);
                LanUpdateClient.installationResultChanged();
            }
            return true;
        }));
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    Messenger service = new Messenger(binder);
                    remote.set(service);
                    Bundle request = new Bundle();
                    request.putString("uri", uri.toString());
                    request.putString("sha", release.getString("sha256"));
                    request.putLong("size", release.getLong("size"));
                    request.putInt("version", release.getInt("versionCode"));
                    // Missing sha256, size or versionCode keys in release throw here and are
                    // caught below, failing both futures.
                    Message message = Message.obtain(null, 1);
                    message.setData(request);
                    message.replyTo = replies;
                    service.send(message);
                } catch (Exception e) {
                    prepared.completeExceptionally(e);
                    terminal.completeExceptionally(e);
                }
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                terminal.completeExceptionally(new IOException("设备管理安装连接已断开"));
            }
        };
        // Granted before binding so the owner can open the file once the request arrives; the
        // finally block revokes it.
        application.grantUriPermission(OWNER, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        boolean committed = false;
        boolean bound = false;
        Bundle preparedResult = null;
        try {
            bound = application.bindService(new Intent().setComponent(SERVICE), connection,
                    Context.BIND_AUTO_CREATE);
            if (!bound) throw new IOException("设备管理安装服务尚未就绪");
            // Up to 45 seconds for the prepared reply; its bundle is echoed back with the later
            // commit or cancel message.
            preparedResult = prepared.get(45, TimeUnit.SECONDS);
            if (!prompt.getAsBoolean()) {
                send(remote.get(), 3, preparedResult, replies);
                return false;
            }
            // The session id, or -1 when absent, is recorded before the commit is sent.
            SelfUpdateInstaller.managedStarted(application, release,
                    preparedResult.getInt("session", -1));
            // Sending code 2 commits; committed is set only after send succeeds, so a failed send
            // still leads to cancellation in finally.
            send(remote.get(), 2, preparedResult, replies);
            committed = true;
            try {
                Bundle result = terminal.get(60, TimeUnit.SECONDS);
                // A missing status reads as -100, which differs from STATUS_SUCCESS and is treated
                // as failure.
                if (result.getInt("status", -100) != PackageInstaller.STATUS_SUCCESS) {
                    throw new IOException(result.getString("message", "受管安装未完成"));
                }
            } catch (TimeoutException ignored) {
                // No terminal result in time; the submission still counts as started.
            }
            return true;
        } finally {
            // Any exit after preparation but before commit, including exceptions, sends a
            // best-effort code 3 so the owner can drop the prepared session.
            if (!committed && preparedResult != null) {
                try { send(remote.get(), 3, preparedResult, replies); } catch (Exception ignored) { }
            }
            // Unbinding is skipped when bindService returned false.
            if (bound) application.unbindService(connection);
            application.revokeUriPermission(OWNER, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    private static void send(Messenger service, int code, Bundle data, Messenger replies)
            throws Exception {
        if (service == null) throw new IOException("设备管理服务未连接");
        Message message = Message.obtain(null, code);
        // The data is copied so each outgoing message owns its own bundle.
        message.setData(new Bundle(data));
        message.replyTo = replies;
        service.send(message);
    }

    /**
     * Sends one code 5 query and returns the first code 5 reply from the owner's uid, waiting up
     * to 10 seconds.
     */
    static Bundle status(Context context) throws Exception {
        Context application = context.getApplicationContext();
        int ownerUid = application.getPackageManager()
                .getApplicationInfo(OWNER, 0).uid;
        CompletableFuture<Bundle> result = new CompletableFuture<>();
        Messenger replies = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            if (message.sendingUid == ownerUid && message.what == 5) {
                result.complete(new Bundle(message.getData()));
            }
            return true;
        }));
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    Message request = Message.obtain(null, 5);
                    request.replyTo = replies;
                    new Messenger(binder).send(request);
                } catch (Exception e) { result.completeExceptionally(e); }
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                result.completeExceptionally(new IOException("设备管理连接已断开"));
            }
        };
        // Availability is checked first, so binding is attempted only when the owner passes the
        // signer and version checks.
        if (!available(application) || !application.bindService(new Intent().setComponent(SERVICE),
                connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("设备管理安装服务不可用");
        }
        // Unbinds whether the reply arrives, times out or fails.
        try { return result.get(10, TimeUnit.SECONDS); }
        finally { application.unbindService(connection); }
    }
}
