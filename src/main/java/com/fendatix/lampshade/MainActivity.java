/*
 * Hosts a WebView page served from bundled assets under one fixed origin and gives it a JavaScript
 * bridge: JSON requests come in through postMessage and are answered through window.__lampReply,
 * while unsolicited updates go out through window.__lampEvent. Requests for dialogs, updates and
 * exports run on the main thread in dispatchUi. File, printer and slicing requests run one at a
 * time on a single-thread worker in dispatch, serialized by the working flag. Model and
 * generated-file uploads arrive as base64 chunks written into .part files, and are checked for
 * size and SHA-256 before being renamed into place. Shared state lives in several
 * SharedPreferences files, the printer binding and volatile lifecycle flags, and emitState pushes
 * it back to the page.
 */
package com.fendatix.lampshade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Only requests whose scheme plus host equal this value are served or navigated inside the
     * WebView; all others get 403 or are blocked.
     */
    private static final String ORIGIN = "https://workshop.example";
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int PICK = 41, EXPORT = 42, GENERATED_EXPORT = 43, MANAGED_INSTALLER = 44;
    /**
     * A single thread, so dispatch calls, chunk writes and exports run strictly one after another.
     * Upload streams rely on this because they are not synchronized.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Claimed with compareAndSet before a long action starts and cleared when that action ends, so
     * at most one runs at a time. The update idle check and closeApp also read it.
     */
    private final AtomicBoolean working = new AtomicBoolean();
    /**
     * Keyed by the random token from beginModel or beginGeneratedFile. Both begin actions refuse
     * while the map is non-empty, so it holds at most one upload.
     */
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /**
     * Reposts itself every 300,000 ms (five minutes). onResume restarts the chain, onPause removes
     * it, and the early return ends it once the activity is backgrounded or closed.
     */
    private final Runnable periodicUpdate = new Runnable() {
        @Override public void run() {
            if (!foreground || closed) return;
            updates.check();
            timer.postDelayed(this, 300_000);
        }
    };
    private WebView web;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Pending file-chooser callback, which must be answered once. While it is non-null, updates
     * are held back and closeApp is refused.
     */
    private ValueCallback<Uri[]> chooser;
    /**
     * Each export selection is paired with the bridge request id that waits for it, until
     * onActivityResult for EXPORT or GENERATED_EXPORT clears both.
     */
    private ModelFile exportSelection;
    private String modelExportReply;
    private GeneratedFile generatedSelection;
    private String generatedExportReply;
    /**
     * Set while the external installer activity is open, and completed or failed by
     * onActivityResult or onDestroy.
     */
    private CompletableFuture<Void> managedInstallerReady;
    /**
     * Volatile because worker, bridge and main threads read them. ready means index.html has
     * loaded; updateActivityIdle becomes true only after the page has saved a resumable draft.
     */
    private volatile boolean ready, closed, foreground, updateActivityIdle;
    private SliceEngineClient engine;
    private BambuLanClient printer;
    private PrinterStore printerStore;
    /**
     * Stored printer connection, access code included. Updates after onCreate replace the
     * reference with a new object instead of editing the shared one.
     */
    private volatile JSONObject binding;
    private OnBackInvokedCallback backCallback;
    private LanUpdateClient updates;
    /**
     * Non-null while the access-code dialog is open; it blocks updates, closeApp and a second
     * editor.
     */
    private AlertDialog accessCodeEditor;

    /**
     * Builds the printer, store and engine clients before the WebView, because the migration step
     * and the bridge both need the binding and state.
     */
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        printer = new BambuLanClient(this);
        printerStore = new PrinterStore(this);
        engine = new SliceEngineClient(this);
        // A read failure leaves binding null, exactly as if no printer had been paired.
        try { binding = printerStore.read(); } catch (Exception ignored) {}
        // Legacy bindings (filamentPreferenceVersion below 2) get an in-memory reset to AMS with
        // no tray (-1). The store is not rewritten here and the version stays below 2, so
        // bindPrinter or printerStatus later apply defaultAms and save the result.
        if (binding != null && binding.optInt("filamentPreferenceVersion") < 2) {
            try { binding.put("filamentSource", "ams").put("filamentTray", -1)
                .put("filamentLabel", "AMS · 请选择卡槽").put("filamentColor", ""); } catch (Exception ignored) {}
        }
        web = new WebView(this);
        web.setBackgroundColor(0xfff7fbff);
        WebSettings s = web.getSettings();
        // Scripts and DOM storage serve the page itself. File access is off and network loads are
        // blocked, so the page's resources come from shouldInterceptRequest below.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setBlockNetworkLoads(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSupportMultipleWindows(false);
        WebView.setWebContentsDebuggingEnabled(false);
        // Exposes Bridge to the page as window.LampNative; only its annotated postMessage can be
        // called from script.
        web.addJavascriptInterface(new Bridge(), "LampNative");
        web.setWebViewClient(new WebViewClient() {
            // Returning true keeps the app process alive after the renderer dies. The dead WebView
            // must not be reused, so it is destroyed and replaced with a native recovery screen.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                ready = false;
                updateActivityIdle = false;
                try {
                    // Marks a saved draft with resumeOnce, so that after recreate() state()
                    // reports it again as updateDraft, even for the same app version.
                    SharedPreferences resume = getSharedPreferences("update-resume", MODE_PRIVATE);
                    String saved = resume.getString("draft", "");
                    if (!saved.isEmpty()) resume.edit().putString("draft",
                        new JSONObject(saved).put("resumeOnce", true).toString()).commit();
                } catch (Exception ignored) {}
                if (view.getParent() instanceof ViewGroup parent) parent.removeView(view);
                view.destroy();
                // Clears the field so handleBack, the lifecycle callbacks and onDestroy skip the
                // destroyed view.
                if (web == view) web = null;
                LinearLayout recovery = new LinearLayout(MainActivity.this);
                recovery.setOrientation(LinearLayout.VERTICAL);
                recovery.setGravity(Gravity.CENTER);
                recovery.setPadding(48, 48, 48, 48);
                recovery.setBackgroundColor(0xfff7fbff);
                TextView title = new TextView(MainActivity.this);
                title.setText("预览已中断");
                title.setTextSize(24);
                title.setTextColor(0xff15304b);
                TextView message = new TextView(MainActivity.this);
                message.setText("已保存的作品、设计草稿和配对信息仍保留。\n请重新打开工坊继续操作。");
                message.setTextSize(17);
                message.setGravity(Gravity.CENTER);
                message.setPadding(0, 24, 0, 32);
                Button reopen = new Button(MainActivity.this);
                reopen.setText("重新打开工坊");
                // The button stays disabled until the worker has finished any queued task and then
                // closed every upload, deleting their .part files, before recreate() is allowed.
                reopen.setEnabled(false);
                reopen.setOnClickListener(v -> recreate());
                recovery.addView(title);
                recovery.addView(message);
                recovery.addView(reopen);
                setContentView(recovery);
                worker.execute(() -> {
                    for (Upload upload : uploads.values()) upload.close();
                    uploads.clear();
                    ui(() -> reopen.setEnabled(true));
                });
                return true;
            }
            // Returning true cancels any navigation that leaves ORIGIN; same-origin links load
            // normally.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return !ORIGIN.equals(r.getUrl().getScheme() + "://" + r.getUrl().getHost());
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                Uri uri = r.getUrl();
                // Any other origin or any method except GET gets a plain-text 403.
                if (!ORIGIN.equals(uri.getScheme() + "://" + uri.getHost()) || !r.getMethod().equals("GET")) return response(403, "Unavailable");
                String path = uri.getPath();
                String mime = null, encoding = null;
                try {
                    // /model/<id> streams a stored model. substring(7) removes "/model/", and
                    // modelPath rejects any id that is not 36 hex-or-dash characters by throwing,
                    // which the catch turns into a 404.
                    if (path != null && path.startsWith("/model/")) {
                        InputStream input = new BufferedInputStream(new FileInputStream(modelPath(path.substring(7))));
                        return new WebResourceResponse("model/3mf", null, input);
                    }
                    // Asset paths may use only letters, digits and _ . / -, and may not contain
                    // "..", so requests cannot climb out of the asset root.
                    if (path == null || path.contains("..") || !path.matches("/[A-Za-z0-9_./-]+")) return response(403, "Unavailable");
                    if (path.endsWith(".js")) mime = "text/javascript";
                    else if (path.endsWith(".css")) mime = "text/css";
                    else if (path.endsWith(".png")) mime = "image/png";
                    else if (path.endsWith(".html")) mime = "text/html";
                    else if (path.endsWith(".svg")) mime = "image/svg+xml";
                    else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) mime = "image/jpeg";
                    else if (path.endsWith(".webp")) mime = "image/webp";
                    else if (path.endsWith(".json")) mime = "application/json";
                    else if (path.endsWith(".wasm")) mime = "application/wasm";
                    else if (path.endsWith(".bin") || path.endsWith(".3dm") || path.endsWith(".stl")) mime = "application/octet-stream";
                    // Only the listed extensions are served; any other file is reported as
                    // missing.
                    if (mime == null) return response(404, "Not found");
                    if (mime.startsWith("text/")) encoding = "UTF-8";
                    // substring(1) strips the leading slash to give the asset-relative name. A
                    // missing asset throws and becomes a 404.
                    WebResourceResponse response = new WebResourceResponse(mime, encoding, getAssets().open(path.substring(1)));
                    // Only pad-runtime bundles whose names carry a 16-hex-digit hash are cached,
                    // as immutable for 31,536,000 s (one year). Everything else is no-store, so
                    // edited assets are never served stale.
                    response.setResponseHeaders(Map.of(
                        "X-Content-Type-Options", "nosniff",
                        "Cache-Control", path.matches("/generator/assets/pad-runtime-[a-f0-9]{16}\\.js")
                            ? "private, max-age=31536000, immutable" : "no-store"));
                    return response;
                } catch (Exception e) { return response(404, "Not found"); }
            }
            // Only the main page counts. It sets ready, which evaluate() needs before any reply or
            // event reaches the page.
            @Override public void onPageFinished(WebView view, String url) {
                if (!(ORIGIN + "/index.html").equals(url)) return;
                ready = true;
                emitState();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored. A failed main frame offers a dialog that
                // reloads index.html.
                if (!request.isForMainFrame()) return;
                new AlertDialog.Builder(MainActivity.this).setTitle("工作台未能打开")
                    .setMessage("请重新打开应用；本机文件会保留。")
                    .setPositiveButton("重新打开", (d, i) -> web.loadUrl(ORIGIN + "/index.html")).show();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams p) {
                // WebView expects each callback to be answered once, so a chooser still pending is
                // cancelled with null before the new one takes over.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                try {
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false), PICK);
                } catch (Exception e) { chooser.onReceiveValue(null); chooser = null; }
                return true;
            }
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                // Only ERROR-level messages are logged, with the origin removed from the source.
                // Returning true suppresses WebView's default console output.
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    String source = message.sourceId().replace(ORIGIN, "");
                    Log.e("LampUI", "UI error at " + message.lineNumber() + " in " + source);
                }
                return true;
            }
        });
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(0xfff7fbff);
        frame.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(frame);
        // Pads the frame by the system bars, display cutout and keyboard insets, then consumes
        // them so the page never sits under them.
        frame.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets unsafe = insets.getInsets(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            view.setPadding(unsafe.left, unsafe.top, unsafe.right, unsafe.bottom);
            return WindowInsets.CONSUMED;
        });
        // State changes from the update client become "update" events. The predicate lets an
        // update run only when the page is loaded, in the foreground and declared idle, and no
        // work, upload, chooser, export dialog or access-code editor is pending.
        updates = new LanUpdateClient(this,
            state -> event("update", state),
            () -> ready && foreground && updateActivityIdle && !working.get() && uploads.isEmpty()
                && chooser == null && exportSelection == null && generatedSelection == null && accessCodeEditor == null);
        web.loadUrl(ORIGIN + "/index.html");
        // On API 33 and later, back gestures go through this callback; older versions use
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = this::handleBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
    }

    /**
     * postMessage is called on a WebView background thread, so every action is handed to the main
     * thread through ui() or to the worker.
     */
    private final class Bridge {
        @JavascriptInterface public void postMessage(String json) {
            // Ignores messages after destruction, null messages and messages over 400,000
            // characters.
            if (closed || json == null || json.length() > 400_000) return;
            // id stays empty until it has been parsed, so the catch replies only when the page can
            // match the reply; a malformed id is dropped silently.
            String id = "";
            try {
                JSONObject message = new JSONObject(json);
                id = message.getString("id");
                if (!id.matches("[a-fA-F0-9-]{36}")) return;
                String action = message.getString("action");
                JSONObject value = message.optJSONObject("value");
                if (value == null) value = new JSONObject();
                // Main-thread actions skip the worker and the working flag. They run only if the
                // WebView is still on index.html when the posted task executes.
                if (Set.of("init", "checkUpdate", "installUpdate", "setAutoUpdate", "setUpdateActivity", "closeApp",
                    "exportModel", "exportGeneratedFile", "shareModel", "print", "reviewReceipt", "openPlugin",
                    "editAccessCode").contains(action)) {
                    String replyId = id;
                    JSONObject immediate = value;
                    ui(() -> {
                        try {
                            if (!(ORIGIN + "/index.html").equals(web.getUrl())) return;
                            ready = true;
                            dispatchUi(replyId, action, immediate);
                        } catch (Exception e) { reply(replyId, null, e); }
                    });
                    return;
                }
                // Any other unknown action throws, and the catch replies with the error.
                if (!Set.of("beginModel", "beginGeneratedFile", "modelChunk", "finishModel", "finishGeneratedFile", "abortModel", "discover",
                    "bindPrinter", "unbindPrinter", "printerStatus", "selectPrinterFilament", "reviewPrint", "pairEngine", "slice",
                    "clearWork", "restoreWork", "commitRestoreWork",
                    "registerPrintJob", "clearPrintJob", "prepareGcodeExport").contains(action)) throw new IOException("未知操作");
                // During an install or a required update, only abortModel gets through, so a
                // pending upload can still be cancelled.
                if (updates.installing() && !action.equals("abortModel")) throw new IOException("正在安装应用更新，请稍候");
                if (updates.required() && !action.equals("abortModel")) throw new IOException("请先完成应用更新");
                // Every worker action, modelChunk included, claims the flag. The page therefore
                // has to wait for each reply before sending the next chunk.
                if (!working.compareAndSet(false, true)) throw new IOException("上一项操作尚未结束，请稍候");
                String replyId = id;
                JSONObject payload = value;
                worker.execute(() -> {
                    try {
                        Object result = dispatch(action, payload);
                        // The flag is cleared before the reply is sent, so the page can issue its
                        // next request as soon as it receives the answer.
                        working.set(false);
                        reply(replyId, result, null);
                    } catch (Exception e) { working.set(false); reply(replyId, null, e); }
                    finally {
                        // Skipped for beginModel and modelChunk so that uploads do not rebuild and
                        // push the full state for every chunk.
                        if (!action.equals("modelChunk") && !action.equals("beginModel")) emitState();
                    }
                });
            } catch (Exception e) {
                if (!id.isEmpty()) reply(id, null, e);
            }
        }
    }

    /**
     * Runs on the worker thread. The returned JSON object, array or boolean becomes the reply's
     * value, and thrown messages become its error text.
     */
    private Object dispatch(String action, JSONObject value) throws Exception {
        switch (action) {
            // Moves the current model's path, name and sliced flag, plus the page's draft, into
            // clearedWork and leaves the file on disk so restoreWork can bring it back. A failed
            // synchronous commit aborts before anything else changes.
            case "clearWork" -> {
                SharedPreferences preferences = getSharedPreferences("model", MODE_PRIVATE);
                String path = preferences.getString("path", "");
                if (path.isEmpty()) throw new IOException("当前没有需要清除的作品");
                JSONObject cleared = new JSONObject().put("path", path)
                    .put("name", preferences.getString("name", "我的模型.3mf"))
                    .put("sliced", preferences.getBoolean("sliced", false)).put("draft", value.getJSONObject("draft"));
                if (!preferences.edit().putString("clearedWork", cleared.toString())
                    .remove("path").remove("name").remove("sliced").commit())
                    throw new IOException("作品状态尚未保存，请重试");
                // Also drops any resumable update draft, which belonged to the cleared work.
                getSharedPreferences("update-resume", MODE_PRIVATE).edit().clear().commit();
                return state();
            }
            case "beginModel" -> {
                if (!uploads.isEmpty()) throw new IOException("另一个模型尚在保存，请重新打开工作台后重试");
                String name = value.optString("name");
                long size = value.optLong("size", -1);
                String sha = value.optString("sha256");
                // Requires a .3mf name of at most 200 characters with no path separators, a size
                // from 1 to ModelFile.MAX_BYTES, and a 64-character lowercase-hex SHA-256.
                if (!name.toLowerCase(Locale.ROOT).endsWith(".3mf") || name.length() > 200 || name.contains("/") || name.contains("\\")
                    || size < 1 || size > ModelFile.MAX_BYTES || !sha.matches("[0-9a-f]{64}"))
                    throw new IOException("模型保存信息无效");
                // The random token names both the .part file and the final models/<token>.3mf, and
                // it satisfies modelPath's 36-character check.
                String id = UUID.randomUUID().toString();
                uploads.put(id, new Upload(id, name, size, sha, value.optBoolean("remember"), false));
                return new JSONObject().put("token", id);
            }
            case "modelChunk" -> {
                Upload upload = uploads.get(value.optString("token"));
                // The offset must equal the bytes already written, so chunks arrive in order with
                // no gaps or repeats. For example, after two 131,072-byte chunks the next offset
                // must be 262,144. The check does not look at the generated flag, so generated
                // files use this path too.
                if (upload == null || value.optLong("offset", -1) != upload.written) throw new IOException("模型保存顺序不一致");
                byte[] data = Base64.decode(value.getString("data"), Base64.NO_WRAP);
                // Each decoded chunk may hold at most 128 KiB (131,072 bytes), and the running
                // total may not pass the declared size.
                if (data.length > 128 * 1024 || upload.written + data.length > upload.size) throw new IOException("模型数据超过预期");
                upload.out.write(data);
                upload.written += data.length;
                return true;
            }
            case "finishModel" -> {
                String id = value.optString("token");
                Upload upload = uploads.get(id);
                if (upload == null || upload.generated) throw new IOException("模型保存已中断");
                // The entry is removed before verification, so a failure leaves no stale upload
                // that would block the next beginModel.
                uploads.remove(id);
                try {
                    upload.out.close();
                    // The written length must equal the declared size, and the digest of the .part
                    // file must match the sha256 sent to beginModel.
                    if (upload.written != upload.size || !ModelFile.digest(upload.partial, "SHA-256").equals(upload.sha))
                        throw new IOException("模型文件校验失败");
                    File target = modelPath(id);
                    if (!upload.partial.renameTo(target)) throw new IOException("无法保存模型文件");
                    ModelFile model;
                    // If ModelFile rejects the renamed file, it is deleted before rethrowing, so
                    // no unreadable model stays under models.
                    try { model = ModelFile.open(target, upload.name); }
                    catch (Exception e) { target.delete(); throw e; }
                    // Records the display name under the id; openModel reads it back later.
                    rememberName(id, model.name);
                    if (upload.remember) model.remember(this);
                    releasePreview(model);
                    return modelInfo(model);
                } finally { upload.close(); }
            }
            case "abortModel" -> {
                // An unknown or already removed token still returns true, so repeated aborts do no
                // harm.
                Upload upload = uploads.remove(value.optString("token"));
                if (upload != null) upload.close();
                return true;
            }
            // Mirrors beginModel, but the name goes through GeneratedFile.validName and the file
            // lives at GeneratedFile.path. generated=true stops finishModel from accepting it.
            case "beginGeneratedFile" -> {
                if (!uploads.isEmpty()) throw new IOException("另一个文件尚在保存，请稍候");
                String name = value.optString("name");
                long size = value.optLong("size", -1);
                String sha = value.optString("sha256");
                if (!GeneratedFile.validName(name) || size < 1 || size > ModelFile.MAX_BYTES || !sha.matches("[0-9a-f]{64}"))
                    throw new IOException("导出文件保存信息无效");
                String id = UUID.randomUUID().toString();
                uploads.put(id, new Upload(id, name, size, sha, false, true));
                return new JSONObject().put("token", id);
            }
            case "finishGeneratedFile" -> {
                String id = value.optString("token");
                Upload upload = uploads.get(id);
                if (upload == null || !upload.generated) throw new IOException("文件保存已中断");
                uploads.remove(id);
                File target = GeneratedFile.path(this, id);
                try {
                    upload.out.close();
                    if (upload.written != upload.size || !ModelFile.digest(upload.partial, "SHA-256").equals(upload.sha))
                        throw new IOException("原版导出文件校验失败");
                    if (!upload.partial.renameTo(target)) throw new IOException("无法准备导出文件");
                    GeneratedFile.rememberName(this, id, upload.name);
                    return new JSONObject().put("id", id).put("name", upload.name).put("sha256", upload.sha);
                } catch (Exception e) { target.delete(); throw e; }
                finally { upload.close(); }
            }
            case "discover" -> {
                JSONArray result = new JSONArray();
                for (JSONObject peer : printer.discover()) result.put(peer);
                return result;
            }
            case "prepareGcodeExport" -> {
                // openModel may load a thumbnail, so releasePreview runs in finally whatever
                // export returns.
                ModelFile model = openModel(value.getString("id"));
                try { return DirectGcodeJob.export(this, model, value.getString("sourceSha256")); }
                finally { releasePreview(model); }
            }
            case "bindPrinter" -> {
                // Works on a copy of the page's value, so the page's object and the current
                // binding stay unchanged until the save succeeds.
                JSONObject next = new JSONObject(value.toString());
                // A blank access code for the same serial number (case-insensitive) reuses the
                // stored code, sent only to the printer certificate stored with it. Replies never
                // carry the code, since publicPrinter strips it.
                if (next.optString("accessCode").isBlank() && binding != null
                    && next.optString("serialNumber").equalsIgnoreCase(binding.optString("serialNumber")))
                    next.put("accessCode", binding.getString("accessCode")).putOpt("certificateSha256", binding.opt("certificateSha256"));
                next = BambuLanClient.validateConnection(next);
                if (next.optString("name").isBlank()) next.put("name", next.getString("model") + " 打印机");
                // A different serial number resets the filament preference version to 0, which
                // makes defaultAms choose trays below. The same serial keeps whatever version the
                // page sent.
                if (binding == null || !next.optString("serialNumber").equals(binding.optString("serialNumber")))
                    next.put("filamentPreferenceVersion", 0);
                JSONObject status = printer.status(next);
                // A binding is accepted only if the printer answered with a gcode_state. The
                // certificate fingerprint from that answer is stored with the binding.
                if (!status.has("gcode_state")) throw new IOException("未收到打印机状态，请检查 Access Code 和局域网模式");
                next.put("certificateSha256", status.getString("certificateSha256"));
                if (next.optInt("filamentPreferenceVersion") < 2) next = PrinterFilaments.defaultAms(next, status);
                // Saved before the in-memory binding is replaced, so a failed save keeps the old
                // binding.
                printerStore.save(next);
                binding = next;
                return publicPrinter();
            }
            case "unbindPrinter" -> { printerStore.clear(); binding = null; return true; }
            case "selectPrinterFilament" -> {
                if (binding == null) throw new IOException("请先连接打印机");
                // Unlike bindPrinter, this serial comparison is case-sensitive. Live printer
                // status is fetched only when the AMS source is chosen.
                if (!value.optString("serialNumber").equals(binding.optString("serialNumber")))
                    throw new IOException("打印机已变化，请重新打开耗材选择");
                JSONObject live = value.optString("filamentSource").equals("ams") ? printer.status(binding) : new JSONObject();
                JSONObject next = PrinterFilaments.select(binding, value, live);
                printerStore.save(next);
                binding = next;
                return publicPrinter();
            }
            case "printerStatus" -> {
                if (binding == null) throw new IOException("请先连接打印机");
                // An empty serial skips the check. Otherwise the serial (case-insensitive) and the
                // host must both match the binding.
                if (!value.optString("serialNumber").isEmpty() && (!value.optString("serialNumber").equalsIgnoreCase(binding.optString("serialNumber"))
                    || !value.optString("host").equals(binding.optString("host"))))
                    throw new IOException("打印机已变化，请重新打开设备页面");
                // The receipt state is compared before and after the status call, and a state
                // event goes out only if the call changed it.
                String before = printer.receipt().optString("state");
                JSONObject status = printer.status(binding);
                // Completes the legacy filament migration from onCreate using live status and
                // saves it, so it happens only once.
                if (binding.optInt("filamentPreferenceVersion") < 2) {
                    JSONObject next = PrinterFilaments.defaultAms(binding, status);
                    printerStore.save(next);
                    binding = next;
                }
                if (!before.equals(printer.receipt().optString("state"))) emitState();
                return status;
            }
            case "reviewPrint" -> {
                if (binding == null) throw new IOException("请先连接打印机");
                ModelFile model = openModel(value.getString("id"));
                // review gets a fresh copy of the binding, so changes it makes to that object
                // never reach the stored binding.
                try { return printer.review(new JSONObject(binding.toString()), model, value.optJSONArray("filaments")); }
                finally { releasePreview(model); }
            }
            case "pairEngine" -> { return engine.pair(value.getString("pair")); }
            case "slice" -> {
                ModelFile model = openModel(value.getString("id"));
                try {
                    // The result is models/<nativeId>.3mf, so openModel finds it under that id.
                    SliceEngineClient.Result result = engine.slice(model, value.getJSONObject("settings"), progress -> event("progress", progress));
                    rememberName(result.description.getString("nativeId"), result.model.name);
                    releasePreview(result.model);
                    return result.description;
                } finally { releasePreview(model); }
            }
            case "clearPrintJob" -> {
                getSharedPreferences("gcode-work", MODE_PRIVATE).edit().remove("job").commit();
                return state();
            }
            case "registerPrintJob" -> {
                ModelFile model = openModel(value.getString("id"));
                try {
                    // The page's sha256 must match the stored model before the job is inspected.
                    // The job is persisted unless remember is explicitly false.
                    if (!model.sha256.equals(value.optString("sha256"))) throw new IOException("打印文件校验不一致");
                    JSONObject job = DirectGcodeJob.inspect(model, value.getString("sourceSha256"));
                    if (value.optBoolean("remember", true)) {
                        if (!getSharedPreferences("gcode-work", MODE_PRIVATE).edit().putString("job", job.toString()).commit())
                            throw new IOException("打印文件尚未保存");
                    }
                    return job;
                } finally { releasePreview(model); }
            }
            case "restoreWork", "commitRestoreWork" -> {
                SharedPreferences preferences = getSharedPreferences("model", MODE_PRIVATE);
                // Restoring is refused while a current model exists, so it never overwrites active
                // work.
                if (!preferences.getString("path", "").isEmpty()) throw new IOException("请先清除当前作品，再恢复上次作品");
                // With no clearedWork, the empty string fails to parse and the JSONException
                // becomes the error reply.
                JSONObject cleared = new JSONObject(preferences.getString("clearedWork", ""));
                File file = new File(cleared.getString("path"));
                String id = file.getName().replace(".3mf", "");
                // The stored path must resolve to exactly models/<id>.3mf, where id is the file
                // name without .3mf; modelPath also rejects ids of the wrong shape.
                if (!file.isFile() || !file.getCanonicalPath().equals(modelPath(id).getCanonicalPath()))
                    throw new IOException("上次作品已不可用");
                // restoreWork only previews. commitRestoreWork also needs the page to echo the
                // same id, and then writes path, name and sliced back and removes clearedWork in
                // one commit.
                if (action.equals("commitRestoreWork")) {
                    if (!id.equals(value.optString("id"))) throw new IOException("待恢复作品已改变，请重试");
                    if (!preferences.edit().putString("path", file.getAbsolutePath()).putString("name", cleared.getString("name"))
                        .putBoolean("sliced", cleared.optBoolean("sliced")).remove("clearedWork").commit())
                        throw new IOException("作品恢复尚未完成，请重试");
                }
                return state().put("recoveryModel", new JSONObject().put("id", id).put("name", cleared.getString("name")))
                    .put("restoredDraft", cleared.optJSONObject("draft"));
            }
            default -> throw new IOException("未知操作");
        }
    }

    /**
     * Runs on the main thread from Bridge. Each branch either replies at once or hands its reply
     * to a dialog, activity result or worker task.
     */
    private void dispatchUi(String id, String action, JSONObject value) throws Exception {
        if (action.equals("init")) { reply(id, state(), null); return; }
        if (action.equals("setUpdateActivity")) {
            // Cleared first, so any failure below leaves the page marked busy and updates stay
            // deferred.
            updateActivityIdle = false;
            if (value.optBoolean("idle", false)) {
                JSONObject draft = value.optJSONObject("draft");
                // An idle declaration requires a draft for this app version that includes a
                // project object.
                if (draft == null || !BuildConfig.VERSION_NAME.equals(draft.optString("version")) || draft.optJSONObject("project") == null) throw new IOException("更新前的工作进度尚未保存");
                if (!getSharedPreferences("update-resume", MODE_PRIVATE).edit()
                    .putString("draft", draft.toString()).commit()) throw new IOException("无法保存当前工作进度，更新将稍后重试");
                updateActivityIdle = true;
            }
            // The update client is told about every change, whether the page became idle or busy.
            updates.activityChanged();
            reply(id, true, null);
            return;
        }
        if (action.equals("checkUpdate")) { updates.check(); reply(id, true, null); return; }
        if (action.equals("setAutoUpdate")) {
            updates.setAutomatic(value.getBoolean("enabled"));
            reply(id, updates.snapshot(), null);
            return;
        }
        if (action.equals("installUpdate")) { updates.downloadAndInstall(); reply(id, true, null); return; }
        // Refused while any work, upload, chooser, export dialog, access-code editor or install is
        // pending.
        if (action.equals("closeApp")) {
            if (working.get() || !uploads.isEmpty() || chooser != null || exportSelection != null
                || generatedSelection != null || accessCodeEditor != null || updates.installing())
                throw new IOException("当前操作完成后再退出");
            // resumeOnce makes the next launch's state() offer this draft as updateDraft.
            JSONObject draft = value.getJSONObject("draft").put("resumeOnce", true);
            if (!getSharedPreferences("update-resume", MODE_PRIVATE).edit()
                .putString("draft", draft.toString()).commit()) throw new IOException("当前进度尚未保存，请重试");
            // On the main thread runOnUiThread runs at once, so the reply reaches the WebView
            // before finish() makes isFinishing() true.
            reply(id, true, null); finish(); return;
        }
        // Every action below is blocked during an install or a required update; the ones above
        // stay available.
        if (updates.installing()) throw new IOException("正在安装应用更新，请稍候");
        if (updates.required()) throw new IOException("请先完成应用更新");
        if (action.equals("editAccessCode")) {
            if (accessCodeEditor != null || working.get()) throw new IOException("请先完成当前操作");
            String current = value.optString("code", "");
            // A prefilled code must be at most 8 letters or digits; anything else opens an empty
            // editor.
            if (!current.matches("[A-Za-z0-9]{0,8}")) current = "";
            // Both callbacks may fire for one dialog, and the flag makes sure only the first of
            // them replies. The second callback also clears accessCodeEditor.
            AtomicBoolean answered = new AtomicBoolean();
            accessCodeEditor = AccessCodeEditor.show(this, current, code -> {
                if (answered.compareAndSet(false, true)) {
                    try { reply(id, new JSONObject().put("cancelled", false).put("code", code), null); }
                    catch (JSONException e) { reply(id, null, e); }
                }
            }, () -> {
                accessCodeEditor = null;
                if (answered.compareAndSet(false, true)) {
                    try { reply(id, new JSONObject().put("cancelled", true), null); }
                    catch (JSONException e) { reply(id, null, e); }
                }
            });
            return;
        }
        if (action.equals("exportGeneratedFile")) {
            if (exportSelection != null || generatedSelection != null)
                throw new IOException("请先关闭上一个文件保存窗口");
            // working stays claimed from here until onActivityResult for GENERATED_EXPORT, or
            // until opening or launching fails.
            if (!working.compareAndSet(false, true)) throw new IOException("当前操作尚未结束，请稍候");
            worker.execute(() -> {
                try {
                    GeneratedFile file = GeneratedFile.open(this, value.getString("id"));
                    ui(() -> {
                        try {
                            generatedSelection = file;
                            generatedExportReply = id;
                            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType(file.mime())
                                .putExtra(Intent.EXTRA_TITLE, file.name), GENERATED_EXPORT);
                        } catch (Exception e) {
                            generatedSelection = null;
                            generatedExportReply = null;
                            // If the save dialog cannot be launched, the prepared file is
                            // discarded and every selection field is reset.
                            file.discard(this);
                            working.set(false);
                            reply(id, null, e);
                            emitState();
                        }
                    });
                } catch (Exception e) { working.set(false); reply(id, null, e); }
            });
            return;
        }
        if (action.equals("reviewReceipt")) {
            // Unknown or missing receipt states fall back to the default label.
            JSONObject receipt = printer.receipt();
            String label = Map.of("confirmed", "设备已确认", "completed", "已结束，可开始新任务",
                "stopped", "已终止，可开始新任务", "reviewed", "已人工核对", "sent", "已发送，等待确认",
                "uncertain", "尚未确认", "rejected", "设备已拒绝").getOrDefault(receipt.optString("state"), "暂无");
            // Return replies true. Confirming in the second dialog clears the receipt, pushes
            // state and replies true. Its negative button or cancelling either dialog replies
            // false.
            new AlertDialog.Builder(this).setTitle("核对上次任务")
                .setMessage("记录：" + label
                    + "\n已确认结束的任务不会限制新任务。状态不明时，请核对设备实际情况；解除限制不会取消设备上的任务。")
                .setPositiveButton("返回", (d, w) -> reply(id, true, null))
                .setNeutralButton("允许新任务", (d, w) -> new AlertDialog.Builder(this).setTitle("已经核对设备？")
                    .setMessage("仅在确认上次任务已结束，或确实需要再次打印时解除本地限制；原回执会保留。")
                    .setPositiveButton("已核对，解除限制", (confirm, which) -> {
                        try {
                            printer.clearReceipt();
                            emitState();
                            reply(id, true, null);
                        } catch (Exception e) { reply(id, null, e); }
                    })
                    .setNegativeButton("返回", (confirm, which) -> reply(id, false, null))
                    .setOnCancelListener(confirm -> reply(id, false, null)).show())
                .setOnCancelListener(d -> reply(id, false, null)).show();
            return;
        }
        if (action.equals("openPlugin")) {
            // Shows the plugin view full screen with a back button. A URI chosen in the plugin
            // closes the dialog and is imported on the worker as a remembered model.
            LampshadeFeature feature = LampshadeFeature.installed();
            if (feature == null) throw new IOException("灯罩插件尚未接入");
            Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            Button back = new Button(this);
            back.setText("返回灯罩工坊");
            back.setOnClickListener(v -> dialog.dismiss());
            layout.addView(back);
            layout.addView(feature.createView(this, uri -> {
                dialog.dismiss();
                worker.execute(() -> {
                    try {
                        ModelFile model = ModelFile.importUri(this, uri);
                        model.remember(this);
                        rememberName(model.file.getName().replace(".3mf", ""), model.name);
                        releasePreview(model);
                        // The page learns about the import through a "model" event; import
                        // failures arrive as a "progress" event with the exception message.
                        event("model", modelInfo(model));
                    } catch (Exception e) { event("progress", e.getMessage()); }
                });
            }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
            dialog.setContentView(layout);
            dialog.show();
            // The layout is set after show() so the dialog window fills the screen.
            if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            reply(id, true, null);
            return;
        }
        if (!action.equals("exportModel") && !action.equals("shareModel") && !action.equals("print"))
            throw new IOException("未知操作");
        // working stays claimed until presentModelAction or its dialogs release it; the catches
        // below release it on failure.
        if (!working.compareAndSet(false, true)) throw new IOException("当前操作尚未结束，请稍候");
        worker.execute(() -> {
            try {
                ModelFile model = openModel(value.getString("id"));
                releasePreview(model);
                if (action.equals("print")) {
                    if (binding == null) throw new IOException("请先连接打印机");
                    // Printing prepares the printer with a copy of the binding on the worker
                    // before any dialog opens, then pushes the new state.
                    printer.preparePrint(new JSONObject(binding.toString()));
                    emitState();
                }
                ui(() -> {
                    try { presentModelAction(id, action, model, value.optJSONArray("filaments")); }
                    catch (Exception e) { working.set(false); reply(id, null, e); }
                });
            } catch (Exception e) { working.set(false); reply(id, null, e); }
        });
    }

    /**
     * Runs on the main thread after the model has been opened. Each path releases working in the
     * end: export in onActivityResult, share at once, print on cancel or after sending.
     */
    private void presentModelAction(String id, String action, ModelFile model, JSONArray filaments) throws Exception {
        if (action.equals("exportModel")) {
            // If the export cannot start, the fields are reset and the exception goes back to the
            // caller, which releases working.
            if (exportSelection != null || generatedSelection != null) throw new IOException("请先关闭上一个文件保存窗口");
            exportSelection = model;
            modelExportReply = id;
            try {
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("model/3mf")
                    .putExtra(Intent.EXTRA_TITLE, model.name), EXPORT);
            } catch (Exception e) { exportSelection = null; modelExportReply = null; throw e; }
        } else if (action.equals("shareModel")) {
            // The read grant goes on both the flag and the ClipData, so the app picked in the
            // chooser can read the content URI.
            Uri uri = AppFileProvider.uri(this, model.file);
            Intent send = new Intent(Intent.ACTION_SEND).setType("model/3mf")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            send.setClipData(ClipData.newRawUri("3MF", uri));
            startActivity(Intent.createChooser(send, "分享 3MF"));
            working.set(false);
            reply(id, true, null);
        } else {
            // A snapshot of the binding is used for both the confirmation text and the job that is
            // sent.
            JSONObject target = binding == null ? null : new JSONObject(binding.toString());
            if (target == null) throw new IOException("请先连接打印机");
            if (!model.sliced()) throw new IOException("请先生成目标机型的 G-code，再发送打印");
            // Sending needs a sliced model and a receipt that does not block new jobs.
            if (printer.receiptBlocks()) throw new IOException("上次任务尚未确认是否结束，请先核对上次任务，避免重复打印");
            StringBuilder filamentSummary = new StringBuilder();
            if (filaments != null) {
                // One line per filament object, numbered from 1; non-object entries are skipped.
                // Without a list, the binding's own filament label is shown.
                for (int index = 0; index < filaments.length(); index++) {
                    JSONObject item = filaments.optJSONObject(index);
                    if (item == null) continue;
                    filamentSummary.append("\n颜色 ").append(index + 1).append("：")
                        .append(item.optString("filamentLabel", "AMS")).append(" · ")
                        .append(item.optString("filamentMaterial")).append(" · ")
                        .append(item.optString("filamentColor"));
                }
            } else {
                filamentSummary.append("\n耗材：").append(target.optString("filamentLabel")).append(" · ")
                    .append(target.optString("filamentMaterial"));
            }
            new AlertDialog.Builder(this).setTitle("确认发送打印任务")
                .setMessage(model.name + "\n目标：" + target.optString("name") + " · " + target.optString("model")
                    + "\nIP：" + target.optString("host") + filamentSummary
                    + "\n\n确认 G-code 机型、喷嘴、打印板和实际耗材匹配，平台可开始工作。")
                .setNegativeButton("取消", (d, w) -> { working.set(false); reply(id, null, new IOException("已取消发送打印")); })
                .setOnCancelListener(d -> { working.set(false); reply(id, null, new IOException("已取消发送打印")); })
                .setPositiveButton("发送打印", (d, w) -> worker.execute(() -> {
                    try {
                        if (updates.required()) throw new IOException("请先完成应用更新");
                        reply(id, printer.print(target, model, filaments, event -> event("progress", event)), null);
                    } catch (Exception e) { reply(id, null, e); }
                    finally { working.set(false); emitState(); }
                })).show();
        }
    }

    /**
     * Builds the snapshot the page renders. The printer appears without its access code, and the
     * receipt and update status come from their clients.
     */
    private JSONObject state() throws Exception {
        JSONObject state = new JSONObject()
            .put("version", BuildConfig.VERSION_NAME).put("plugin", true)
            .put("printer", binding == null ? JSONObject.NULL : publicPrinter())
            .put("busy", working.get()).put("engine", engine.publicConfig())
            .put("receipt", printer.receipt()).put("update", updates.snapshot());
        SharedPreferences preferences = getSharedPreferences("model", MODE_PRIVATE);
        String currentPath = preferences.getString("path", "");
        // The stored print job is included only if its model file still exists; missing or broken
        // JSON is skipped.
        try {
            JSONObject directJob = new JSONObject(getSharedPreferences("gcode-work", MODE_PRIVATE).getString("job", ""));
            if (modelPath(directJob.getString("id")).isFile()) state.put("printJob", directJob);
        } catch (Exception ignored) {}
        File current = new File(currentPath);
        String id = current.getName().replace(".3mf", "");
        // The current model is reported only if its stored path resolves to models/<36-char
        // id>.3mf, and its name is recorded again for openModel.
        if (id.matches("[a-fA-F0-9-]{36}") && current.isFile()
            && current.getCanonicalPath().equals(modelPath(id).getCanonicalPath())) {
            state.put("model", new JSONObject().put("id", id)
                .put("name", preferences.getString("name", "我的模型.3mf"))
                .put("sliced", preferences.getBoolean("sliced", false)));
            rememberName(id, preferences.getString("name", "我的模型.3mf"));
        } else state.put("model", JSONObject.NULL);
        String resumable = getSharedPreferences("update-resume", MODE_PRIVATE).getString("draft", "");
        try {
            JSONObject draft = new JSONObject(resumable);
            // A draft is offered when it came from a different app version or carries resumeOnce.
            // A same-version draft without the flag is left out.
            if (!BuildConfig.VERSION_NAME.equals(draft.optString("version")) || draft.optBoolean("resumeOnce")) state.put("updateDraft", draft);
        } catch (JSONException ignored) {}
        try {
            JSONObject cleared = new JSONObject(preferences.getString("clearedWork", ""));
            // Recovery is offered only while the cleared model file still exists.
            if (new File(cleared.getString("path")).isFile())
                state.put("workRecovery", new JSONObject().put("name", cleared.getString("name")));
        } catch (JSONException ignored) {}
        return state;
    }

    /**
     * Needs a non-null binding and returns a copy without accessCode, so stored codes never reach
     * the page.
     */
    private JSONObject publicPrinter() throws Exception {
        JSONObject printer = new JSONObject(binding.toString());
        printer.remove("accessCode");
        return printer;
    }

    private JSONObject modelInfo(ModelFile model) throws Exception {
        // The id is the file name without .3mf, matching the layout that modelPath creates.
        return new JSONObject().put("id", model.file.getName().replace(".3mf", ""))
            .put("name", model.name).put("sha256", model.sha256).put("sliced", model.sliced());
    }

    private File modelPath(String id) throws IOException {
        // This shape check is the only guard before the id becomes a file name, for the /model/
        // route, openModel and Upload alike. Something like "/model/../x" fails here.
        if (!id.matches("[a-fA-F0-9-]{36}")) throw new IOException("模型标识无效");
        File directory = new File(getFilesDir(), "models");
        // The models directory is created on first use.
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建模型目录");
        return new File(directory, id + ".3mf");
    }

    private ModelFile openModel(String id) throws Exception {
        File file = modelPath(id);
        if (!file.isFile()) throw new IOException("模型文件已不存在，请重新导入");
        // Models with no recorded name open under the default name.
        return ModelFile.open(file, getSharedPreferences("model-names", MODE_PRIVATE).getString(id, "我的模型.3mf"));
    }

    private void rememberName(String id, String name) {
        // apply() saves asynchronously; unlike the commit() calls elsewhere, a failed write is not
        // reported.
        getSharedPreferences("model-names", MODE_PRIVATE).edit().putString(id, name).apply();
    }

    /**
     * The .part file sits in the same directory as its target, so renameTo moves it without
     * changing directories. written is touched only on the worker.
     */
    private final class Upload implements AutoCloseable {
        final String name, sha;
        final long size;
        final boolean remember, generated;
        final File partial;
        final OutputStream out;
        long written;

        Upload(String id, String name, long size, String sha, boolean remember, boolean generated) throws Exception {
            this.name = name;
            this.size = size;
            this.sha = sha;
            this.remember = remember;
            this.generated = generated;
            File target = generated ? GeneratedFile.path(MainActivity.this, id) : modelPath(id);
            partial = new File(target.getParentFile(), id + ".part");
            out = new BufferedOutputStream(new FileOutputStream(partial));
        }
        @Override public void close() {
            // Stream errors are ignored so the partial file is always deleted; closing twice does
            // no harm.
            try { out.close(); } catch (Exception ignored) {}
            partial.delete();
        }
    }

    private void releasePreview(ModelFile model) {
        // Recycles the thumbnail once it is no longer needed and nulls it, so a second call
        // returns early.
        if (model.thumbnail == null) return;
        model.thumbnail.recycle();
        model.thumbnail = null;
    }

    private void emitState() {
        // Can be called from any thread. It does nothing before the page loads or after
        // destruction, and failures while building state are dropped.
        if (!ready || closed) return;
        try { event("state", state()); } catch (Exception ignored) {}
    }

    private void ui(Runnable action) {
        // Actions posted after destruction starts, or while finishing, are discarded.
        runOnUiThread(() -> { if (!closed && !isDestroyed() && !isFinishing()) action.run(); });
    }

    private void reply(String id, Object value, Exception error) {
        try {
            JSONObject message = new JSONObject().put("id", id).put("ok", error == null)
                .put("value", value == null ? JSONObject.NULL : value);
            // Errors without a message get a generic retry text.
            if (error != null) message.put("error", error.getMessage() == null ? "操作未完成，请重试" : error.getMessage());
            // The JSON text is spliced in as the script's argument, and the guard skips the call
            // if the page has no handler.
            evaluate("window.__lampReply&&window.__lampReply(" + message + ")");
        } catch (Exception ignored) {}
    }

    private void event(String type, Object value) {
        try {
            evaluate("window.__lampEvent&&window.__lampEvent(" + new JSONObject()
                .put("type", type).put("value", value == null ? JSONObject.NULL : value) + ")");
        } catch (Exception ignored) {}
    }

    private void evaluate(String script) {
        // ready is checked when the script runs on the main thread, so scripts queued before load
        // or after a renderer crash are dropped.
        ui(() -> { if (ready) web.evaluateJavascript(script, null); });
    }

    /**
     * Opens the external installer activity and returns a future that onActivityResult completes.
     * It fails at once unless the activity is open, in the foreground, idle and has no installer
     * pending.
     */
    CompletableFuture<Void> prepareManagedInstaller() {
        CompletableFuture<Void> result = new CompletableFuture<>();
        runOnUiThread(() -> {
            if (closed || !foreground || !updateActivityIdle || managedInstallerReady != null) {
                result.completeExceptionally(new IOException("请回到首页空闲时更新"));
                return;
            }
            managedInstallerReady = result;
            try {
                startActivityForResult(new Intent().setComponent(new ComponentName(
                    ManagedUpdateInstaller.OWNER, ManagedUpdateInstaller.OWNER + ".ManagedLampInstallActivity")), MANAGED_INSTALLER);
            } catch (Exception e) {
                managedInstallerReady = null;
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    private static WebResourceResponse response(int status, String text) {
        // Any status other than 404, such as 403, gets the "Forbidden" reason phrase.
        return new WebResourceResponse("text/plain", "UTF-8", status, status == 404 ? "Not Found" : "Forbidden",
            Map.of("Cache-Control", "no-store"), new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == MANAGED_INSTALLER) {
            // The field is cleared before completing, so a new installer request can start, and a
            // stale result with no pending future is ignored.
            CompletableFuture<Void> installerReady = managedInstallerReady;
            managedInstallerReady = null;
            if (installerReady == null) return;
            if (result == RESULT_OK) installerReady.complete(null);
            else installerReady.completeExceptionally(new IOException("设备管理安装通道尚未就绪"));
            return;
        }
        if (request == PICK && chooser != null) {
            ValueCallback<Uri[]> callback = chooser;
            chooser = null;
            Uri uri = null;
            boolean multiple = false;
            if (result == RESULT_OK && data != null) {
                // Several selected files count as a failure: the page gets null and a dialog asks
                // for one file. A single ClipData item is accepted when getData() is null.
                multiple = data.getClipData() != null && data.getClipData().getItemCount() > 1;
                if (!multiple) {
                    uri = data.getData();
                    if (uri == null && data.getClipData() != null && data.getClipData().getItemCount() == 1)
                        uri = data.getClipData().getItemAt(0).getUri();
                }
            }
            callback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            if (multiple) new AlertDialog.Builder(this).setTitle("请选择一个文件")
                .setMessage("每次仅导入一个模型或配对文件，请重新选择。").setPositiveButton("知道了", null).show();
        }
        if (request == EXPORT) {
            // The selection is cleared first, so every outcome below frees the slot for the next
            // export.
            ModelFile file = exportSelection;
            String id = modelExportReply;
            exportSelection = null;
            modelExportReply = null;
            if (file == null || id == null) { working.set(false); return; }
            // Cancelling keeps the stored model; the page gets an error reply and fresh state.
            if (result != RESULT_OK || data == null || data.getData() == null) {
                working.set(false);
                reply(id, null, new IOException("已取消保存，原模型仍保留"));
                emitState();
                return;
            }
            Uri destination = data.getData();
            worker.execute(() -> {
                try {
                    // Exports to the destination, renamed by exportDestination if needed, then
                    // replies with the model's sha256.
                    file.export(this, exportDestination(destination, file.name));
                    reply(id, new JSONObject().put("sha256", file.sha256), null);
                    event("progress", "3MF 已保存，文件写出校验一致");
                } catch (Exception e) { reply(id, null, e); }
                finally { working.set(false); emitState(); }
            });
        }
        if (request == GENERATED_EXPORT) {
            GeneratedFile file = generatedSelection;
            String id = generatedExportReply;
            generatedSelection = null; generatedExportReply = null;
            if (file == null || id == null) { working.set(false); return; }
            if (result != RESULT_OK || data == null || data.getData() == null) {
                // The prepared generated file is discarded in every outcome once the dialog
                // returns.
                file.discard(this); working.set(false);
                reply(id, null, new IOException("已取消保存，原设计仍保留")); emitState(); return;
            }
            Uri destination = data.getData();
            worker.execute(() -> {
                try {
                    file.export(this, exportDestination(destination, file.name));
                    reply(id, new JSONObject().put("sha256", file.sha256), null);
                    event("progress", "原版文件已保存");
                } catch (Exception e) { reply(id, null, e); }
                finally { file.discard(this); working.set(false); emitState(); }
            });
        }
    }

    // When the document provider appended " (n)" after the extension, move the counter before it.
    private Uri exportDestination(Uri requested, String fileName) throws IOException {
        String actual;
        // Reads the name the provider actually gave the document; any query failure keeps the
        // requested URI unchanged.
        try (Cursor cursor = getContentResolver().query(requested,
            new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            actual = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : "";
        } catch (Exception ignored) {
            return requested;
        }
        if (actual == null) return requested;
        // For example, "a.3mf" saved as "a.3mf (2)" matches with counter 2 and is renamed below to
        // "a (2).3mf". A name without this suffix is kept as is.
        Matcher completed = Pattern.compile("^" + Pattern.quote(fileName) + " \\((\\d+)\\)$").matcher(actual);
        if (!completed.matches()) return requested;
        String lower = fileName.toLowerCase(Locale.ROOT);
        // Compound extensions stay whole: ".dadakido.json" (GeneratedFile.validName) is 14
        // characters and ".gcode.3mf" is 10, so "a.gcode.3mf (1)" becomes "a (1).gcode.3mf".
        int extension = lower.endsWith(".dadakido.json") ? fileName.length() - 14
            : lower.endsWith(".gcode.3mf") ? fileName.length() - 10 : fileName.lastIndexOf('.');
        // A name with no dot, or only a leading one, has no extension to protect.
        if (extension < 1) return requested;
        String intended = fileName.substring(0, extension) + " (" + completed.group(1) + ")"
            + fileName.substring(extension);
        Uri updated;
        try {
            // If the rename fails, or the provider returns no URI, the user is asked to save again
            // instead of keeping a name with a broken extension.
            updated = DocumentsContract.renameDocument(getContentResolver(), requested, intended);
        } catch (Exception e) {
            throw new IOException("系统未保留文件扩展名，请换一个文件名重新保存", e);
        }
        if (updated == null) throw new IOException("系统未保留文件扩展名，请换一个文件名重新保存");
        return updated;
    }

    /**
     * On versions before API 33, the back press goes through the same handler as the registered
     * callback.
     */
    @Override public void onBackPressed() { handleBack(); }
    private void handleBack() {
        // A loaded page handles back itself through a navigateBack event; otherwise the activity
        // closes.
        if (ready && web != null && !closed) event("navigateBack", new JSONObject());
        else finish();
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        if (web != null) web.onResume();
        if (updates != null) updates.enteredForeground();
        // Removing the callback before posting stops a second update chain from starting.
        timer.removeCallbacks(periodicUpdate);
        timer.post(periodicUpdate);
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // The callback is registered once per foreground period; onPause unregisters it and clears
        // the field.
        if (connectivity == null || networkCallback != null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                if (foreground && updates != null) updates.check();
            }
        };
        try { connectivity.registerDefaultNetworkCallback(networkCallback); }
        catch (Exception ignored) { networkCallback = null; }
    }
    @Override protected void onPause() {
        // Cleared first, so the periodic and network checks stop before the listeners are torn
        // down.
        foreground = false;
        if (updates != null) updates.leftForeground();
        timer.removeCallbacks(periodicUpdate);
        if (web != null) web.onPause();
        if (connectivity != null && networkCallback != null) {
            try { connectivity.unregisterNetworkCallback(networkCallback); }
            catch (Exception ignored) {}
            networkCallback = null;
        }
        super.onPause();
    }
    @Override protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null)
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        // Set early so Bridge, ui() and emitState ignore anything that arrives during teardown.
        closed = true;
        ready = false;
        if (accessCodeEditor != null) { accessCodeEditor.dismiss(); accessCodeEditor = null; }
        timer.removeCallbacksAndMessages(null);
        if (updates != null) updates.close();
        if (engine != null) engine.close();
        if (printer != null) printer.close();
        // A pending installer request fails instead of waiting for a result that will never come.
        CompletableFuture<Void> pendingInstaller = managedInstallerReady;
        if (pendingInstaller != null) {
            pendingInstaller.completeExceptionally(new IOException("应用已退出"));
            managedInstallerReady = null;
        }
        // Interrupts the worker. Uploads are closed once its last task has ended, deleting their
        // partial files, so no chunk is written to a closing upload and no upload is added after.
        worker.shutdownNow();
        // The wait runs on a separate thread so the main thread does not block on the worker.
        new Thread(() -> {
            try { worker.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
            for (Upload upload : uploads.values()) upload.close();
            uploads.clear();
        }).start();
        // A pending chooser gets null so the WebView is not left waiting.
        if (chooser != null) chooser.onReceiveValue(null);
        if (web != null) {
            // The bridge is removed and a blank page loaded before destroy, so no more page script
            // can reach the activity.
            web.removeJavascriptInterface("LampNative");
            web.stopLoading();
            web.loadUrl("about:blank");
            web.destroy();
        }
        super.onDestroy();
    }
}
