/*
 * Drives MainActivity from standard input as a JUnit test that main runs through JUnitCore:
 * console starts the printer, slicer and update servers, prints their details, and hands over to
 * run. run sets the signing and install permission before LampHost.start, reads lines on a daemon
 * thread into a queue, and passes each JSON line to step. After each step, pump moves the main
 * looper's clock up to real time and prints, as JSON lines, the new scripts, started activities,
 * dialogs and screen changes. The printed index into the recorded scripts, the awaited id in
 * waiting and lastActivity carry state from one call to the next; after a recreation pump builds a
 * new host and sends init again.
 */
package com.fendatix.lampshade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's console, a stand-in for the WebView and the system screens (not the app,
 * not a test): it runs MainActivity under Robolectric, serves the page through the activity's
 * WebViewClient, keeps the app's clock in step with real time, and reads one JSON object a line on
 * standard input:
 * {"action":…,"value":…} posts to LampNative as the page would (the console adds the id);
 * {"import":true} taps the page's file input, whose chooser is answered with {"result":"file.3mf"}
 * or {"result":null}; {"result":"file"} or {"result":null} answers the last started activity with a
 * document or as cancelled; {"click":"button text","text":"typed"} or "text":["first","second"]
 * types into the shown dialog's (or screen's) fields in order and clicks its button;
 * {"back":true} presses the system back key; {"renderer":"crashed"} makes the WebView report a
 * crashed renderer; {"installer":"success"} or {"installer":"failure"} answers the system
 * installer; {"wait":seconds}.
 * Every reply, event, started activity (with what a chooser carries and the content it shares, read
 * as the chosen app reads it) and every shown dialog or screen (again when its texts change) is
 * printed as one JSON line. The page's part is played too: a navigateBack event is answered with
 * closeApp and the page's draft. When the activity finishes, the console ends.
 */
@RunWith(RobolectricTestRunner.class)
public class LampConsole {
    private static final File RELEASE = new File("target/release/lampshade-95.apk");
    /** The page's draft (DRAFT in index.html), which it hands to closeApp on navigateBack. */
    private static final String DRAFT = "{\"version\":\"0.4.90\",\"project\":{}}";
    private LampHost host;
    private int printed;
    /** What each shown dialog displayed when last printed, and what the activity's own screen did. */
    private final Map<Dialog, String> dialogs = new IdentityHashMap<>();
    private String screen = "{}";
    private ShadowActivity.IntentForResult lastActivity;
    /** The id of the last action whose reply has not come yet. */
    private String waiting;
    /** What the page's file input got from the app, once the chooser is answered. */
    private Uri[] chosen;
    /** Real time up to which the app's clock has been moved. */
    private long clock;
    private boolean finished;
    private static final String END = new String("end of input");

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LampConsole.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void console() throws Exception {
        File releases = Files.createTempDirectory("releases").toFile();
        Files.copy(RELEASE.toPath(), new File(releases, RELEASE.getName()).toPath());
        try (StandInPrinter printer = StandInPrinter.sample("C12").start(); StandInSlicer slicer = new StandInSlicer();
             StandInUpdateServer updates = new StandInUpdateServer(releases)) {
            print(new JSONObject().put("standInPrinter", new JSONObject().put("host", StandInKey.ADDRESS).put("serialNumber", printer.serial)
                .put("model", "P1S").put("accessCode", printer.accessCode)));
            print(new JSONObject().put("standInSlicerPairing", slicer.pairing()));
            print(new JSONObject().put("standInUpdates", new JSONObject().put("origin", "https://updates.example").put("releases", releases)));
            run();
        }
    }

    private void run() throws Exception {
        // The installed app is signed by the release key, and may install packages.
        LampHost.signedAs(RELEASE);
        LampHost.allowInstalls(true);
        host = LampHost.start();
        clock = System.currentTimeMillis();
        page();
        // Input is read on another thread, so what the app does between two lines is printed as it
        // happens.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try { for (String line; (line = input.readLine()) != null;) lines.add(line); } catch (IOException ignored) {}
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        for (String line; !finished && (line = lines.poll(20, TimeUnit.MILLISECONDS)) != END;) {
            if (line == null || line.isBlank()) { pump(0); continue; }
            try { step(new JSONObject(line)); }
            catch (Exception e) { print(new JSONObject().put("console", "无法执行：" + e)); }
        }
        // At the end of input, the last action still gets its answer.
        if (waiting != null && !finished) pump(600_000);
        host.controller.pause().stop().destroy();
    }

