/*
 * Finds printers on the local network with an SSDP M-SEARCH probe and multicast replies, validates
 * the settings a user binds to one printer, and talks to that printer over TLS MQTT for status and
 * commands. A print runs in this order: validate the binding and the G-code, open a Session, wait
 * for a full status push, check start blockers, upload the file by FTPS or a tunnel, save a
 * receipt, publish the print command, then poll status until the task appears. The receipt in
 * SharedPreferences is the state shared across calls: status() and review() reconcile it with the
 * printer's report, and an unresolved receipt blocks new prints. close() can run from another
 * thread and aborts every socket, session, tunnel and FTP connection registered in operations.
 */
package com.fendatix.lampshade;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local-network client for printers: SSDP discovery, MQTT status and commands, file upload and a persisted print receipt. */
final class BambuLanClient implements AutoCloseable {
    /**
     * Search target written into the M-SEARCH probe; parsePacket also accepts a reply whose NT or
     * ST header equals it, ignoring case.
     */
    private static final String SERVICE = "urn:bambulab-com:device:3dprinter:1";
    /**
     * The only model names validateConnection accepts; parsePacket maps discovery codes onto these
     * same strings, and machineMatches compares against them.
     */
    static final String[] MODELS = {
            "A1 mini", "A1", "P1P", "P1S", "X1", "X1 Carbon", "X1E", "P2S", "H2D", "H2D Pro", "H2S", "H2C"
    };
    private final Context context;
    /**
     * Everything that can block on the network (discovery sockets, Sessions, tunnels, FTP
     * disconnect hooks) is added here while in use, so close() on another thread can abort it; a
     * concurrent set because workers add and remove entries while close() iterates.
     */
    private final Set<AutoCloseable> operations = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because it is written by close() and read by discover's loop and Session.connect on
     * other threads; once set it is never cleared, so the client cannot be reused.
     */
    private volatile boolean closed;

    BambuLanClient(Context context) {
        // The application context is kept so the client does not hold on to whichever component
        // created it.
        this.context = context.getApplicationContext();
    }

    @Override
    public void close() {
        // Set before closing operations so a discover loop woken by its closed socket stops
        // instead of retrying.
        closed = true;
        for (AutoCloseable operation : operations) {
            try {
                // Closing a socket or MQTT client makes the thread blocked on it fail, which is
                // how a running discover, status or print is cancelled; errors are ignored so one
                // failure does not stop the rest.
                operation.close();
            } catch (Exception ignored) {
            }
        }
        operations.clear();
    }

    /**
     * Receives the user-visible step messages print() emits, on the thread that calls print().
     */
    interface Progress {
        void update(String status);
    }

