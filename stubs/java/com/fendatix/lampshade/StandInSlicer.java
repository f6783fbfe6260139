/*
 * handle checks the bearer token before any route, then serves health, job submission, job lookup
 * by job id or by request id, and result download. submit checks the upload's SHA-256 against the
 * base64 JSON metadata header and returns the existing job for a repeated requestId. Otherwise it
 * slices on a new thread, which fills results and moves the job to succeeded or failed under the
 * job's own lock. file counts downloads and records Range headers. Through StandInKey.rangeStart
 * and cutNextDownloadAt, it can resume from an offset or stop after a set number of bytes.
 */
package com.fendatix.lampshade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stand-in slicing computer, not a slicer: an HTTPS server at 192.168.77.10 that answers
 * SliceEngineClient's calls with a bearer token. Its "slicing" makes no toolpaths: it writes a
 * .gcode.3mf holding the source's parts, a short G-code text made from the settings and the
 * mesh's bounds, its MD5, and project settings naming the chosen machine, nozzle and filaments.
 */
public final class StandInSlicer implements AutoCloseable {
    public static final int PORT = 8765;
    public volatile String token = random(32);
    /** Requests seen, and Range headers of file downloads. */
    public final AtomicInteger requests = new AtomicInteger(), downloads = new AtomicInteger();
    public final java.util.List<String> ranges = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** When above 0, the next file download ends after this many bytes. */
    public volatile int cutNextDownloadAt;
    private final Map<String, JSONObject> jobs = new ConcurrentHashMap<>(), byRequest = new ConcurrentHashMap<>();
    private final Map<String, byte[]> results = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public StandInSlicer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(StandInKey.ADDRESS, PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandInKey.server()));
        server.createContext("/v1/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** The pairing text that pairEngine takes. */
    public String pairing() throws Exception {
        return new JSONObject().put("kind", "fendatix-slicer-v1").put("host", StandInKey.ADDRESS).put("port", PORT)
            .put("token", token).put("certificateSha256", StandInKey.certificateSha256()).toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try (exchange) {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                json(exchange, 401, new JSONObject().put("code", "UNAUTHORIZED").put("message", "切片电脑拒绝了配对令牌，请重新配对"));
            } else if (method.equals("GET") && path.equals("/v1/health")) {
                json(exchange, 200, new JSONObject().put("kind", "fendatix-slicer-v1").put("ready", true).put("name", "工坊切片电脑（替身）"));
            } else if (method.equals("POST") && path.equals("/v1/jobs")) {
                submit(exchange);
            } else if (method.equals("GET") && path.matches("/v1/(requests|jobs)/[a-f0-9]+")) {
                JSONObject job = (path.startsWith("/v1/requests/") ? byRequest : jobs).get(path.substring(path.lastIndexOf('/') + 1));
                if (job == null) json(exchange, 404, new JSONObject().put("code", "JOB_NOT_FOUND").put("message", "没有这个切片任务"));
                else synchronized (job) { json(exchange, 200, job); }
            } else if (method.equals("GET") && path.matches("/v1/jobs/[a-f0-9]{32}/file")) {
                file(exchange, path.split("/")[3]);
            } else json(exchange, 404, new JSONObject().put("code", "NOT_FOUND").put("message", "未知请求"));
        } catch (Exception e) {
            try { json(exchange, 500, new JSONObject().put("message", "切片电脑内部错误：" + e.getMessage())); } catch (Exception ignored) {}
        }
    }

    private void submit(HttpExchange exchange) throws Exception {
        byte[] source;
        try (InputStream in = exchange.getRequestBody()) { source = in.readAllBytes(); }
        JSONObject metadata = new JSONObject(new String(Base64.getDecoder().decode(
            exchange.getRequestHeaders().getFirst("X-FendaTix-Metadata")), StandardCharsets.UTF_8));
        if (!sha256(source).equals(metadata.optString("sourceSha256"))) {
            json(exchange, 400, new JSONObject().put("code", "SOURCE_MISMATCH").put("message", "上传的模型与校验值不一致"));
            return;
        }
        String requestId = metadata.getString("requestId");
        JSONObject existing = byRequest.get(requestId);
        if (existing != null) { synchronized (existing) { json(exchange, 200, existing); } return; }
        JSONObject job = new JSONObject().put("id", random(16)).put("status", "queued").put("message", "切片任务排队中…")
            .put("sourceSha256", metadata.getString("sourceSha256")).put("settings", metadata.getJSONObject("settings"));
        jobs.put(job.getString("id"), job);
        byRequest.put(requestId, job);
        json(exchange, 200, job);
        new Thread(() -> {
            try {
                byte[] sliced = slice(source, metadata.getJSONObject("settings"));
                results.put(job.getString("id"), sliced);
                synchronized (job) {
                    job.put("status", "succeeded").put("message", "切片完成").put("result", new JSONObject()
                        .put("sha256", sha256(sliced)).put("size", sliced.length));
                }
            } catch (Exception e) {
                synchronized (job) { try { job.put("status", "failed").put("message", "无法切片此模型：" + e.getMessage()); } catch (Exception ignored) {} }
            }
        }).start();
    }

    /** Copies the source's parts and adds the plate's G-code, its MD5 and the project settings. */
    private byte[] slice(byte[] source, JSONObject settings) throws Exception {
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE}, max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        Pattern vertex = Pattern.compile("<vertex\\s+x=\"([-0-9.eE]+)\"\\s+y=\"([-0-9.eE]+)\"\\s+z=\"([-0-9.eE]+)\"");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(source)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                if (entry.getName().startsWith("Metadata/plate_") || entry.getName().equals("Metadata/project_settings.config")) continue;
                byte[] bytes = in.readAllBytes();
                if (entry.getName().toLowerCase().endsWith(".model")) {
                    Matcher m = vertex.matcher(new String(bytes, StandardCharsets.UTF_8));
                    while (m.find()) for (int i = 0; i < 3; i++) {
                        double value = Double.parseDouble(m.group(i + 1));
                        min[i] = Math.min(min[i], value);
                        max[i] = Math.max(max[i], value);
                    }
                }
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(bytes);
            }
            if (min[0] > max[0]) throw new IOException("模型中没有网格");
            double layer = Double.parseDouble(settings.getString("layerHeight"));
            int layers = (int) Math.ceil((max[2] - min[2]) / layer);
            StringBuilder gcode = new StringBuilder("; stand-in slice: no toolpaths\n");
            for (String key : new String[]{"printerModel", "nozzle", "material", "bed", "layerHeight", "infill", "support", "seam"})
                gcode.append("; ").append(key).append(" = ").append(settings.getString(key)).append('\n');
            gcode.append(String.format(java.util.Locale.ROOT, "; bounds = %.3f,%.3f,%.3f %.3f,%.3f,%.3f\n; layers = %d\nG28\n",
                min[0], min[1], min[2], max[0], max[1], max[2], layers));
            for (int i = 1; i <= layers; i++) gcode.append(String.format(java.util.Locale.ROOT, "G1 Z%.3f F600\n", min[2] + i * layer));
            gcode.append("M400\n");
            byte[] plate = gcode.toString().getBytes(StandardCharsets.UTF_8);
            JSONArray types = new JSONArray(), colours = new JSONArray();
            JSONArray filaments = settings.optJSONArray("filaments");
            if (filaments == null) { types.put(settings.getString("material")); colours.put("#FFFFFF"); }
            else for (int i = 0; i < filaments.length(); i++) {
                types.put(filaments.getJSONObject(i).getString("material"));
                colours.put(filaments.getJSONObject(i).getString("color"));
            }
            entry(zip, "Metadata/plate_1.gcode", plate);
            entry(zip, "Metadata/plate_1.gcode.md5", ModelFile.hex(MessageDigest.getInstance("MD5").digest(plate)).getBytes(StandardCharsets.UTF_8));
            entry(zip, "Metadata/project_settings.config", new JSONObject().put("printer_model", settings.getString("printerModel"))
                .put("nozzle_diameter", new JSONArray().put(settings.getString("nozzle"))).put("filament_type", types)
                .put("filament_colour", colours).put("curr_bed_type", settings.getString("bed")).toString().getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
    }

    /** The result, with the quoted sha256 as ETag; Range is honoured while If-Range names it. */
    private void file(HttpExchange exchange, String id) throws Exception {
        downloads.incrementAndGet();
        byte[] result = results.get(id);
        if (result == null) { json(exchange, 404, new JSONObject().put("code", "JOB_NOT_FOUND").put("message", "切片结果尚未生成")); return; }
        ranges.add(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        int offset = StandInKey.rangeStart(exchange, sha256(result), result.length);
        int cut = cutNextDownloadAt;
        cutNextDownloadAt = 0;
        // A cut download is sent without a length, as a connection that ends early.
        exchange.sendResponseHeaders(offset > 0 ? 206 : 200, cut > 0 ? 0 : result.length - offset);
        try (OutputStream body = exchange.getResponseBody()) { body.write(result, offset, (cut > 0 ? Math.min(cut, result.length) : result.length) - offset); }
    }

    private static void json(HttpExchange exchange, int status, JSONObject value) throws IOException {
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String sha256(byte[] bytes) throws Exception { return ModelFile.hex(MessageDigest.getInstance("SHA-256").digest(bytes)); }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return ModelFile.hex(value);
    }

    @Override public void close() { server.stop(0); }
}