    /** Fetches the page through the activity's WebViewClient, as the WebView does when it opens. */
    private void page() throws Exception {
        // A response made without a status is served by the WebView as 200.
        WebResourceResponse page = host.fetch("/index.html");
        byte[] bytes;
        try (InputStream in = page.getData()) { bytes = in.readAllBytes(); }
        print(new JSONObject().put("page", "/index.html").put("status", page.getStatusCode() == 0 ? 200 : page.getStatusCode()).put("type", page.getMimeType()).put("bytes", bytes.length));
    }

    /**
     * Each line waits for the answer to the last action, unless a screen opens that waits for the
     * user.
     */
    private void step(JSONObject line) throws Exception {
        if (line.has("action")) {
            waiting = host.post(line.getString("action"), line.opt("value"));
        } else if (line.has("import")) {
            // The page's <input type="file" accept=".3mf">: the WebView asks the app's chrome client
            // for a chooser, and the page uploads what the callback hands back.
            WebView web = host.web();
            shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> {
                chosen = uris;
                JSONArray files = new JSONArray();
                for (int i = 0; uris != null && i < uris.length; i++) files.put(uris[i].toString());
                try { print(new JSONObject().put("fileInput", uris == null ? JSONObject.NULL : files)); } catch (Exception ignored) {}
            }, new WebChromeClient.FileChooserParams() {
                @Override public int getMode() { return MODE_OPEN; }
                @Override public String[] getAcceptTypes() { return new String[]{".3mf"}; }
                @Override public boolean isCaptureEnabled() { return false; }
                @Override public CharSequence getTitle() { return null; }
                @Override public String getFilenameHint() { return null; }
                // Gives null here, whereas the platform's FileChooserParams.createIntent builds an
                // ACTION_GET_CONTENT intent from the accept types, so an app that calls it
                // receives null.
                @Override public Intent createIntent() { return null; }
            });
        } else if (line.has("result")) {
            if (lastActivity == null) throw new IllegalStateException("没有等待结果的界面");
            ShadowActivity.IntentForResult answered = lastActivity;
            lastActivity = null;
            chosen = null;
            if (line.isNull("result")) host.answer(answered, Activity.RESULT_CANCELED, null);
            else host.answer(answered, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(line.getString("result")).getAbsoluteFile())));
            // A cancelled chooser hands the page nothing, so nothing is uploaded.
            if (chosen != null && chosen.length == 1) host.importModel(bytes(chosen[0]), name(chosen[0]));
        } else if (line.has("click")) {
            JSONArray texts = line.optJSONArray("text");
            List<String> typed = new ArrayList<>();
            for (int i = 0; texts != null && i < texts.length(); i++) typed.add(texts.getString(i));
            if (texts == null && line.has("text")) typed.add(line.getString("text"));
            if (!host.type(typed)) throw new IllegalStateException("输入框不够");
            if (!host.click(line.getString("click"), null)) throw new IllegalStateException("没有这个按钮，或按钮不可用");
        } else if (line.has("back")) {
            // The system back key, as the window hands it to the activity.
            host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            pump(600_000);
            return;
        } else if (line.has("renderer")) {
            WebView web = host.web();
            shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
                @Override public boolean didCrash() { return true; }
                @Override public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_IMPORTANT; }
            });
        } else if (line.has("installer")) {
            host.installerResult(line.getString("installer").equals("success") ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE);
        } else if (line.has("wait")) {
            long until = System.currentTimeMillis() + (long) (line.getDouble("wait") * 1000);
            while (!finished && System.currentTimeMillis() < until) pump(until - System.currentTimeMillis());
            return;
        } else throw new IllegalArgumentException("未知输入");
        pump(waiting == null ? 300 : 600_000);
    }

    /**
     * Prints what happens until the awaited reply arrives, a screen waits for the user, the activity
     * finishes, or the time runs out; with 0, prints what happened so far.
     */
    private void pump(long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        boolean answered = false;
        do {
            // The app's clock keeps step with real time, so what it posts with a delay runs on time.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
            clock = now;
            List<String> scripts = new ArrayList<>(LampHost.RecordingWebView.scripts);
            for (; printed < scripts.size(); printed++) {
                String script = scripts.get(printed);
                JSONObject body = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
                print(body);
                if (waiting != null && script.startsWith("window.__lampReply") && waiting.equals(body.optString("id"))) {
                    waiting = null;
                    answered = true;
                }
                // As index.html does, back is answered by closing with the page's draft.
                if (script.startsWith("window.__lampEvent") && body.optString("type").equals("navigateBack"))
                    waiting = host.post("closeApp", new JSONObject().put("draft", new JSONObject(DRAFT)));
            }
            for (ShadowActivity.IntentForResult started; (started = shadowOf(host.activity).getNextStartedActivityForResult()) != null;) {
                if (started.requestCode >= 0) lastActivity = started;
                print(new JSONObject().put("activity", intent(started.intent).put("waitsForResult", started.requestCode >= 0)));
                answered |= started.requestCode >= 0;
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing()) continue;
                JSONObject shown = shown(dialog.getWindow().getDecorView());
                String before = dialogs.put(dialog, shown.toString());
                if (shown.toString().equals(before)) continue;
                print(new JSONObject().put("dialog", shown));
                answered |= before == null;
            }
            // The activity's own screen, when it shows more than the WebView.
            String own = shown(host.activity.getWindow().getDecorView()).toString();
            if (!own.equals(screen) && !own.equals("{}")) print(new JSONObject().put("screen", new JSONObject(own)));
            answered |= screen.equals("{}") && !own.equals("{}");
            screen = own;
            if (host.activity.isFinishing()) {
                print(new JSONObject().put("finished", host.activity.getLocalClassName()));
                finished = answered = true;
            } else if (host.controller.get() != host.activity) {
                // Recreated: the new activity's WebView opens the page, which sends init again.
                host = new LampHost(host.controller);
                screen = "{}";
                page();
                waiting = host.post("init", null);
            }
            if (!answered && millis > 0) Thread.sleep(20);
        } while (!answered && System.currentTimeMillis() < deadline);
    }

    /**
     * An intent as printed. A chooser's intent is printed inside it, and content it hands on (a
     * shared stream, or content to view) is read as the chosen app would read it.
     */
    private JSONObject intent(Intent intent) throws Exception {
        JSONObject out = new JSONObject().put("action", intent.getAction()).put("type", intent.getType()).put("data", intent.getDataString())
            .put("component", intent.getComponent() == null ? null : intent.getComponent().flattenToShortString());
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        if (inner != null) out.put("intent", intent(inner));
        Uri content = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        if (content != null) out.put("stream", content.toString());
        else if (intent.getData() != null && "content".equals(intent.getData().getScheme())) content = intent.getData();
        if (content == null) return out;
        try {
            byte[] bytes = bytes(content);
            out.put("read", new JSONObject().put("name", name(content)).put("size", bytes.length)
                .put("sha256", ModelFile.hex(MessageDigest.getInstance("SHA-256").digest(bytes))));
        } catch (Exception e) { out.put("read", "无法读取：" + e); }
        return out;
    }

    /** A Uri's display name through the content resolver, or its last path segment (a file). */
    private String name(Uri uri) {
        try (Cursor cursor = host.activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {}
        return uri.getLastPathSegment();
    }

    private byte[] bytes(Uri uri) throws IOException {
        try (InputStream in = host.activity.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    /** What a window shows: its texts, its fields' contents, its buttons, and those disabled. */
    private static JSONObject shown(View root) throws Exception {
        List<TextView> views = new ArrayList<>();
        LampHost.all(root, TextView.class, views);
        JSONObject out = new JSONObject();
        for (TextView view : views) {
            String key = view instanceof Button ? (view.isEnabled() ? "buttons" : "disabled") : view instanceof EditText ? "fields" : "texts";
            if (key.equals("texts") && view.length() == 0) continue;
            if (!out.has(key)) out.put(key, new JSONArray());
            out.getJSONArray(key).put(view.getText().toString());
        }
        return out;
    }

    private static void print(JSONObject line) {
        System.out.println(line);
        System.out.flush();
    }
}
