/*
 * Drives printer actions end to end: each test starts a StandInPrinter and a LampHost, then calls
 * bridge actions whose replies carry ok with either value or error. Synchronous actions go through
 * call. Printing goes through post, a click in the confirmation dialog and reply, so that order
 * matters. binding reads the serial and access code from the running printer, so start must come
 * first, and stop tears both down after every test. The printer's model code decides both the
 * reported model and the upload path: P1S over FTPS into cache/, or P2S through a tunnel into
 * emmc/.
 */
package com.fendatix.lampshade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The printer jobs through MainActivity's bridge, against the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterJobsTest {
    private StandInPrinter printer;
    private LampHost host;

    private void start(String modelCode) throws Exception {
        printer = StandInPrinter.sample(modelCode).start();
        host = LampHost.start();
    }

    /**
     * startBlockerRules never calls start, so either field may still be null here.
     */
    @After public void stop() {
        if (host != null) host.controller.pause().stop().destroy();
        if (printer != null) printer.close();
    }

    /**
     * The serial and access code come from the running printer so that the bind succeeds; tests
     * put over single fields to provoke refusals.
     */
    private JSONObject binding(String model) throws Exception {
        return new JSONObject().put("host", "192.168.77.10").put("serialNumber", printer.serial)
            .put("accessCode", printer.accessCode).put("model", model).put("nozzleDiameter", "0.4");
    }

    /**
     * Asserts ok with the whole reply as the failure message, so a refused action shows its error.
     */
    private JSONObject value(String action, JSONObject value) throws Exception {
        JSONObject reply = host.call(action, value);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply;
    }

    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        return reply.getString("error");
    }

    /**
     * optJSONObject gives null once nothing is bound, which the unbind check relies on.
     */
    private JSONObject printer() throws Exception { return host.call("init", null).getJSONObject("value").optJSONObject("printer"); }

    @Test public void discoverFindsThePrinter() throws Exception {
        start("C12");
        JSONObject found = value("discover", null).getJSONArray("value").getJSONObject(0);
        assertEquals("192.168.77.10", found.getString("host"));
        assertEquals(printer.serial, found.getString("serialNumber"));
        assertEquals("P1S", found.getString("model"));
    }

    @Test public void bindStatusFilamentAndUnbind() throws Exception {
        start("C12");
        JSONObject bound = value("bindPrinter", binding("P1S")).getJSONObject("value");
        // The bind reply leaves the access code out.
        assertFalse(bound.has("accessCode"));
        // tray_now is tray 1, the PETG.
        assertEquals(1, bound.getInt("filamentTray"));
        assertEquals("PETG", printer().getString("filamentMaterial"));

        // Each refusal changes one field: a public address, a code of four characters instead of
        // eight, and an access code that does not match the printer.
        assertEquals("请输入打印机的局域网 IPv4 地址", error(host.call("bindPrinter", binding("P1S").put("host", "8.8.8.8"))));
        assertEquals("请输入打印机屏幕上的 8 位 Access Code", error(host.call("bindPrinter", binding("P1S").put("accessCode", "1234"))));
        assertFalse(host.call("bindPrinter", binding("P1S").put("accessCode", "87654321").put("name", "别的")).getBoolean("ok"));
        // The bound printer's certificate is kept, and a printer showing another one is refused.
        assertEquals(StandInKey.certificateSha256(), bound.getString("certificateSha256"));
        // A 64-hex-digit fingerprint that is not the printer's is refused; the comparison with
        // printer() then shows that no failed bind altered the stored binding.
        assertFalse(host.call("bindPrinter", binding("P1S").put("certificateSha256", "ab".repeat(32)).put("name", "别的")).getBoolean("ok"));
        assertEquals(bound.toString(), printer().toString());

        JSONObject status = value("printerStatus", new JSONObject().put("serialNumber", printer.serial).put("host", "192.168.77.10"))
            .getJSONObject("value");
        assertEquals("IDLE", status.getString("gcode_state"));
        assertEquals(3, status.getJSONArray("filaments").length());
        // A status request must name the bound serial and host; a different serial or a different
        // host gets the printer-changed error.
        assertEquals("打印机已变化，请重新打开设备页面", error(host.call("printerStatus",
            new JSONObject().put("serialNumber", "01P00C000000002").put("host", "192.168.77.10"))));
        assertEquals("打印机已变化，请重新打开设备页面", error(host.call("printerStatus",
            new JSONObject().put("serialNumber", printer.serial).put("host", "192.168.77.11"))));

        JSONObject ams = new JSONObject().put("serialNumber", printer.serial).put("filamentSource", "ams").put("filamentTray", 0);
        assertEquals("PLA", value("selectPrinterFilament", ams).getJSONObject("value").getString("filamentMaterial"));
        // put mutates ams in place, so this reuses the same request with tray 2, a slot the sample
        // leaves empty.
        assertEquals("所选 AMS 卡槽没有耗材，请重新选择", error(host.call("selectPrinterFilament", ams.put("filamentTray", 2))));
        JSONObject external = value("selectPrinterFilament", new JSONObject().put("serialNumber", printer.serial)
            .put("filamentSource", "external").put("filamentMaterial", "ABS").put("filamentColor", "#112233")).getJSONObject("value");
        assertEquals(-1, external.getInt("filamentTray"));

        value("unbindPrinter", null);
        assertEquals(null, printer());
    }

    @Test public void reviewPrint() throws Exception {
        start("C12");
        value("bindPrinter", binding("P1S"));
        String id = host.importModel(Models.sliced("P1S", "0.4", "PETG"), "杯.gcode.3mf").getJSONObject("value").getString("id");
        JSONObject review = value("reviewPrint", new JSONObject().put("id", id)).getJSONObject("value");
        assertTrue(review.getBoolean("canStart"));
        // The single PETG channel maps onto tray 1, the sample's PETG tray.
        assertEquals("[1]", review.getJSONArray("amsMapping").toString());
        assertEquals("PETG", review.getJSONArray("filaments").getJSONObject(0).getString("filamentMaterial"));

        String other = host.importModel(Models.sliced("X1 Carbon", "0.4", "PETG"), "x.gcode.3mf").getJSONObject("value").getString("id");
        // A file sliced for another model, and in the next case one sliced for a 0.6 nozzle
        // against the binding's 0.4, cannot start.
        assertEquals("G-code 机型与已连接打印机不一致，请按 P1S 重新生成 G-code",
            error(host.call("reviewPrint", new JSONObject().put("id", other))));
        String nozzle = host.importModel(Models.sliced("P1S", "0.6", "PETG"), "n.gcode.3mf").getJSONObject("value").getString("id");
        assertEquals("G-code 喷嘴与打印机配置不一致，请核对实际喷嘴后重新配置",
            error(host.call("reviewPrint", new JSONObject().put("id", nozzle))));
    }

    /** Prints the model to the bound stand-in through the confirmation dialog; returns the reply. */
    private JSONObject print(String id) throws Exception {
        // post returns a request id at once; the reply only arrives after the send button in the
        // dialog is clicked.
        String request = host.post("print", new JSONObject().put("id", id));
        host.awaitDialog(20_000);
        assertTrue(host.click("发送打印", null));
        return host.reply(request, 60_000);
    }

    private void printsWhole(String modelCode, String model, String folder) throws Exception {
        start(modelCode);
        value("bindPrinter", binding(model));
        byte[] bytes = Models.sliced(model, "0.4", "PETG");
        String id = host.importModel(bytes, "杯.gcode.3mf").getJSONObject("value").getString("id");
        JSONObject receipt = print(id).getJSONObject("value");
        assertEquals("confirmed", receipt.getString("state"));
        assertTrue(host.events("progress").contains("正在上传 G-code 文件…"));
        // The file the printer received under folder plus remoteName must equal the imported bytes
        // exactly.
        assertArrayEquals(bytes, Files.readAllBytes(new File(printer.storage, folder + receipt.getString("remoteName")).toPath()));
    }

    @Test public void printsThroughFtps() throws Exception { printsWhole("C12", "P1S", "cache/"); }

    @Test public void printsThroughTunnel() throws Exception { printsWhole("N7", "P2S", "emmc/"); }

    @Test public void receiptBlocksUntilReviewedOrFinished() throws Exception {
        start("C12");
        // finishAfter is 300 and pass(600) below waits twice that, so by the status call the
        // printer reports FINISH.
        printer.finishAfter = 300;
        value("bindPrinter", binding("P1S"));
        String id = host.importModel(Models.sliced("P1S", "0.4", "PETG"), "杯.gcode.3mf").getJSONObject("value").getString("id");
        assertEquals("confirmed", print(id).getJSONObject("value").getString("state"));
        host.pass(600);
        // An empty serialNumber is still accepted and answers with the bound printer's state.
        JSONObject status = new JSONObject().put("serialNumber", "");
        assertEquals("FINISH", value("printerStatus", status).getJSONObject("value").getString("gcode_state"));
        // After the printer has finished, the stored receipt reads completed.
        assertEquals("completed", host.call("init", null).getJSONObject("value").getJSONObject("receipt").getString("state"));

        // Writing an uncertain receipt straight into the print-receipt preferences stands for an
        // unresolved earlier job, which must block a new print.
        host.activity.getSharedPreferences("print-receipt", 0).edit().putString("last", new JSONObject()
            .put("remoteName", "lampshade-old.gcode.3mf").put("serialNumber", printer.serial).put("state", "uncertain").toString()).commit();
        assertEquals("上次任务尚未确认是否结束，请核对上次任务后再开始新任务",
            error(host.call("print", new JSONObject().put("id", id))));
        // Releasing the block takes two confirmations in dialogs, and the posted request answers
        // true only after both have been clicked.
        String request = host.post("reviewReceipt", null);
        host.idle();
        assertTrue(host.click("允许新任务", null));
        assertTrue(host.click("已核对，解除限制", null));
        assertTrue(host.reply(request, 5000).getBoolean("value"));
        assertEquals("reviewed", host.call("init", null).getJSONObject("value").getJSONObject("receipt").getString("state"));
        assertEquals("confirmed", print(id).getJSONObject("value").getString("state"));
    }

    @Test public void startBlockerRules() {
        // An empty state means no status was received, pause in lower case still counts as busy,
        // and an unknown state such as OFFLINE gets a message that names it.
        assertEquals("未收到打印机状态，暂不发送打印任务", PrintReceiptPolicy.startBlocker(""));
        assertEquals("打印机正在执行或暂停任务，请结束后再开始新任务", PrintReceiptPolicy.startBlocker("pause"));
        assertEquals("打印机回报状态 OFFLINE，尚未确认可以开始新任务，请检查设备状态", PrintReceiptPolicy.startBlocker("OFFLINE"));
        // An empty string means nothing blocks; finish and FAILED show that case does not matter.
        for (String ready : new String[]{"IDLE", "finish", "FAILED"}) assertEquals("", PrintReceiptPolicy.startBlocker(ready));
    }
}
