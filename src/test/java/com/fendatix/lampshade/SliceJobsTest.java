/*
 * Drives pairing with a StandInSlicer, and slicing through LampHost's bridge. Each test starts
 * with the slicer running and a design model imported, so design holds that model's id. Tests pair
 * first, then slice with settings, a valid baseline from which single keys are changed. The
 * slicer's counters requests, downloads and ranges show which calls actually reached it.
 */
package com.fendatix.lampshade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pairing and slicing through MainActivity's bridge, against the stand-in slicing computer. */
@RunWith(RobolectricTestRunner.class)
public class SliceJobsTest {
    private StandInSlicer slicer;
    private LampHost host;
    private String design;

    @Before public void start() throws Exception {
        slicer = new StandInSlicer();
        host = LampHost.start();
        design = host.importModel(Models.design(), "杯.3mf").getJSONObject("value").getString("id");
    }

    @After public void stop() {
        host.controller.pause().stop().destroy();
        slicer.close();
    }

    private JSONObject engine() throws Exception { return host.call("init", null).getJSONObject("value").getJSONObject("engine"); }

    static JSONObject settings() throws Exception {
        return new JSONObject().put("printerModel", "P1S").put("nozzle", "0.4").put("material", "PLA").put("bed", "Textured PEI Plate")
            .put("layerHeight", "0.20").put("infill", "15").put("support", "none").put("seam", "aligned");
    }

    private JSONObject slice(JSONObject settings) throws Exception {
        return host.call("slice", new JSONObject().put("id", design).put("settings", settings));
    }

    private void pair() throws Exception { assertTrue(host.call("pairEngine", new JSONObject().put("pair", slicer.pairing())).getBoolean("ok")); }

    @Test public void pairEngine() throws Exception {
        JSONObject pairing = new JSONObject(slicer.pairing());
        // The three refused pairings are malformed JSON, a public host and a foreign certificate
        // fingerprint; each copy starts from the original pairing so the edits do not pile up.
        for (String refused : new String[]{"{not json", new JSONObject(pairing.toString()).put("host", "8.8.8.8").toString(),
            new JSONObject(pairing.toString()).put("certificateSha256", "ab".repeat(32)).toString()}) {
            assertFalse(host.call("pairEngine", new JSONObject().put("pair", refused)).getBoolean("ok"));
            assertFalse(engine().getBoolean("configured"));
        }
        pair();
        assertEquals("工坊切片电脑（替身）", engine().getString("name"));
        assertEquals("https://192.168.77.10:8765", engine().getString("url"));
    }

    @Test public void sliceGivesAPrintableModel() throws Exception {
        pair();
        int before = slicer.requests.get();
        // A 0.20 layer height exceeds what a 0.2 nozzle allows.
        assertEquals("层高超过所选喷嘴的建议上限，请减小层高", slice(settings().put("nozzle", "0.2")).getString("error"));
        assertEquals("普通支撑不能使用树状样式或仅关键区域，请重新选择",
            slice(settings().put("support", "normal(auto)").put("supportStyle", "tree_slim")).getString("error"));
        // Equal counts prove that both invalid settings were refused before any request reached
        // the slicer.
        assertEquals(before, slicer.requests.get());

        JSONObject result = slice(settings()).getJSONObject("value");
        assertTrue(host.events("progress").contains("正在提交真实切片任务…"));
        // The sliced file name comes from the design's 杯.3mf with .gcode inserted.
        assertEquals("杯.gcode.3mf", result.getString("fileName"));
        try (StandInPrinter printer = StandInPrinter.sample("C12").start()) {
            assertTrue(host.call("bindPrinter", new JSONObject().put("host", "192.168.77.10").put("serialNumber", printer.serial)
                .put("accessCode", printer.accessCode).put("model", "P1S")).getBoolean("ok"));
            host.call("selectPrinterFilament", new JSONObject().put("serialNumber", printer.serial).put("filamentSource", "ams").put("filamentTray", 0));
            // The sliced result, reviewed by its nativeId against a bound P1S with tray 0 chosen,
            // must be startable.
            JSONObject review = host.call("reviewPrint", new JSONObject().put("id", result.getString("nativeId"))).getJSONObject("value");
            assertTrue(review.getBoolean("canStart"));
        }
    }

    @Test public void tokenResumeAndCache() throws Exception {
        pair();
        // Changing the slicer's token invalidates the paired one; the slice must fail after
        // exactly one request and within 3 seconds, with an error that mentions pairing.
        slicer.token = "0".repeat(64);
        int before = slicer.requests.get();
        long started = System.currentTimeMillis();
        assertTrue(slice(settings()).getString("error").contains("配对"));
        assertEquals(before + 1, slicer.requests.get());
        assertTrue(System.currentTimeMillis() - started < 3000);
        pair();

        // The next download is cut at byte 100, so the app must resume with a Range of bytes=100-
        // and afterwards keep no .slice.part file.
        slicer.cutNextDownloadAt = 100;
        JSONObject result = slice(settings()).getJSONObject("value");
        assertTrue(slicer.ranges.toString(), slicer.ranges.contains("bytes=100-"));
        File cached = new File(host.activity.getFilesDir(), "models/" + result.getString("nativeId") + ".3mf");
        // The cached model is stored under models/ by nativeId, and its SHA-256 matches the
        // reported digest.
        assertEquals(result.getString("sha256"), ModelFile.digest(cached, "SHA-256"));
        assertFalse(new File(host.activity.getFilesDir(), "models/" + result.getString("nativeId") + ".slice.part").exists());

        int downloads = slicer.downloads.get();
        // Identical settings give the same nativeId again without another download, so the cache
        // is reused.
        assertEquals(result.getString("nativeId"), slice(settings()).getJSONObject("value").getString("nativeId"));
        assertEquals(downloads, slicer.downloads.get());
        assertTrue(Files.size(cached.toPath()) > 0);
    }
}
