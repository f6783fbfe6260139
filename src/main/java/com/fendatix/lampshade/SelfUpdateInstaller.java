/*
 * Tracks an in-app update install in a private preferences file and moves it through the phases
 * "staging", "installing", "confirmation", "success" and "failed". submit either hands the APK to
 * ManagedUpdateInstaller or writes it into its own PackageInstaller session and commits it with a
 * broadcast back to UpdateInstallReceiver. receive and managedResult then record the outcome
 * against the session id saved at start. reconcile and the package-replaced branch of receive
 * repair the stored phase after a restart or replacement. Results for any other session id are
 * dropped, so a stale attempt cannot overwrite a newer one.
 */
package com.fendatix.lampshade;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class SelfUpdateInstaller {
    /**
     * Action of the install result broadcast; receive ignores every other action except package
     * replacement.
     */
    static final String RESULT = "com.fendatix.lampshade.UPDATE_INSTALL_RESULT";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app-update", Context.MODE_PRIVATE);
    }

    /**
     * Identifies a release by version code and digest, e.g. versionCode 42 with sha256 "ab12"
     * gives "42:ab12"; missing fields give 0 and an empty string.
     */
    static String key(JSONObject release) {
        return release.optInt("versionCode") + ":" + release.optString("sha256");
    }

    static String phase(Context context) {
        return prefs(context).getString("install-phase", "");
    }

    /**
     * True when the stored install key matches this release, so callers can tell it was already
     * tried.
     */
    static boolean attempted(Context context, JSONObject release) {
        return key(release).equals(prefs(context).getString("install-key", ""));
    }

    static boolean active(Context context) {
        return phase(context).equals("installing");
    }

    /**
     * Returns -1 when no session has been stored.
     */
    static int sessionId(Context context) {
        return prefs(context).getInt("install-session", -1);
    }

    static boolean managed(Context context) {
        return prefs(context).getString("install-backend", "").equals("managed");
    }

    /**
     * Saves progress with a synchronous commit and throws if it fails, so the caller never
     * continues untracked; a missing versionCode or versionName also throws. Status -100 is the
     * value managedResult ignores.
     */
    static void managedStarted(Context context, JSONObject release, int sessionId)
            throws Exception {
        if (sessionId < 0) throw new IOException("受管安装会话无效");
        if (!prefs(context).edit()
                .putString("install-key", key(release))
                .putInt("install-session", sessionId)
                .putInt("install-version", release.getInt("versionCode"))
                .putString("install-name", release.getString("versionName"))
                .putString("install-phase", "installing")
                .putString("install-backend", "managed")
                .putInt("install-status", -100)
                .putBoolean("install-reopen", true)
                .remove("install-confirmation")
                .commit()) throw new IOException("无法保存受管安装进度");
    }

    static void managedResult(Context context, Bundle result) {
        // Acts only while the managed backend owns the install and the bundle's session matches;
        // the default -2 differs from the -1 returned when nothing is stored.
        if (!managed(context) || result.getInt("session", -2) != sessionId(context)) return;
        int status = result.getInt("status", -100);
        // A -100 result leaves the stored phase unchanged.
        if (status == -100) return;
        // Status 0 counts as success; every other value marks the attempt failed.
        prefs(context).edit()
                .putInt("install-status", status)
                .putString("install-phase", status == 0 ? "success" : "failed")
                .commit();
        Log.i("LampUpdate", "managed session=" + sessionId(context) + " status=" + status);
    }

    // Brings the stored install state in line with what is actually installed:
    // a target version at or below this build counts as installed, a leftover
    // staging session is abandoned, and a self-installed session that the
    // PackageInstaller no longer knows is marked as failed.
    static void reconcile(Context context) {
        SharedPreferences prefs = prefs(context);
        int targetVersion = prefs.getInt("install-version", 0);
        // E.g. a stored target of 42 with this build at 42 or higher means that version or a newer
        // one is running, so the phase becomes success whatever the receiver saw; 0 means no
        // target was stored.
        if (targetVersion > 0 && targetVersion <= BuildConfig.VERSION_CODE) {
            prefs.edit()
                    .putString("install-phase", "success")
                    .putInt("install-status", PackageInstaller.STATUS_SUCCESS)
                    .remove("install-confirmation")
                    .apply();
            return;
        }
        // A session still in "staging" was never committed, e.g. the process died mid-copy; it is
        // abandoned and the key cleared so attempted returns false and the release can be retried.
        if (phase(context).equals("staging")) {
            try {
                context.getPackageManager().getPackageInstaller()
                        .abandonSession(sessionId(context));
            } catch (Exception ignored) {
            }
            prefs.edit().remove("install-key").remove("install-session")
                    .putString("install-phase", "").apply();
            return;
        }
        // Managed installs are excluded; only a self-owned "installing" session is checked against
        // the PackageInstaller.
        boolean selfActive = active(context) && !managed(context);
        if (!selfActive) return;
        // A session the installer still knows is in progress, so nothing changes.
        if (context.getPackageManager().getPackageInstaller()
                .getSessionInfo(sessionId(context)) != null) return;
        prefs.edit()
                .putString("install-phase", "failed")
                .putInt("install-status", PackageInstaller.STATUS_FAILURE)
                .remove("install-confirmation")
                .apply();
    }

    static boolean submit(
            Context context,
            File file,
            JSONObject release,
            BooleanSupplier proceed
    ) throws Exception {
        // The managed backend is preferred when available and its result is returned unchanged.
        if (ManagedUpdateInstaller.available(context)) {
            return ManagedUpdateInstaller.submit(context, file, release, proceed);
        }
        // The self path needs API 31 because it asks for no user action below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw new IOException("此 Android 版本需要系统确认安装");
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(BuildConfig.APPLICATION_ID);
        params.setSize(file.length());
        // If the system still requires a prompt, the result arrives as STATUS_PENDING_USER_ACTION
        // and receive stores the confirmation intent.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE);
        }
        int sessionId = installer.createSession(params);
        // Tells the finally block whether the session was handed to the system; any other exit
        // abandons it.
        boolean success = false;
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // "staging" is saved before writing so reconcile can abandon the session if the
            // process dies mid-copy.
            if (!prefs(context).edit()
                    .putInt("install-session", sessionId)
                    .putInt("install-version", release.getInt("versionCode"))
                    .putString("install-key", key(release))
                    .putString("install-name", release.getString("versionName"))
                    .putString("install-phase", "staging")
                    .putString("install-backend", "self")
                    .commit()) throw new IOException("无法保存更新安装进度");
            try (
                    InputStream input = new BufferedInputStream(new FileInputStream(file));
                    OutputStream output = session.openWrite(
                            "base.apk", 0, file.length())
            ) {
                ModelFile.copy(input, output, file.length());
                session.fsync(output);
            }
            // proceed lets the caller cancel after the copy; false abandons the session and the
            // method returns false.
            if (proceed.getAsBoolean()) {
                // The phase becomes "installing" before session.commit so an early result
                // broadcast finds the matching session id.
                if (!prefs(context).edit()
                        .putString("install-key", key(release))
                        .putInt("install-session", sessionId)
                        .putInt("install-version", release.getInt("versionCode"))
                        .putString("install-name", release.getString("versionName"))
                        .putString("install-phase", "installing")
                        .putInt("install-status", -100)
                        .putBoolean("install-reopen", true)
                        .remove("install-confirmation")
                        .commit()) throw new IOException("无法保存更新安装进度");
                // Using the session id as request code gives each session its own PendingIntent;
                // FLAG_MUTABLE lets the installer add the session, status and confirmation extras
                // read in receive.
                session.commit(PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        new Intent(context, UpdateInstallReceiver.class)
                                .setAction(RESULT)
                                .setPackage(BuildConfig.APPLICATION_ID),
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_MUTABLE
                ).getIntentSender());
                success = true;
                return true;
            }
        } finally {
            if (!success) {
                try {
                    installer.abandonSession(sessionId);
                } catch (Exception ignored) {
                }
                // Clears state only if it still describes this session in staging; if the phase
                // already reached "installing", reconcile later marks it failed once the abandoned
                // session is gone.
                if (sessionId(context) == sessionId && phase(context).equals("staging")) {
                    prefs(context).edit().remove("install-key")
                            .putString("install-phase", "").apply();
                }
            }
        }
        return false;
    }

    /**
     * Records a failure without a session; a missing versionCode stores 0, which reconcile treats
     * as no target.
     */
    static void failed(Context context, JSONObject release) {
        prefs(context).edit()
                .putString("install-key", key(release))
                .putInt("install-version", release.optInt("versionCode"))
                .putString("install-phase", "failed")
                .putInt("install-status", PackageInstaller.STATUS_FAILURE)
                .remove("install-confirmation")
                .apply();
    }

    /**
     * Rebuilds the intent saved by receive; null when none is stored or the URI cannot be parsed.
     */
    static Intent confirmation(Context context) {
        String uri = prefs(context).getString("install-confirmation", "");
        try {
            return uri.isEmpty() ? null : Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        } catch (Exception ignored) {
            return null;
        }
    }

    static void receive(Context context, Intent intent) {
        // reconcile decides success from the running version; the reopen flag is cleared before
        // starting the activity so it starts at most once per install.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            reconcile(context);
            if (phase(context).equals("success") &&
                    prefs(context).getBoolean("install-reopen", false)) {
                prefs(context).edit().putBoolean("install-reopen", false).apply();
                try {
                    // MainActivity is restarted only for self installs.
                    if (!managed(context)) {
                        context.startActivity(new Intent(context, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                } catch (Exception ignored) {
                }
            }
            return;
        }
        if (!RESULT.equals(intent.getAction())) return;
        int id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // Ignores results for other sessions, e.g. a late broadcast from an abandoned one.
        if (id < 0 || id != sessionId(context)) return;
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
        );
        SharedPreferences.Editor editor = prefs(context).edit().putInt("install-status", status);
        // The confirmation intent is stored as a URI string for confirmation to rebuild; without
        // one the attempt fails.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra(
                    Intent.EXTRA_INTENT,
                    Intent.class
            ) : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) editor.putString("install-phase", "failed")
                    .remove("install-confirmation");
            else editor.putString("install-phase", "confirmation")
                    .putString("install-confirmation", confirm.toUri(Intent.URI_INTENT_SCHEME));
        } else {
            editor.putString("install-phase", status == PackageInstaller.STATUS_SUCCESS ?
                            "success" : "failed")
                    .remove("install-confirmation");
        }
        // Writes synchronously before the receiver returns.
        editor.commit();
        Log.i("LampUpdate", "install session=" + id + " status=" + status);
    }
}
