package com.fendatix.lampshade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's console, a stand-in for the WebView and the system screens (not the app,
 * not a test): it runs MainActivity under Robolectric, serves the page through the activity's
 * WebViewClient, and reads one JSON object a line on standard input:
 * {"action":…,"value":…} posts to LampNative as the page would (the console adds the id);
 * {"import":"file.3mf"} imports a 3MF as the page's file input does; {"result":"file"} or
 * {"result":null} answers the last started activity with a document or as cancelled;
 * {"click":"button text","text":"typed first"} clicks a shown dialog's button;
 * {"installer":"success"} or {"installer":"failure"} answers the system installer; {"wait":seconds}.
 * Every reply, event, started activity and shown dialog is printed as one JSON line.
 */
@RunWith(RobolectricTestRunner.class)
public class LampConsole {
    private static final File RELEASE = new File("target/release/lampshade-95.apk");
    private LampHost host;
    private int printed;
    private final Set<Dialog> dialogs = Collections.newSetFromMap(new IdentityHashMap<>());
    private ShadowActivity.IntentForResult lastActivity;
    /** The id of the last action whose reply has not come yet. */
    private String waiting;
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
        // A response made without a status is served by the WebView as 200.
        WebResourceResponse page = host.fetch("/index.html");
        byte[] bytes;
        try (InputStream in = page.getData()) { bytes = in.readAllBytes(); }
        print(new JSONObject().put("page", "/index.html").put("status", page.getStatusCode() == 0 ? 200 : page.getStatusCode()).put("type", page.getMimeType()).put("bytes", bytes.length));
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
        for (String line; (line = lines.poll(20, TimeUnit.MILLISECONDS)) != END;) {
            if (line == null || line.isBlank()) { pump(0); continue; }
            try { step(new JSONObject(line)); }
            catch (Exception e) { print(new JSONObject().put("console", "无法执行：" + e)); }
        }
        // At the end of input, the last action still gets its answer.
        if (waiting != null) pump(600_000);
        host.controller.pause().stop().destroy();
    }

    /**
     * Each line waits for the answer to the last action, unless a screen opens that waits for the
     * user.
     */
    private void step(JSONObject line) throws Exception {
        if (line.has("action")) {
            waiting = host.post(line.getString("action"), line.opt("value"));
        } else if (line.has("import")) {
            File file = new File(line.getString("import"));
            host.importModel(Files.readAllBytes(file.toPath()), file.getName());
        } else if (line.has("result")) {
            if (lastActivity == null) throw new IllegalStateException("没有等待结果的界面");
            ShadowActivity.IntentForResult answered = lastActivity;
            lastActivity = null;
            if (line.isNull("result")) host.answer(answered, Activity.RESULT_CANCELED, null);
            else host.answer(answered, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(line.getString("result")).getAbsoluteFile())));
        } else if (line.has("click")) {
            if (!host.click(line.getString("click"), line.optString("text", null))) throw new IllegalStateException("没有这个按钮");
        } else if (line.has("installer")) {
            host.installerResult(line.getString("installer").equals("success") ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE);
        } else if (line.has("wait")) {
            long until = System.currentTimeMillis() + (long) (line.getDouble("wait") * 1000);
            while (System.currentTimeMillis() < until) pump(until - System.currentTimeMillis());
            return;
        } else throw new IllegalArgumentException("未知输入");
        pump(waiting == null ? 300 : 600_000);
    }

    /**
     * Prints what happens until the awaited reply arrives, a screen waits for the user, or the time
     * runs out; with 0, prints what happened so far.
     */
    private void pump(long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        boolean answered = false;
        do {
            host.idle();
            List<String> scripts = new ArrayList<>(LampHost.RecordingWebView.scripts);
            for (; printed < scripts.size(); printed++) {
                String script = scripts.get(printed);
                String body = script.substring(script.indexOf('(') + 1, script.length() - 1);
                print(new JSONObject(body));
                if (waiting != null && script.startsWith("window.__lampReply") && waiting.equals(new JSONObject(body).optString("id"))) {
                    waiting = null;
                    answered = true;
                }
            }
            for (ShadowActivity.IntentForResult started; (started = shadowOf(host.activity).getNextStartedActivityForResult()) != null;) {
                if (started.requestCode >= 0) lastActivity = started;
                print(new JSONObject().put("activity", new JSONObject().put("action", started.intent.getAction())
                    .put("type", started.intent.getType()).put("data", started.intent.getDataString())
                    .put("component", started.intent.getComponent() == null ? null : started.intent.getComponent().flattenToShortString())
                    .put("waitsForResult", started.requestCode >= 0)));
                answered |= started.requestCode >= 0;
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing() || !dialogs.add(dialog)) continue;
                JSONObject shown = new JSONObject();
                if (dialog instanceof AlertDialog alert) {
                    ShadowAlertDialog shadow = shadowOf(alert);
                    shown.put("title", String.valueOf(shadow.getTitle())).put("message", String.valueOf(shadow.getMessage()));
                }
                JSONArray buttons = new JSONArray();
                buttons(dialog.getWindow().getDecorView(), buttons);
                print(new JSONObject().put("dialog", shown.put("buttons", buttons)));
                answered = true;
            }
            if (!answered && millis > 0) Thread.sleep(20);
        } while (!answered && System.currentTimeMillis() < deadline);
    }

    private static void buttons(View view, JSONArray out) {
        if (view instanceof Button button && button.getVisibility() == View.VISIBLE) out.put(button.getText().toString());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) buttons(group.getChildAt(i), out);
    }

    private static void print(JSONObject line) {
        System.out.println(line);
        System.out.flush();
    }
}