    /**
     * Listens on both discovery ports for about six seconds after one probe and returns one entry
     * per serial number; an empty list means nothing answered, while failing to bind any port
     * throws.
     */
    List<JSONObject> discover() throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Without a multicast lock Android Wi-Fi may drop multicast packets; a missing WifiManager
        // just skips the lock.
        WifiManager.MulticastLock lock = wifi == null
                ? null : wifi.createMulticastLock("lampshade-discovery");
        List<MulticastSocket> sockets = new ArrayList<>();
        Map<String, JSONObject> result = new LinkedHashMap<>();
        InetAddress group = InetAddress.getByName("239.255.255.250");
        try {
            if (lock != null) {
                // Non-reference-counted so the single release in finally always frees it, however
                // many acquire calls were made.
                lock.setReferenceCounted(false);
                lock.acquire();
            }
            // Each port is tried on its own; a port that cannot be bound or joined is closed and
            // skipped, and only losing both aborts discovery.
            for (int port : new int[]{1990, 2021}) {
                MulticastSocket socket = new MulticastSocket(null);
                try {
                    // Address reuse must be set before bind, which is why the socket is created
                    // unbound with null.
                    socket.setReuseAddress(true);
                    socket.setBroadcast(true);
                    socket.bind(new InetSocketAddress(port));
                    socket.joinGroup(group);
                    // Short receive timeout so the loop alternates between sockets: with two
                    // sockets and no traffic, each round takes about 440 ms, and closed, the
                    // deadline and interruption are rechecked between rounds.
                    socket.setSoTimeout(220);
                    sockets.add(socket);
                    operations.add(socket);
                } catch (IOException ignored) {
                    socket.close();
                }
            }
            if (sockets.isEmpty()) {
                throw new IOException("无法监听设备广播，请检查局域网连接");
            }
            byte[] probe = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1990\r\n"
                    + "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + SERVICE + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            // The probe is sent once, from the first socket that bound, to the group on port 1990;
            // later replies on either socket are all collected.
            sockets.get(0).send(new DatagramPacket(probe, probe.length, group, 1990));
            long deadline = System.currentTimeMillis() + 6000;
            while (!closed && System.currentTimeMillis() < deadline
                    && !Thread.currentThread().isInterrupted()) {
                for (MulticastSocket socket : sockets) {
                    byte[] buffer = new byte[4096];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        // Other multicast traffic also arrives here; parsePacket returns null for
                        // anything that is not a printer, and only a timeout is caught, so any
                        // other receive error ends discovery with an exception.
                        socket.receive(packet);
                        JSONObject printer = parsePacket(packet);
                        if (printer != null) {
                            // Keyed by serial, so repeated announcements replace the earlier entry
                            // while keeping its first-seen position in the list.
                            result.put(printer.getString("serialNumber"), printer);
                        }
                    } catch (SocketTimeoutException ignored) {
                    }
                }
            }
            return new ArrayList<>(result.values());
        } finally {
            // Sockets are closed and unregistered on every exit path, including the exception
            // thrown when close() shuts them mid-receive.
            for (MulticastSocket socket : sockets) {
                socket.close();
                operations.remove(socket);
            }
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    /**
     * Returns a copy of the input with host trimmed and serial upper-cased; the input itself is
     * never changed, so fields added later (such as the certificate fingerprint) land in the copy.
     */
    static JSONObject validateConnection(JSONObject input) throws Exception {
        JSONObject result = new JSONObject(input.toString());
        String host = input.optString("host").trim();
        // Only dotted IPv4 in private ranges is accepted, which rules out host names and public
        // addresses.
        if (!privateIp(host)) {
            throw new IOException("请输入打印机的局域网 IPv4 地址");
        }
        if (!input.optString("serialNumber").matches("[A-Za-z0-9_-]{6,64}")) {
            throw new IOException("打印机序列号无效");
        }
        if (!input.optString("accessCode").matches("[A-Za-z0-9]{8}")) {
            throw new IOException("请输入打印机屏幕上的 8 位 Access Code");
        }
        if (!Arrays.asList(MODELS).contains(input.optString("model"))) {
            throw new IOException("请选择打印机型号");
        }
        // An absent nozzle diameter counts as 0.4, the same default validateModel uses when it
        // compares against the G-code.
        if (!List.of("0.2", "0.4", "0.6", "0.8")
                .contains(input.optString("nozzleDiameter", "0.4"))) {
            throw new IOException("请选择实际安装的喷嘴");
        }
        result.put("host", host);
        result.put("serialNumber", input.getString("serialNumber").toUpperCase(Locale.ROOT));
        return result;
    }

    /**
     * Adds filament material and source checks to validateConnection; absent values default to PLA
     * and ams before they are checked.
     */
    static JSONObject validate(JSONObject input) throws Exception {
        JSONObject result = validateConnection(input);
        if (!PrinterFilaments.MATERIALS.contains(input.optString("filamentMaterial", "PLA"))) {
            throw new IOException("请选择实际耗材");
        }
        if (!List.of("external", "ams").contains(input.optString("filamentSource", "ams"))) {
            throw new IOException("请选择耗材来源");
        }
        return result;
    }

    /**
     * Opens a short-lived session, waits up to 8 s for a full status push, updates the stored
     * receipt from it and returns the printer report plus described filaments; a report without
     * gcode_state means nothing usable arrived and throws.
     */
    JSONObject status(JSONObject input) throws Exception {
        try (Session session = new Session(validateConnection(input))) {
            session.connect();
            // The second argument demands a full push_status rather than a partial update, so the
            // filament and task fields are complete.
            JSONObject status = session.status(8000, true);
            if (!status.has("gcode_state")) {
                throw new IOException("未收到打印机状态，请确认设备在线、局域网模式和 Access Code 后刷新");
            }
            // Runs before returning so a receipt for a task the printer has since finished or
            // stopped moves on even when the caller only wanted status.
            reconcileReceipt(input, status);
            // The certificate this connection trusted, which a new binding keeps.
            return status.put("filaments", PrinterFilaments.describe(status))
                    .put("certificateSha256", session.binding.getString("certificateSha256"));
        }
    }

    /**
     * Throws the same message a print would if the printer is busy or the last receipt is
     * unresolved; returns normally when a print may start.
     */
    void preparePrint(JSONObject input) throws Exception {
        requireCanStart(input, status(input));
    }

    /**
     * Returns an empty string when a print may start, otherwise the user message; the printer
     * state is checked first, and the receipt is only reconciled and consulted when the printer
     * itself is idle enough.
     */
    private String startBlocker(JSONObject input, JSONObject status) throws Exception {
        String blocker = PrintReceiptPolicy.startBlocker(status.optString("gcode_state"));
        if (!blocker.isEmpty()) {
            return blocker;
        }
        // Reconciling before receiptBlocks lets a receipt the printer has just resolved stop
        // blocking within this same call.
        reconcileReceipt(input, status);
        return receiptBlocks()
                ? "上次任务尚未确认是否结束，请核对上次任务后再开始新任务" : "";
    }

    private void requireCanStart(JSONObject input, JSONObject status) throws Exception {
        String blocker = startBlocker(input, status);
        if (!blocker.isEmpty()) {
            throw new IOException(blocker);
        }
    }

    /**
     * Decided from the stored receipt alone, with no network access.
     */
    boolean receiptBlocks() {
        JSONObject receipt = receipt();
        return PrintReceiptPolicy.blocks(
                receipt.optString("state"), receipt.optString("remoteName"));
    }

    /**
     * Synchronized with saveReceipt and clearReceipt so concurrent status, review and print calls
     * cannot interleave a read and write of the single stored receipt.
     */
    private synchronized void reconcileReceipt(JSONObject input, JSONObject status) throws Exception {
        JSONObject receipt = receipt();
        String current = receipt.optString("state");
        String next = PrintReceiptPolicy.reconcile(current, receipt.optString("remoteName"),
                receipt.optString("serialNumber"), input.optString("serialNumber"),
                status.optString("gcode_state"), status.optString("subtask_name"),
                status.optString("gcode_file"));
        // An unchanged state writes nothing, so repeated status refreshes leave checkedAt and
        // previousState alone.
        if (next.equals(current)) {
            return;
        }
        // The reported printer state and time are kept with the new state so the receipt shows
        // what evidence moved it.
        receipt.put("previousState", current).put("state", next)
                .put("checkedAt", System.currentTimeMillis())
                .put("checkedPrinterState", status.optString("gcode_state"));
        if (next.equals("completed")) {
            receipt.put("completedAt", System.currentTimeMillis());
        }
        if (next.equals("stopped")) {
            receipt.put("stoppedAt", System.currentTimeMillis());
        }
        saveReceipt(receipt);
    }

    /**
     * Rejects G-code that was not sliced, has other than exactly one plate, has 0 or more than 32
     * material channels, lacks model, nozzle or material metadata, or was sliced for another
     * nozzle or machine.
     */
    private void validateModel(JSONObject binding, ModelFile model) throws Exception {
        if (!model.sliced()) {
            throw new IOException("文件没有 G-code，请先在设计页生成打印指令");
        }
        if (model.plateCount != 1) {
            throw new IOException("请导入单个打印板的 G-code 文件；多板文件需先分别导出");
        }
        if (model.materialCount < 1 || model.materialCount > 32) {
            throw new IOException("G-code 文件没有有效的耗材通道，请重新生成");
        }
        if (model.printerModel.isBlank() || model.filamentMaterial.isBlank()
                || model.nozzleDiameter.isBlank()) {
            throw new IOException("G-code 文件没有完整的机型、喷嘴或耗材信息，请返回设计页重新生成");
        }
        // Compared as numbers with a 0.001 tolerance, so "0.40" in the file matches a bound "0.4";
        // a non-numeric value throws NumberFormatException rather than the message below.
        if (Math.abs(Double.parseDouble(model.nozzleDiameter)
                - Double.parseDouble(binding.optString("nozzleDiameter", "0.4"))) > 0.001) {
            throw new IOException("G-code 喷嘴与打印机配置不一致，请核对实际喷嘴后重新配置");
        }
        String printerModel = binding.getString("model");
        if (!model.printerModel.isBlank() && !machineMatches(printerModel, model.printerModel)) {
            throw new IOException("G-code 机型与已连接打印机不一致，请按 " + printerModel
                    + " 重新生成 G-code");
        }
    }

    /**
     * Dry run of print(): same validation, status and filament selection, but reports canStart and
     * startBlocker instead of throwing and sends nothing.
     */
    JSONObject review(JSONObject input, ModelFile model, JSONArray userSelection) throws Exception {
        JSONObject binding = validate(input);
        validateModel(binding, model);
        // The validated binding goes back through status(), so it is validated again and the
        // receipt is reconciled with the binding's upper-cased serial.
        JSONObject status = status(binding);
        JSONArray selections = PrinterFilaments.selections(status, binding, model, userSelection);
        String blocker = startBlocker(binding, status);
        return new JSONObject().put("sha256", model.sha256)
                .put("filaments", selections)
                .put("amsMapping", PrinterFilaments.mapping(selections))
                .put("materialCount", model.materialCount)
                .put("printerModel", binding.getString("model"))
                .put("gcodeState", status.optString("gcode_state"))
                .put("canStart", blocker.isEmpty())
                .put("startBlocker", blocker);
    }

    /**
     * Returns the saved receipt with a message: "confirmed" once the printer reports this task
     * running or finished within 30 s, otherwise "uncertain"; it throws before the receipt is
     * saved if validation, start checks or upload fail.
     */
    JSONObject print(JSONObject input, ModelFile model, JSONArray userSelection, Progress progress) throws Exception {
        JSONObject binding = validate(input);
        validateModel(binding, model);
        String printerModel = binding.getString("model");
        // A random name per print lets taskMatches tell this job apart from anything else the
        // printer ran, and lets saveReceipt detect that a receipt belongs to a different job.
        String remote = "lampshade-" + UUID.randomUUID().toString().replace("-", "") + ".gcode.3mf";
        String md5 = ModelFile.digest(model.file, "MD5");
        // Model names choose the upload route and URL: names starting with H2 upload to the FTPS
        // root, P2S goes through BambuTunnelClient, and every other model uploads to /cache.
        boolean h2 = printerModel.startsWith("H2");
        boolean p2s = printerModel.equals("P2S");
        try (Session session = new Session(binding)) {
            progress.update("正在确认打印机状态…");
            // Connecting the session first also fills in the certificate fingerprint for a binding
            // that has none, so the FTPS upload below must then see the same certificate.
            session.connect();
            JSONObject status = session.status(8000, true);
            // Checked against the full status just fetched, so a printer that became busy since
            // review() is caught here, before anything is uploaded.
            requireCanStart(binding, status);
            JSONArray amsMapping = PrinterFilaments.mapping(
                    PrinterFilaments.selections(status, binding, model, userSelection));

            progress.update("正在上传 G-code 文件…");
            String url;
            if (p2s) {
                // The tunnel is registered only while it runs so close() can abort a long
                // transfer; try-with-resources closes it afterwards either way.
                try (BambuTunnelClient tunnel = new BambuTunnelClient(binding)) {
                    operations.add(tunnel);
                    try {
                        tunnel.connect();
                        tunnel.upload(model.file, remote, md5);
                    } finally {
                        operations.remove(tunnel);
                    }
                }
                url = "brtc://emmc/" + remote;
            } else {
                uploadFtps(binding, model.file, h2 ? "/" + remote : "/cache/" + remote);
                url = h2 ? "ftp:///" + remote : "file:///sdcard/cache/" + remote;
            }

            // Record the receipt before the print command is sent.
            JSONObject receipt = new JSONObject()
                    .put("remoteName", remote).put("sha256", model.sha256)
                    .put("serialNumber", binding.getString("serialNumber"))
                    .put("state", "sent").put("createdAt", System.currentTimeMillis());
            // Saved after the upload and before the command, so a crash or lost reply after
            // sending still leaves a receipt naming this remote file; saveReceipt throws if it
            // cannot commit, and then no command is sent.
            saveReceipt(receipt);

            progress.update("正在等待打印机确认…");
            // Ids are all "0" and calibration steps are off; use_ams is true only when the first
            // mapping entry is a tray index, so a mapping of [-1] or an empty one gives false.
            JSONObject print = new JSONObject()
                    .put("param", "Metadata/plate_" + model.plate + ".gcode").put("url", url)
                    .put("subtask_name", remote).put("project_id", "0").put("profile_id", "0")
                    .put("task_id", "0").put("subtask_id", "0").put("md5", md5)
                    .put("bed_type", model.bedType).put("bed_leveling", true)
                    .put("flow_cali", false).put("vibration_cali", false)
                    .put("layer_inspect", false).put("timelapse", false)
                    .put("use_ams", amsMapping.optInt(0, -1) >= 0)
                    .put("ams_mapping", amsMapping);
            // H2 models get a nozzle_offset_cali field and no file field; all others name the
            // uploaded file in file.
            if (h2) {
                print.put("nozzle_offset_cali", 0);
            } else {
                print.put("file", remote);
            }
            try {
                // Waits up to 15 s for a print reply carrying the same sequence_id.
                JSONObject response = session.command("print", "project_file", print, true);
                String result = response.optString("result", "");
                if (result.equalsIgnoreCase("fail") || result.equalsIgnoreCase("failed")
                        || response.optInt("reason", 0) != 0) {
                    // The rejection is saved before throwing; the catch below then sees a state
                    // other than "sent" and rethrows it unchanged.
                    receipt.put("state", "rejected");
                    saveReceipt(receipt);
                    throw new IOException("打印机拒绝了任务，请检查 G-code 和设备状态");
                }
            } catch (Exception timedOut) {
                // Any other failure while the state is still "sent" (reply timeout, dropped
                // connection) is not treated as rejection, because the command may still have
                // reached the printer; the status polling decides instead.
                if (!receipt.optString("state").equals("sent")) {
                    throw timedOut;
                }
                progress.update("指令已发出，正在核对实际状态…");
            }

            // Each pass asks for a push and waits up to 4 s, so the 30 s window allows about seven
            // or more polls; a closed session makes status throw instead of looping.
            long deadline = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < deadline && !Thread.currentThread().isInterrupted()) {
                // Without the complete flag a partial update is enough, which keeps the polls
                // short.
                JSONObject current = session.status(4000);
                // FINISH is accepted because a short job can end before a poll sees it running.
                if (taskMatches(remote, current)
                        && (busy(current) || current.optString("gcode_state").equals("FINISH"))) {
                    receipt.put("state", "confirmed");
                    saveReceipt(receipt);
                    return receipt.put("message", "已确认打印机接收并开始处理此任务");
                }
            }
            // Neither success nor failure could be shown, so the receipt is saved as uncertain and
            // the message warns against sending again.
            receipt.put("state", "uncertain");
            saveReceipt(receipt);
            return receipt.put("message", "指令已发出，尚未确认开始。请刷新状态，勿重复发送");
        }
    }

    /**
     * Empty object when nothing is stored or the stored text is not valid JSON, so callers see
     * missing fields instead of an exception.
     */
    JSONObject receipt() {
        try {
            return new JSONObject(context.getSharedPreferences("print-receipt", Context.MODE_PRIVATE)
                    .getString("last", "{}"));
        } catch (Exception exception) {
            return new JSONObject();
        }
    }

    /**
     * Marks the stored receipt reviewed while keeping its remoteName, so saveReceipt sees the same
     * job and appends nothing to history; a no-op when no job was recorded.
     */
    synchronized void clearReceipt() throws Exception {
        JSONObject receipt = receipt();
        if (!receipt.has("remoteName")) {
            return;
        }
        receipt.put("previousState", receipt.optString("state"))
                .put("state", "reviewed")
                .put("reviewedAt", System.currentTimeMillis());
        saveReceipt(receipt);
    }

    /**
     * Throws if the receipt cannot be persisted, which stops print() before its command is sent.
     */
    private synchronized void saveReceipt(JSONObject receipt) throws IOException {
        // Append a replaced receipt for a different remote file to the history file.
        JSONObject previous = receipt();
        // Only a receipt for a different remote file is archived; updates to the same job
        // overwrite the stored one in place.
        if (previous.has("remoteName") && !previous.optString("remoteName")
                .equals(receipt.optString("remoteName"))) {
            File directory = new File(context.getFilesDir(), "print-receipts");
            // mkdirs can report false when another thread created the directory first, so
            // isDirectory is checked before it.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("无法保留上次打印回执，已停止发送");
            }
            try (FileOutputStream output =
                         new FileOutputStream(new File(directory, "history.jsonl"), true)) {
                output.write((previous.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                // Forces the appended line to storage before the stored receipt is replaced, so
                // the previous job is on disk before its record is overwritten.
                output.getFD().sync();
            }
        }
        // Fail if the receipt cannot be committed.
        if (!context.getSharedPreferences("print-receipt", Context.MODE_PRIVATE)
                .edit().putString("last", receipt.toString()).commit()) {
            throw new IOException("无法记录打印任务，已停止发送");
        }
    }

    static boolean busy(JSONObject status) {
        return PrintReceiptPolicy.busy(status.optString("gcode_state"));
    }

    static boolean taskMatches(String expected, JSONObject status) {
        return PrintReceiptPolicy.taskMatches(expected,
                status.optString("subtask_name"),
                status.optString("gcode_file"));
    }

    /**
     * Both names are upper-cased with non-alphanumerics removed ("ab-1 x" becomes "AB1X"), then
     * the connected id must appear inside the sliced id; the special cases that follow handle
     * shorter ids contained in longer, different model ids.
     */
    private static boolean machineMatches(String connected, String sliced) {
        String connectedId = connected.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        String slicedId = sliced.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        if (connectedId.equals("X1CARBON")) {
            // An X1 Carbon is also accepted when the G-code names it "X1C".
            return slicedId.contains("X1C") || slicedId.contains(connectedId);
        }
        // Without these exclusions a shorter connected id would match G-code for a longer model
        // name that contains it.
        if (connectedId.equals("A1") && slicedId.contains("A1MINI")) {
            return false;
        }
        if (connectedId.equals("H2D") && slicedId.contains("H2DPRO")) {
            return false;
        }
        if (connectedId.equals("X1")
                && (slicedId.contains("X1C") || slicedId.contains("X1E"))) {
            return false;
        }
        return slicedId.contains(connectedId);
    }

    /**
     * Uploads over implicit FTPS on port 990 with the fingerprint-pinning context, logging in as
     * bblp with the access code; any refusal or failed store throws, and the connection is always
     * closed afterwards.
     */
    private void uploadFtps(JSONObject binding, File file, String remotePath) throws Exception {
        FTPSClient ftp = new FTPSClient(true, sslContext(binding));
        // Registered so close() can disconnect a transfer blocked in storeFile from another
        // thread.
        AutoCloseable operation = () -> {
            if (ftp.isConnected()) {
                ftp.disconnect();
            }
        };
        operations.add(operation);
        ftp.setStrictReplyParsing(false);
        ftp.setConnectTimeout(10_000);
        ftp.setDefaultTimeout(10_000);
        // Long data timeout because a large G-code file can take a while over Wi-Fi, while control
        // replies must arrive within 10 s.
        ftp.setDataTimeout(Duration.ofSeconds(120));
        ftp.setEndpointCheckingEnabled(false);
        try {
            ftp.connect(binding.getString("host"), 990);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())
                    || !ftp.login("bblp", binding.getString("accessCode"))) {
                throw new IOException("打印机文件连接被拒绝，请检查 Access Code 与局域网模式");
            }
            // PBSZ 0 and PROT P make the data channel use TLS as well, not just the control
            // channel.
            ftp.execPBSZ(0);
            ftp.execPROT("P");
            // Passive mode means the client opens the data connection to the printer.
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // The result is ignored because the directory may already exist; storeFile below fails
            // if it really is missing.
            if (remotePath.startsWith("/cache/")) {
                ftp.makeDirectory("/cache");
            }
            try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
                if (!ftp.storeFile(remotePath, input)) {
                    throw new IOException("打印机未接受 G-code 文件");
                }
            }
            ftp.logout();
        } finally {
            // Unregistered before disconnecting so close() does not also disconnect a client that
            // is being shut down here.
            operations.remove(operation);
            if (ftp.isConnected()) {
                ftp.disconnect();
            }
        }
    }

    // Trusts only the certificate whose SHA-256 fingerprint the binding holds; a binding without
    // one takes the certificate of its first connection, so binding a printer pins it.
    static SSLContext sslContext(JSONObject binding) throws Exception {
        // Rejects every client certificate, and compares only the leaf certificate of the server
        // chain by SHA-256 of its encoded form.
        X509TrustManager trustBoundPrinter = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Client certificates are not accepted");
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    String seen = ModelFile.hex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()));
                    // Writes the fingerprint into the binding object passed in, so later
                    // connections that reuse the same object (a session, then an FTPS upload) must
                    // see the same certificate.
                    if (!binding.has("certificateSha256")) {
                        binding.put("certificateSha256", seen);
                    } else if (!seen.equalsIgnoreCase(binding.getString("certificateSha256"))) {
                        throw new CertificateException("打印机证书与绑定时不一致，请确认设备后重新连接打印机");
                    }
                } catch (CertificateException exception) {
                    // Mismatch errors pass through unchanged; any other failure (missing digest,
                    // encoding, JSON) is wrapped so the handshake still fails.
                    throw exception;
                } catch (Exception exception) {
                    throw new CertificateException(exception);
                }
            }
            // An empty issuer list, since the check is by fingerprint and no certificate authority
            // is consulted.
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustBoundPrinter}, new SecureRandom());
        return context;
    }

    /**
     * Returns null for packets that are not a printer announcement or reply, or that lack a
     * plausible serial or a private IPv4 host.
     */
    private static JSONObject parsePacket(DatagramPacket packet) throws Exception {
        Map<String, String> headers = new HashMap<>();
        // Header names are lower-cased and values trimmed; lines without a colon (the status line)
        // and a later duplicate header overwrite nothing but the same key.
        for (String line : new String(packet.getData(), packet.getOffset(), packet.getLength(),
                StandardCharsets.UTF_8).split("\\r?\\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        line.substring(colon + 1).trim());
            }
        }
        // NT is used for announcements and ST for search replies; a vendor model header alone also
        // qualifies the packet.
        if (!SERVICE.equalsIgnoreCase(headers.getOrDefault("nt", headers.getOrDefault("st", "")))
                && !headers.containsKey("devmodel.bambu.com")) {
            return null;
        }
        // Takes the USN value, drops a leading "uuid:" in any case and cuts at "::", so
        // "uuid:abc123::x" gives "ABC123"; a missing USN gives an empty serial, which the pattern
        // rejects.
        String serial = headers.getOrDefault("usn", "").replaceFirst("(?i)^uuid:", "")
                .split("::")[0].toUpperCase(Locale.ROOT);
        if (!serial.matches("[A-Za-z0-9_-]{6,64}")) {
            return null;
        }
        String host = packet.getAddress().getHostAddress();
        // The first private IPv4 found in the Location header wins over the sender address, which
        // is used only when Location has none.
        Matcher ip = Pattern.compile("(?:\\d{1,3}\\.){3}\\d{1,3}")
                .matcher(headers.getOrDefault("location", ""));
        while (ip.find()) {
            if (privateIp(ip.group())) {
                host = ip.group();
                break;
            }
        }
        if (!privateIp(host)) {
            return null;
        }
        String code = headers.getOrDefault("devmodel.bambu.com", "").toUpperCase(Locale.ROOT);
        // Unknown codes give an empty model, which is not in MODELS, so validateConnection rejects
        // the entry until a model is chosen.
        String model = switch (code) {
            case "N1" -> "A1 mini";
            case "N2S" -> "A1";
            case "C11" -> "P1P";
            case "C12" -> "P1S";
            case "C13" -> "X1E";
            case "N7" -> "P2S";
            case "BL-P001" -> "X1 Carbon";
            case "BL-P002" -> "X1";
            case "O1D" -> "H2D";
            case "O1E" -> "H2D Pro";
            case "O1S" -> "H2S";
            case "O1C", "O1C2" -> "H2C";
            default -> "";
        };
        // Control and format characters are stripped from the announced name and it is cut to 64
        // characters.
        String name = headers.getOrDefault("devname.bambu.com", model.isEmpty() ? "拓竹打印机" : model)
                .replaceAll("[\\p{Cc}\\p{Cf}]", "");
        return new JSONObject().put("name", name.substring(0, Math.min(64, name.length())))
                .put("host", host).put("serialNumber", serial).put("model", model);
    }

    static boolean privateIp(String value) {
        if (value == null || !value.matches("(?:\\d{1,3}\\.){3}\\d{1,3}")) {
            return false;
        }
        String[] parts = value.split("\\.");
        // The pattern allows up to 999 per octet, so the range is checked here.
        for (String part : parts) {
            int number = Integer.parseInt(part);
            if (number > 255) {
                return false;
            }
        }
        int a = Integer.parseInt(parts[0]);
        int b = Integer.parseInt(parts[1]);
        return a == 10 || a == 192 && b == 168 || a == 172 && b >= 16 && b <= 31;
    }

    /**
     * One MQTT connection to one printer for the length of a single call; it caches the merged
     * status reports and matches replies to requests by sequence_id.
     */
    private final class Session implements AutoCloseable, MqttCallback {
        private final JSONObject binding;
        /**
         * Guards latest, statusAt and fullStatusAt, and is the monitor status() waits on for new
         * reports.
         */
        private final Object lock = new Object();
        private final AtomicInteger sequence = new AtomicInteger(1);
        /**
         * Futures for requests awaiting a reply, keyed module:sequence_id; command() adds and
         * removes them, messageArrived completes them on Paho's callback thread.
         */
        private final ConcurrentHashMap<String, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
        private MqttAsyncClient client;
        /**
         * Merged view of all reports received, reset by each full push.
         */
        private JSONObject latest = new JSONObject();
        /**
         * Time of the last merged report and of the last full push; status() compares them with
         * values read before its request to know a newer report arrived.
         */
        private long statusAt;
        private long fullStatusAt;

        Session(JSONObject binding) {
            this.binding = binding;
            // Registered from construction so close() on the outer client can cut a connect or
            // wait in progress; close() unregisters it.
            operations.add(this);
        }

        /**
         * Must be called before status or command; fails at once if the outer client is already
         * closed.
         */
        void connect() throws Exception {
            if (closed) {
                throw new InterruptedIOException("打印机连接已关闭");
            }
            client = new MqttAsyncClient("ssl://" + binding.getString("host") + ":8883",
                    "lampshade-" + UUID.randomUUID().toString().substring(0, 12),
                    new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName("bblp");
            options.setPassword(binding.getString("accessCode").toCharArray());
            options.setSocketFactory(sslContext(binding).getSocketFactory());
            // Clean session and no automatic reconnect: a dropped connection fails pending waits
            // through connectionLost rather than silently resuming.
            options.setCleanSession(true);
            options.setAutomaticReconnect(false);
            options.setConnectionTimeout(10);
            options.setKeepAliveInterval(20);
            // Connect and subscribe each block with their own limit, so the session is subscribed
            // to reports before the first request is published.
            client.connect(options).waitForCompletion(12_000);
            client.subscribe(topic("report"), 0).waitForCompletion(5_000);
        }

        /**
         * Fails every waiting command and wakes status() waiters, which then recheck their
         * conditions until their deadline.
         */
        @Override public void connectionLost(Throwable cause) {
            for (CompletableFuture<JSONObject> future : pending.values()) {
                future.completeExceptionally(new IOException("打印机连接中断"));
            }
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * Runs on the MQTT client's thread; payloads that are not JSON objects are dropped without
         * effect.
         */
        @Override public void messageArrived(String topic, MqttMessage message) {
            try {
                JSONObject packet = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
                // A reply may arrive under any of these keys; the key plus sequence_id must match
                // what command() registered, so replies to other clients are ignored.
                for (String key : new String[]{"print", "mc_print", "pushing", "info"}) {
                    JSONObject value = packet.optJSONObject(key);
                    if (value != null) {
                        CompletableFuture<JSONObject> response = pending.get(
                                key + ":" + value.optString("sequence_id"));
                        if (response != null) {
                            response.complete(value);
                        }
                    }
                }
                JSONObject status = packet.optJSONObject("print");
                if (status == null) {
                    status = packet.optJSONObject("mc_print");
                }
                if (status == null) {
                    return;
                }
                synchronized (lock) {
                    // A push_status with msg 0 counts as full; other reports are partial updates
                    // merged onto the cache.
                    boolean full = status.optString("command").equals("push_status")
                            && status.optInt("msg", 0) == 0;
                    // A full status push replaces the cached snapshot.
                    if (full) {
                        latest = new JSONObject();
                    }
                    // When a report names a different task, progress fields from the old task are
                    // dropped first so they cannot mix with the new one; e.g. a 100 % from the
                    // last job does not linger.
                    if (status.has("subtask_name") && !status.optString("subtask_name")
                            .equals(latest.optString("subtask_name"))) {
                        for (String key : new String[]{
                                "mc_percent", "mc_remaining_time", "gcode_file",
                                "gcode_state", "subtask_name", "layer_num",
                                "total_layer_num"
                        }) {
                            latest.remove(key);
                        }
                    }
                    mergeStatus(latest, status);
                    statusAt = System.currentTimeMillis();
                    if (full) {
                        fullStatusAt = statusAt;
                    }
                    // Wakes every status() waiter so it can check whether this report is the one
                    // it needs.
                    lock.notifyAll();
                }
            } catch (JSONException ignored) {
            }
        }

        @Override public void deliveryComplete(IMqttDeliveryToken token) {
        }

        /**
         * Topics are per serial: reports are read from device/SERIAL/report and commands published
         * to device/SERIAL/request.
         */
        String topic(String suffix) {
            return "device/" + binding.optString("serialNumber") + "/" + suffix;
        }

        JSONObject status(long timeout) throws Exception {
            return status(timeout, false);
        }

        /**
         * Sends pushall and waits until a report newer than the request arrives with gcode_state,
         * and with complete also a new full push; on timeout it still returns whatever is cached,
         * which may lack gcode_state.
         */
        JSONObject status(long timeout, boolean complete) throws Exception {
            long previousAt;
            long previousFullAt;
            synchronized (lock) {
                previousAt = statusAt;
                previousFullAt = fullStatusAt;
            }
            // Timestamps are read before the request so a report that arrives while publishing
            // still counts as new.
            command("pushing", "pushall", new JSONObject(), false);
            long deadline = System.currentTimeMillis() + timeout;
            synchronized (lock) {
                while ((statusAt <= previousAt || !latest.has("gcode_state")
                        || complete && fullStatusAt <= previousFullAt)
                        && System.currentTimeMillis() < deadline) {
                    // Waits for the remaining time, at least 1 ms, because wait(0) would block
                    // with no time limit.
                    lock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
                // A deep copy through text, so callers can change the result while later reports
                // keep updating latest.
                return new JSONObject(latest.toString());
            }
        }

        /**
         * Publishes module:{...data, sequence_id, command} at QoS 0; with wait, blocks up to 15 s
         * for the matching reply and throws TimeoutException or ExecutionException on failure,
         * otherwise returns an empty object.
         */
        JSONObject command(String module, String command, JSONObject data, boolean wait) throws Exception {
            if (client == null || !client.isConnected()) {
                throw new IOException("打印机连接已中断");
            }
            String id = Integer.toString(sequence.getAndIncrement());
            // The caller's object is copied, not changed; sequence_id and command overwrite any
            // same-named fields.
            data = new JSONObject(data.toString()).put("sequence_id", id).put("command", command);
            CompletableFuture<JSONObject> response = new CompletableFuture<>();
            String key = module + ":" + id;
            // The future is registered before publishing so a reply arriving immediately is not
            // missed.
            if (wait) {
                pending.put(key, response);
            }
            try {
                MqttMessage message = new MqttMessage(new JSONObject()
                        .put(module, data).toString().getBytes(StandardCharsets.UTF_8));
                message.setQos(0);
                client.publish(topic("request"), message).waitForCompletion(5_000);
                return wait ? response.get(15, TimeUnit.SECONDS) : new JSONObject();
            } finally {
                // Removed on every path, so a timed-out or failed request leaves nothing for a
                // late reply to complete.
                pending.remove(key);
            }
        }

        /**
         * Errors while disconnecting are ignored; setting client to null makes a later command
         * fail with the connection-lost message.
         */
        @Override public void close() {
            operations.remove(this);
            if (client == null) {
                return;
            }
            try {
                if (client.isConnected()) {
                    client.disconnectForcibly(1_000, 1_000);
                }
            } catch (Exception ignored) {
            }
            try {
                client.close();
            } catch (Exception ignored) {
            }
            client = null;
        }

        /**
         * Deep merge: nested objects already in the target are updated key by key, while arrays
         * and scalars replace the old value outright.
         */
        private void mergeStatus(JSONObject target, JSONObject update) throws JSONException {
            Iterator<String> keys = update.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = update.get(key);
                JSONObject current = target.optJSONObject(key);
                if (value instanceof JSONObject nested && current != null) {
                    mergeStatus(current, nested);
                } else {
                    target.put(key, value);
                }
            }
        }
    }
}
