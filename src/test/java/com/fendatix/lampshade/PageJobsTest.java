package com.fendatix.lampshade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.widget.Button;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page and the jobs on local files, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    private static final JSONObject DRAFT = draft();
    private LampHost host;
    private final byte[] design;

    public PageJobsTest() throws Exception { design = Models.design(); }

    @Before public void start() throws Exception { host = LampHost.start(); }
    @After public void stop() { host.controller.pause().stop().destroy(); }

    private static JSONObject draft() {
        try { return new JSONObject().put("version", "0.4.90").put("project", new JSONObject()); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    private String imported() throws Exception {
        return host.importModel(design, "灯.3mf").getJSONObject("value").getString("id");
    }

    private JSONObject state() throws Exception { return host.call("init", null).getJSONObject("value"); }

    private static void assertRefused(String message, JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        assertEquals(message, reply.getString("error"));
    }

    @Test public void pageIsServed() throws Exception {
        var page = host.fetch("/index.html");
        assertEquals("text/html", page.getMimeType());
        try (InputStream in = page.getData()) { assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("__lampReply")); }
        assertEquals(403, host.fetch("/../index.html").getStatusCode());
        assertEquals(404, host.fetch("/index.txt").getStatusCode());
        try (InputStream in = host.fetch("/model/" + imported()).getData()) { assertArrayEquals(design, in.readAllBytes()); }
    }

    @Test public void savingModels() throws Exception {
        String id = imported();
        assertEquals(id, state().getJSONObject("model").getString("id"));
        String token = host.call("beginModel", new JSONObject().put("name", "坏.3mf").put("size", design.length)
            .put("sha256", "0".repeat(64))).getJSONObject("value").getString("token");
        host.call("modelChunk", new JSONObject().put("token", token).put("offset", 0)
            .put("data", java.util.Base64.getEncoder().encodeToString(design)));
        assertRefused("模型文件校验失败", host.call("finishModel", new JSONObject().put("token", token)));
        assertArrayEquals(new String[]{id + ".3mf"}, new File(host.activity.getFilesDir(), "models").list());

        token = host.call("beginModel", new JSONObject().put("name", "a.3mf").put("size", 9).put("sha256", "0".repeat(64)))
            .getJSONObject("value").getString("token");
        assertRefused("另一个模型尚在保存，请重新打开工作台后重试",
            host.call("beginModel", new JSONObject().put("name", "b.3mf").put("size", 9).put("sha256", "0".repeat(64))));
        assertTrue(host.call("abortModel", new JSONObject().put("token", token)).getBoolean("value"));
        assertTrue(host.call("beginModel", new JSONObject().put("name", "b.3mf").put("size", 9).put("sha256", "0".repeat(64))).getBoolean("ok"));
    }

    @Test public void exportModel() throws Exception {
        String id = imported();
        File out = new File(host.activity.getCacheDir(), "out.3mf");
        String request = host.post("exportModel", new JSONObject().put("id", id));
        ShadowActivity.IntentForResult picker = host.started(5000);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        host.answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertEquals(Models.hex("SHA-256", design), host.reply(request, 10_000).getJSONObject("value").getString("sha256"));
        assertArrayEquals(design, Files.readAllBytes(out.toPath()));

        request = host.post("exportModel", new JSONObject().put("id", id));
        host.answer(host.started(5000), Activity.RESULT_CANCELED, null);
        assertRefused("已取消保存，原模型仍保留", host.reply(request, 5000));
        assertFalse(state().getBoolean("busy"));
    }

    @Test public void shareModel() throws Exception {
        String id = imported();
        assertTrue(host.call("shareModel", new JSONObject().put("id", id)).getBoolean("ok"));
        Intent send = host.started(5000).intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        try (InputStream in = host.activity.getContentResolver().openInputStream(uri)) { assertArrayEquals(design, in.readAllBytes()); }
        try (Cursor cursor = host.activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("灯.3mf", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(design.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test public void clearAndRestoreWork() throws Exception {
        String id = imported();
        JSONObject cleared = host.call("clearWork", new JSONObject().put("draft", DRAFT)).getJSONObject("value");
        assertTrue(cleared.isNull("model"));
        assertEquals("灯.3mf", cleared.getJSONObject("workRecovery").getString("name"));
        JSONObject preview = host.call("restoreWork", null).getJSONObject("value");
        assertEquals(id, preview.getJSONObject("recoveryModel").getString("id"));
        assertTrue(preview.isNull("model"));
        assertEquals(id, host.call("commitRestoreWork", new JSONObject().put("id", id)).getJSONObject("value")
            .getJSONObject("model").getString("id"));
        assertRefused("请先清除当前作品，再恢复上次作品", host.call("restoreWork", null));
    }

    @Test public void generatedFileExport() throws Exception {
        byte[] data = "{\"shade\":1}".getBytes(StandardCharsets.UTF_8);
        String token = host.call("beginGeneratedFile", new JSONObject().put("name", "灯罩.dadakido.json").put("size", data.length)
            .put("sha256", Models.hex("SHA-256", data))).getJSONObject("value").getString("token");
        host.call("modelChunk", new JSONObject().put("token", token).put("offset", 0)
            .put("data", java.util.Base64.getEncoder().encodeToString(data)));
        String id = host.call("finishGeneratedFile", new JSONObject().put("token", token)).getJSONObject("value").getString("id");
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        String request = host.post("exportGeneratedFile", new JSONObject().put("id", id));
        ShadowActivity.IntentForResult picker = host.started(5000);
        assertEquals("application/json", picker.intent.getType());
        host.answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.documents/1")));
        assertTrue(host.reply(request, 10_000).getBoolean("ok"));
        // The provider's " (1)" after the compound extension is moved before it.
        assertEquals("灯罩 (1).dadakido.json", Documents.renamed);
        assertArrayEquals(data, Files.readAllBytes(Documents.file.toPath()));
        // The worker discards the prepared file after it has replied.
        File prepared = GeneratedFile.path(host.activity, id);
        assertTrue(host.await(() -> !prepared.exists(), 5000));
    }

    /** A document provider that saves a second "灯罩.dadakido.json" as "灯罩.dadakido.json (1)". */
    public static final class Documents extends ContentProvider {
        static String renamed;
        static File file;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME});
            cursor.addRow(new Object[]{"灯罩.dadakido.json (1)"});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            file = new File(getContext().getCacheDir(), "document");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            renamed = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, Uri.parse("content://test.documents/2"));
            return out;
        }
        @Override public String getType(Uri uri) { return "application/json"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static byte[] direct(String gcode, String declared) throws Exception {
        Map<String, String> entries = Models.base();
        entries.put("Metadata/plate_1.gcode", gcode);
        entries.put("Metadata/plate_1.gcode.md5", Models.hex("MD5", declared.getBytes(StandardCharsets.UTF_8)));
        entries.put("Metadata/project_settings.config", new JSONObject().put("printer_model", "Bambu Lab P1S")
            .put("nozzle_diameter", new JSONArray().put("0.4")).put("filament_type", new JSONArray().put("PLA")).toString());
        entries.put("Metadata/fendatix_direct.json", new JSONObject().put("version", 1).put("source", "pad8-original")
            .put("sourceSha256", Models.hex("SHA-256", declared.getBytes(StandardCharsets.UTF_8))).put("printerModel", "Bambu Lab P1S")
            .put("nozzle", "0.4").put("materials", new JSONArray().put("PLA")).put("gcodeBytes", declared.length()).toString());
        return Models.zip(entries);
    }

    @Test public void directGcodeJob() throws Exception {
        String gcode = Models.gcode(), source = Models.hex("SHA-256", gcode.getBytes(StandardCharsets.UTF_8));
        JSONObject model = host.importModel(direct(gcode, gcode), "直出.gcode.3mf").getJSONObject("value");
        JSONObject job = new JSONObject().put("id", model.getString("id")).put("sha256", model.getString("sha256")).put("sourceSha256", source);
        assertTrue(host.call("registerPrintJob", job).getBoolean("ok"));
        assertEquals(model.getString("id"), state().getJSONObject("printJob").getString("id"));
        String generated = host.call("prepareGcodeExport", job).getJSONObject("value").getString("id");
        assertArrayEquals(gcode.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(GeneratedFile.path(host.activity, generated).toPath()));
        assertFalse(host.call("clearPrintJob", null).getJSONObject("value").has("printJob"));

        JSONObject changed = host.importModel(direct(gcode.replace("G28", "G29"), gcode), "改.gcode.3mf").getJSONObject("value");
        assertRefused("G-code 指令字节校验失败", host.call("registerPrintJob", new JSONObject().put("id", changed.getString("id"))
            .put("sha256", changed.getString("sha256")).put("sourceSha256", source)));
    }

    @Test public void updateActivityAndCloseApp() throws Exception {
        assertRefused("更新前的工作进度尚未保存", host.call("setUpdateActivity", new JSONObject().put("idle", true)));
        assertTrue(host.call("setUpdateActivity", new JSONObject().put("idle", true).put("draft", DRAFT)).getBoolean("ok"));
        String token = host.call("beginModel", new JSONObject().put("name", "a.3mf").put("size", 9).put("sha256", "0".repeat(64)))
            .getJSONObject("value").getString("token");
        assertRefused("当前操作完成后再退出", host.call("closeApp", new JSONObject().put("draft", DRAFT)));
        host.call("abortModel", new JSONObject().put("token", token));
        assertTrue(host.call("closeApp", new JSONObject().put("draft", DRAFT)).getBoolean("ok"));
        assertTrue(host.activity.isFinishing());
        assertTrue(new JSONObject(host.activity.getSharedPreferences("update-resume", 0).getString("draft", "")).getBoolean("resumeOnce"));
    }

    @Test public void backChooserAndRendererCrash() throws Exception {
        host.call("init", null);
        host.activity.onBackPressed();
        host.idle();
        assertEquals(1, host.events("navigateBack").size());

        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> callback = picked::set;
        Uri one = Uri.parse("content://picker/1"), two = Uri.parse("content://picker/2");
        shadowOf(host.web()).getWebChromeClient().onShowFileChooser(host.web(), callback, null);
        host.answer(host.started(5000), Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, picked.get());
        shadowOf(host.web()).getWebChromeClient().onShowFileChooser(host.web(), callback, null);
        Intent several = new Intent();
        several.setClipData(new ClipData("文件", new String[]{"*/*"}, new ClipData.Item(one)));
        several.getClipData().addItem(new ClipData.Item(two));
        host.answer(host.started(5000), Activity.RESULT_OK, several);
        assertNull(picked.get());
        assertNotNull(LampHost.find(LampHost.dialog().getWindow().getDecorView(), android.widget.TextView.class, "请选择一个文件"));

        host.call("beginModel", new JSONObject().put("name", "a.3mf").put("size", 9).put("sha256", "0".repeat(64)));
        shadowOf(host.web()).getWebViewClient().onRenderProcessGone(host.web(), null);
        Button reopen = LampHost.find(host.activity.findViewById(android.R.id.content), Button.class, "重新打开工坊");
        host.pass(300);
        assertTrue(reopen.isEnabled());
        assertEquals(0, new File(host.activity.getFilesDir(), "models").list((d, n) -> n.endsWith(".part")).length);
    }
}
