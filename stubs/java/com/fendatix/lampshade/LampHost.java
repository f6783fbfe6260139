/*
 * Starts MainActivity under Robolectric and plays the page's side of its JavaScript bridge for the
 * console and the tests. A bridge message is sent by calling LampNative.postMessage on a new
 * thread, which is then joined; the main looper is run afterwards so that the reply comes out
 * through evaluateJavascript. Every evaluated script is kept in one static list that start clears,
 * and messages parses replies and events out of that list by their prefix. signedAs and
 * allowInstalls change the package manager and must be called before start. Dialog and screen
 * helpers find the visible fields and buttons of the newest showing dialog, or of the activity's
 * window when no dialog shows.
 */
package com.fendatix.lampshade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the WebView host and the page under Robolectric, not part of the app: it starts
 * MainActivity, posts bridge messages from another thread as the WebView does, keeps every script
 * the app evaluates, and reads the replies and events back out of them. Used by the console and
 * the tests.
 */
public final class LampHost {
    /** Keeps every evaluated script; ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Lets the framework read an APK archive through pread, as a device does; Robolectric lacks the native check. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class ArchiveReading {
        /**
         * Returns true for every descriptor and never reads fd, whereas the platform method
         * reports whether the descriptor lies on an incremental file system.
         */
        @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
    }

    /** SigningInfo that falls back to the signing details a parsed APK carries. */
    @Implements(SigningInfo.class)
    public static class ParsedSigningInfo extends ShadowSigningInfo {
        @RealObject SigningInfo real;
        @Implementation @Override protected Signature[] getApkContentsSigners() {
            Signature[] set = super.getApkContentsSigners();
            Object details = ReflectionHelpers.getField(real, "mSigningDetails");
            return set != null || details == null ? set : ReflectionHelpers.callInstanceMethod(details, "getSignatures");
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    /** Hosts the controller's current activity, as after it was recreated. */
    LampHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
    }

    /** Starts MainActivity and, as the page does once loaded, sends init, which marks the page ready. */
    public static LampHost start() throws Exception {
        RecordingWebView.scripts.clear();
        LampHost host = new LampHost(Robolectric.buildActivity(MainActivity.class).setup());
        host.call("init", null);
        return host;
    }

    public WebView web() {
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        return find(frame, WebView.class, null);
    }

    /** Posts {id, action, value} from another thread and returns the id. */
    public String post(String action, Object value) throws Exception {
        String id = UUID.randomUUID().toString();
        String json = new JSONObject().put("id", id).put("action", action).put("value", value == null ? JSONObject.NULL : value).toString();
        Object bridge = shadowOf(web()).getJavascriptInterface("LampNative");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        Thread thread = new Thread(() -> { try { post.invoke(bridge, json); } catch (Exception e) { throw new RuntimeException(e); } });
        thread.start();
        thread.join();
        return id;
    }

    /** Posts and waits for the reply: {id, ok, value, error}. */
    public JSONObject call(String action, Object value) throws Exception { return reply(post(action, value), 60_000); }

    /** Runs the main looper until the reply with this id arrives, or null after timeout ms. */
    public JSONObject reply(String id, long timeout) throws Exception {
        long deadline = System.currentTimeMillis() + timeout;
        do {
            idle();
            for (JSONObject message : messages("__lampReply")) if (id.equals(message.optString("id"))) return message;
            Thread.sleep(5);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    public void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper for the given milliseconds, as time passes for a person. */
    public void pass(long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) { idle(); Thread.sleep(10); }
    }

    /** The host's part of updates, set before the app starts: the installed app is signed as this APK is. */
    public static void signedAs(File apk) {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        SigningInfo signer = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signer)).setSignatures(
            packages.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners());
        shadowOf(packages).getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signingInfo = signer;
    }

    /** The host's part of updates: whether the user allowed this app to install packages. */
    public static void allowInstalls(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /** The system installer's result for the committed session, sent as the installer sends it. */
    public void installerResult(int status) {
        int session = activity.getSharedPreferences("app-update", 0).getInt("install-session", -1);
        activity.sendBroadcast(new Intent(SelfUpdateInstaller.RESULT).setClass(activity, UpdateInstallReceiver.class)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status));
        idle();
    }

    /** Requests a page path from the activity's WebViewClient, as the WebView does. */
    public WebResourceResponse fetch(String path) {
        Uri url = Uri.parse("https://workshop.example" + path);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return path.equals("/index.html"); }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            // Always an empty header map, whereas a request the WebView makes carries the headers
            // it sends.
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), request);
    }

    /** Imports a 3MF as the page does: beginModel, base64 chunks of 128 KiB, finishModel with remember, abortModel on failure. */
    public JSONObject importModel(byte[] bytes, String name) throws Exception {
        JSONObject begin = call("beginModel", new JSONObject().put("name", name).put("size", bytes.length).put("remember", true)
            .put("sha256", ModelFile.hex(MessageDigest.getInstance("SHA-256").digest(bytes))));
        if (!begin.getBoolean("ok")) return begin;
        String token = begin.getJSONObject("value").getString("token");
        JSONObject result = null;
        for (int offset = 0; offset < bytes.length && (result == null || result.getBoolean("ok")); offset += 131072) {
            byte[] part = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 131072));
            result = call("modelChunk", new JSONObject().put("token", token).put("offset", offset)
                .put("data", Base64.getEncoder().encodeToString(part)));
        }
        if (result == null || result.getBoolean("ok")) result = call("finishModel", new JSONObject().put("token", token));
        // As the page does, a failed chunk or finish aborts the upload.
        if (!result.getBoolean("ok")) call("abortModel", new JSONObject().put("token", token));
        return result;
    }

    /** The next activity the app starts within timeout ms (requestCode -1 without a result), or null. */
    public ShadowActivity.IntentForResult started(long timeout) throws Exception {
        long deadline = System.currentTimeMillis() + timeout;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) == null && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(5);
        }
        return next;
    }

    /** Answers a started activity as the system screen would. */
    public void answer(ShadowActivity.IntentForResult request, int result, Intent data) {
        shadowOf(activity).receiveResult(request.intent, result, data);
        idle();
    }

    /** Every reply ("__lampReply") or event ("__lampEvent") sent so far. */
    public List<JSONObject> messages(String kind) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        String prefix = "window." + kind + "&&window." + kind + "(";
        for (String script : new ArrayList<>(RecordingWebView.scripts)) {
            if (script.startsWith(prefix)) result.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
        }
        return result;
    }

    /** The values of every event of this type so far. */
    public List<Object> events(String type) throws Exception {
        List<Object> result = new ArrayList<>();
        for (JSONObject event : messages("__lampEvent")) if (type.equals(event.optString("type"))) result.add(event.get("value"));
        return result;
    }

    /** The latest shown dialog that is still showing, or null. */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** Runs the main looper until the condition holds, for at most timeout ms; returns whether it holds. */
    public boolean await(Callable<Boolean> condition, long timeout) throws Exception {
        long deadline = System.currentTimeMillis() + timeout;
        while (!condition.call() && System.currentTimeMillis() < deadline) pass(20);
        return condition.call();
    }

    /** Runs the main looper until a dialog shows, for at most timeout ms; returns it or null. */
    public Dialog awaitDialog(long timeout) throws Exception {
        await(() -> dialog() != null, timeout);
        return dialog();
    }

    /** Types text into the shown window's first field (when given), then clicks its button with this text. */
    public boolean click(String button, String typed) {
        if (typed != null && !type(List.of(typed))) return false;
        Button target = find(shown(), Button.class, button);
        if (target == null || !target.isEnabled()) return false;
        target.performClick();
        idle();
        return true;
    }

    /** Types each text into the shown window's fields, in their order; false if it has fewer fields. */
    public boolean type(List<String> typed) {
        List<EditText> fields = new ArrayList<>();
        all(shown(), EditText.class, fields);
        if (typed.size() > fields.size()) return false;
        for (int i = 0; i < typed.size(); i++) fields.get(i).setText(typed.get(i));
        return true;
    }

    /** The latest shown dialog's window or, with none, the activity's own screen. */
    private View shown() {
        Dialog dialog = dialog();
        return (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
    }

    /** Every shown view of this type, in layout order; views under a hidden one are not shown. */
    @SuppressWarnings("unchecked")
    public static <T extends View> void all(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) out.add((T) view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) all(group.getChildAt(i), type, out);
    }

    /** The first shown view of this type, with this text when given. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        all(view, type, found);
        for (T each : found) if (text == null || text.contentEquals(((android.widget.TextView) each).getText())) return each;
        return null;
    }
}
