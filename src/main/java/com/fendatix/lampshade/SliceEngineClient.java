/*
 * Pairs with a LAN slicing service and runs slice jobs on it over HTTPS, checking the server by a
 * stored certificate fingerprint and sending a bearer token. pair checks a pasted JSON config,
 * confirms the server's health endpoint with it and stores it; slice then uploads the model with
 * its settings, polls the job until it succeeds or fails, downloads the result with resumable
 * range requests, and checks the result's size and SHA-256 before caching it under files/models.
 * Each network step runs inside reconnect, which retries transient failures. json and download
 * record their open connection in active, so close() on another thread can set closed and
 * disconnect it to end any loop or wait.
 */
package com.fendatix.lampshade;

import android.content.Context;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AutoCloseable so a caller can abort a running slice; after close every later request
 * is refused.
 */
final class SliceEngineClient implements AutoCloseable {
    /**
     * Receives user-visible status text, called on the thread that runs slice.
     */
    interface Progress {
        void update(String message);
    }

    private final Context context;
    private final PrinterStore store;
    /**
     * Null while unpaired or when the stored config fails validation; pair replaces the whole
     * object rather than editing it.
     */
    private volatile JSONObject config;
    /**
     * Set only by close and never cleared, so each later connection() call throws.
     */
    private volatile boolean closed;
    /**
     * The connection currently in use, kept so close can disconnect it and unblock a pending read
     * or write.
     */
    private volatile HttpsURLConnection active;

    SliceEngineClient(Context context) {
        this.context = context.getApplicationContext();
        store = new PrinterStore(context, "slice-engine");
        // Any read or validation failure leaves the client unpaired instead of failing
        // construction.
        try {
            config = store.read();
            if (config != null) validateConfig(config);
        } catch (Exception ignored) {
            config = null;
        }
    }

    /**
     * Exposes only the display name and address; the token and fingerprint stay private.
     */
    JSONObject publicConfig() throws Exception {
        if (config == null) return new JSONObject().put("configured", false);
        return new JSONObject()
                .put("configured", true)
                .put("name", config.optString("name", "FendaTix 切片电脑"))
                .put("url", "https://" + config.getString("host") + ":" + config.getInt("port"));
    }

    JSONObject pair(String raw) throws Exception {
        // The length limit is checked before parsing, so oversized input is never parsed.
        if (raw.length() > 4096) throw new IOException("配对信息过长");
        JSONObject value;
        try {
            value = new JSONObject(raw.trim());
        } catch (Exception exception) {
            throw new IOException("请粘贴配套服务提供的完整配对信息");
        }
        validateConfig(value);
        // The health call uses the candidate config itself, so its fingerprint, token and address
        // are proven before anything is saved.
        JSONObject health = json(value, "/v1/health", "GET", null, null);
        if (!"fendatix-slicer-v1".equals(health.optString("kind")) || !health.optBoolean("ready")) {
            throw new IOException("切片引擎尚未就绪，请检查电脑上的 Bambu Studio 配置");
        }
        // The display name comes from the server's health reply and overwrites any pasted name.
        value.put("name", health.optString("name", "FendaTix 切片电脑"));
        // Saving happens before the field is assigned, so if the save throws, the previous pairing
        // stays active.
        store.save(value);
        config = value;
        return publicConfig();
    }

    Result slice(ModelFile source, JSONObject rawSettings, Progress progress) throws Exception {
        // Reads the volatile field once and deep-copies it through its text form, so a concurrent
        // pair cannot change the address or token mid-job.
        JSONObject local = config;
        if (local == null) throw new IOException("请先在工坊设置中连接配套切片服务");
        JSONObject saved = new JSONObject(local.toString());
        validateConfig(saved);
        JSONObject settings = validateSettings(rawSettings);
        // This 64 MB limit matches the byte limit used when json uploads the file.
        if (source.file.length() > 64L * 1024 * 1024) throw new IOException("切片引擎暂时支持 64 MB 以内的模型");
        progress.update("正在提交真实切片任务…");
        long startedAt = SystemClock.elapsedRealtime();
        // One 35-minute budget is shared by submitting, polling and downloading, including their
        // retries.
        long deadline = startedAt + 35L * 60 * 1000;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The request id is SHA-256 of the source hash followed by the canonical settings text, so
        // the same model with equal settings always yields the same id and a retry can find the
        // earlier job.
        byte[] hashed = digest.digest((source.sha256 + canonical(settings)).getBytes(StandardCharsets.UTF_8));
        String requestId = ModelFile.hex(hashed);
        JSONObject metadata = new JSONObject()
                .put("sourceSha256", source.sha256)
                .put("settings", settings)
                .put("requestId", requestId);
        // A one-element array, because the lambda cannot assign a captured local variable.
        final boolean[] submitted = {false};
        // After a failed attempt, look the request up first so the same job is not submitted twice.
        Operation<JSONObject> submit = () -> {
            // The first attempt posts directly; on retries only a 404 with code JOB_NOT_FOUND
            // falls through to a new POST, and any other failure goes back to reconnect to decide.
            if (submitted[0]) {
                try {
                    return json(saved, "/v1/requests/" + requestId, "GET", null, null);
                } catch (HttpFailure missing) {
                    if (missing.status != 404 || !missing.code.equals("JOB_NOT_FOUND")) throw missing;
                }
            }
            submitted[0] = true;
            return json(saved, "/v1/jobs", "POST", source.file, metadata);
        };
        JSONObject job = reconnect(submit, progress, deadline, "提交");
        String jobId = job.optString("id");
        // The id must be 32 lowercase hex characters because it is built into later URL paths.
        if (!jobId.matches("[a-f0-9]{32}")) throw new IOException("切片服务返回的任务标识无效");
        verifyJob(job, jobId, source, settings);
        // Polls every 1.5 seconds until the job reaches one of the two final states, checking
        // identity on every reply.
        while (!job.optString("status").equals("succeeded") && !job.optString("status").equals("failed")) {
            if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("切片查询已暂停，重新操作会查询同一任务");
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            if (SystemClock.elapsedRealtime() > deadline) throw new IOException("切片仍在进行，请稍后重试以查询同一任务");
            long seconds = elapsed / 1000;
            // For example, 125 seconds gives "2 分 5 秒" and 45 seconds gives "45 秒".
            String waited = (seconds >= 60 ? seconds / 60 + " 分 " + (seconds % 60) : seconds) + " 秒";
            progress.update(job.optString("message", "真实切片引擎正在处理模型…") + " · 已等待 " + waited);
            Thread.sleep(1500);
            // Each poll gets its own reconnect call, so the five-minute outage window starts again
            // for each poll.
            job = reconnect(() -> json(saved, "/v1/jobs/" + jobId, "GET", null, null), progress, deadline, "查询");
            verifyJob(job, jobId, source, settings);
        }
        if (job.optString("status").equals("failed")) {
            throw new IOException(job.optString("message", "切片引擎未能完成此模型，请检查网格与打印参数"));
        }
        // Confirms the final record's identity again before its result block is trusted.
        if (!jobId.equals(job.optString("id")) || !source.sha256.equals(job.optString("sourceSha256"))
                || !canonical(settings).equals(canonical(validateSettings(job.getJSONObject("settings"))))) {
            throw new IOException("切片结果与当前模型或参数不一致");
        }
        JSONObject result = job.getJSONObject("result");
        String resultSha = result.optString("sha256");
        // optLong returns -1 when size is missing, so an absent, zero or too-large size is
        // rejected.
        if (!resultSha.matches("[a-f0-9]{64}") || result.optLong("size", -1) < 1
                || result.optLong("size") > ModelFile.MAX_BYTES) throw new IOException("切片文件信息无效");
        progress.update("切片完成，正在取回并核对打印文件…");
        File dir = new File(context.getFilesDir(), "models");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建模型目录");
        // A name-based UUID from the job id and result hash, so repeated slices of the same job
        // reuse the same cache and partial-file names.
        String nativeId = UUID.nameUUIDFromBytes((jobId + ":" + resultSha).getBytes(StandardCharsets.UTF_8)).toString();
        File temporary = new File(dir, nativeId + ".slice.part");
        File cached = new File(dir, nativeId + ".3mf");
        long expected = result.getLong("size");
        String expectedSha = result.getString("sha256");
        // A cached file is reused only when both its length and its hash match the server's
        // values.
        boolean reusable = cached.isFile() && cached.length() == expected && ModelFile.digest(cached, "SHA-256").equals(expectedSha);
        if (!reusable) {
            if (cached.exists() && !cached.delete()) throw new IOException("无法替换损坏的切片缓存");
            // A partial file longer than expected cannot be a prefix, so it is removed and the
            // download starts from zero; one of exactly the right length skips the download and is
            // judged by the hash check.
            if (temporary.length() > expected && !temporary.delete()) throw new IOException("无法清理不完整的切片缓存");
            reconnect(() -> {
                download(saved, jobId, temporary, expected, expectedSha, progress);
                return true;
            }, progress, deadline, "下载");
            // On a hash mismatch the partial file is deleted, so the next attempt downloads from
            // scratch instead of resuming corrupt data.
            if (!ModelFile.digest(temporary, "SHA-256").equals(expectedSha)) {
                temporary.delete();
                throw new IOException("切片文件校验失败，已拒绝使用");
            }
            // Only a verified file is renamed to the final .3mf name, so a cached name never
            // points at unchecked bytes.
            if (!temporary.renameTo(cached)) throw new IOException("无法保存切片文件");
        }
        try {
            // Strips a trailing .3mf or .gcode.3mf in any case and then appends .gcode.3mf; for
            // example "Cube.3MF" becomes "Cube.gcode.3mf".
            ModelFile sliced = ModelFile.open(cached, source.name.replaceFirst("(?i)(\\.gcode)?\\.3mf$", "") + ".gcode.3mf");
            if (!sliced.sliced()) throw new IOException("切片结果中没有真实打印路径");
            JSONObject description = new JSONObject()
                    .put("nativeId", nativeId)
                    .put("sha256", sliced.sha256)
                    .put("sourceSha256", source.sha256)
                    .put("fileName", sliced.name)
                    .put("settings", settings)
                    .put("bytes", cached.length())
                    .put("pipelineRevision", job.optString("pipelineRevision"));
            // Optional statistics are copied only when the server sent them.
            for (String key : new String[]{"printTimeSeconds", "weightGrams", "layerCount", "modelDimensions",
                    "usedFilaments", "warning", "warningsReviewed"}) {
                if (result.has(key)) description.put(key, result.get(key));
            }
            return new Result(sliced, description);
        } catch (Exception failure) {
            // Deletes the cached file on any failure here, so a result that cannot be opened, or
            // has no print paths, is not reused next time.
            cached.delete();
            throw failure;
        }
    }

    private interface Operation<T> {
        T run() throws Exception;
    }

    static final class Result {
        final ModelFile model;
        final JSONObject description;
        Result(ModelFile model, JSONObject description) {
            this.model = model;
            this.description = description;
        }
    }

    // Retries transient failures with capped exponential backoff, for at most five minutes per outage.
    private <T> T reconnect(Operation<T> operation, Progress progress, long deadline, String action) throws Exception {
        // attempt drives the backoff, and failingSince marks when the current run of failures
        // began; both belong to this call only.
        int attempt = 0;
        long failingSince = 0;
        while (true) {
            if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("切片等待已暂停，原任务和已下载内容保留");
            try {
                return operation.run();
            } catch (Exception exception) {
                if (!retryable(exception)) throw exception;
                long now = SystemClock.elapsedRealtime();
                if (failingSince == 0) failingSince = now;
                // The retry window ends at the earlier of the overall deadline and five minutes
                // after the first failure.
                long reconnectDeadline = Math.min(deadline, failingSince + 5L * 60 * 1000);
                if (closed || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("切片等待已暂停，原任务和已下载内容保留");
                }
                if (now >= reconnectDeadline) {
                    throw new IOException("暂时连不上切片电脑，作品和任务已保留；连接恢复后点“开始切片”继续", exception);
                }
                progress.update("连接暂时中断，正在自动恢复" + action + " · 已保留原任务和下载进度");
                // The delays are 1, 2, 4 and then 8 seconds for every later attempt (1000 << 3 =
                // 8000, under the 10-second cap), cut short to the time left in the window.
                long delay = Math.min(reconnectDeadline - now, Math.min(10_000L, 1_000L << Math.min(attempt++, 3)));
                Thread.sleep(delay);
            }
        }
    }

    private static boolean retryable(Exception exception) {
        // The whole cause chain is checked first, because a certificate or pin failure can arrive
        // wrapped in an SSLException, which would otherwise count as retryable.
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof CertificateException || cause instanceof SSLHandshakeException
                    || cause instanceof SSLPeerUnverifiedException) return false;
        }
        // Only 408, 429, 500 and 502 to 504 are retried; for example 401 or 404 reaches the caller
        // at once.
        if (exception instanceof HttpFailure failure) {
            int status = failure.status;
            return status == 408 || status == 429 || status == 500 || status == 502 || status == 503
                    || status == 504;
        }
        // Only the top-level exception's type is checked here; SocketException also covers its
        // subclasses.
        return exception instanceof SocketTimeoutException || exception instanceof ConnectException
                || exception instanceof NoRouteToHostException || exception instanceof UnknownHostException
                || exception instanceof SocketException || exception instanceof EOFException
                || exception instanceof SSLException || exception instanceof IncompleteTransfer;
    }

    /**
     * Thrown when fewer bytes than expected were copied; it is retryable, so the next attempt
     * resumes from the longer partial file.
     */
    private static final class IncompleteTransfer extends IOException {
        IncompleteTransfer() { super("打印文件传输中断"); }
    }

    /**
     * The server's settings go through validateSettings before comparison, so a reply carrying
     * unknown or invalid settings throws instead of matching.
     */
    private void verifyJob(JSONObject job, String jobId, ModelFile source, JSONObject settings) throws Exception {
        if (!jobId.equals(job.optString("id")) || !source.sha256.equals(job.optString("sourceSha256"))
                || !canonical(settings).equals(canonical(validateSettings(job.getJSONObject("settings"))))) {
            throw new IOException("切片任务与当前模型或参数不一致，已停止连接");
        }
        if (!Set.of("queued", "running", "succeeded", "failed").contains(job.optString("status"))) {
            throw new IOException("切片服务返回了无效的任务状态");
        }
    }

    // Resumes a partial download with a Range request tied to the expected file hash.
    private void download(JSONObject saved, String jobId, File temporary, long expected,
                          String sha256, Progress progress) throws Exception {
        // The partial file's current length is the resume point.
        long offset = temporary.length();
        if (offset == expected) return;
        HttpsURLConnection connection = connection(saved, "/v1/jobs/" + jobId + "/file");
        active = connection;
        // The server tag is expected to be the result hash in double quotes.
        String expectedTag = "\"" + sha256 + "\"";
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
            // With If-Range, a server whose tag differs sends the full file with status 200
            // instead of a partial range.
            connection.setRequestProperty("If-Range", expectedTag);
        }
        try {
            int status = connection.getResponseCode();
            if (status != 200 && status != 206) {
                throw new HttpFailure(status, new JSONObject().put("message",
                        "切片文件暂时无法下载（" + status + "）"));
            }
            if (status == 206) {
                // For example, offset 400 of a 1000-byte file must come back as "bytes
                // 400-999/1000" with the matching tag.
                String expectedRange = "bytes " + offset + "-" + (expected - 1) + "/" + expected;
                if (!expectedRange.equals(connection.getHeaderField("Content-Range"))
                        || !expectedTag.equals(connection.getHeaderField("ETag"))) {
                    throw new IOException("续传文件范围或版本不一致，已停止下载");
                }
            } else {
                // A 200 reply carries the whole file, so the offset resets and the stream below
                // opens without append, overwriting the partial file.
                offset = 0;
            }
            long remaining = expected - offset;
            // A length of -1 means unknown and is accepted; otherwise it must equal the bytes
            // still needed.
            if (connection.getContentLengthLong() >= 0 && connection.getContentLengthLong() != remaining) {
                throw new IOException("切片文件容量与任务不一致");
            }
            progress.update(offset > 0 ? "连接已恢复，继续下载打印文件…" : "切片完成，正在取回并核对打印文件…");
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new BufferedOutputStream(new FileOutputStream(temporary, offset > 0))) {
                if (ModelFile.copy(input, output, remaining) != remaining) throw new IncompleteTransfer();
            }
        } finally {
            connection.disconnect();
            active = null;
        }
    }

    /**
     * Sends one request, uploading a file with base64 metadata in a header when body is set, and
     * returns the parsed JSON reply; non-2xx statuses become HttpFailure.
     */
    private JSONObject json(JSONObject saved, String path, String method, File body, JSONObject metadata) throws Exception {
        HttpsURLConnection connection = connection(saved, path);
        active = connection;
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                // A fixed length lets the connection stream the upload without buffering the whole
                // file.
                connection.setFixedLengthStreamingMode(body.length());
                connection.setRequestProperty("Content-Type", "model/3mf");
                connection.setRequestProperty("X-FendaTix-Metadata", Base64.getEncoder().encodeToString(metadata.toString().getBytes(StandardCharsets.UTF_8)));
                try (InputStream input = new BufferedInputStream(new FileInputStream(body));
                     OutputStream output = connection.getOutputStream()) {
                    ModelFile.copy(input, output, 64L * 1024 * 1024);
                }
            }
            int status = connection.getResponseCode();
            JSONObject value;
            // Error statuses read the error stream so HttpFailure can carry the server's message
            // and code; a 2 MB limit is passed to ModelFile.read.
            try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                // A missing stream gives an empty object, so HttpFailure falls back to its default
                // message.
                value = input == null ? new JSONObject()
                        : new JSONObject(new String(ModelFile.read(input, 2 * 1024 * 1024), StandardCharsets.UTF_8));
            }
            if (status < 200 || status >= 300) throw new HttpFailure(status, value);
            return value;
        } finally {
            connection.disconnect();
            active = null;
        }
    }

    private HttpsURLConnection connection(JSONObject saved, String path) throws Exception {
        // Refusing once closed keeps retries and polls from opening new connections after close.
        if (closed) throw new InterruptedIOException("切片连接已关闭");
        return pairedConnection(saved, path);
    }

    /**
     * Static so other code can load and check the stored pairing without creating a client.
     */
    static JSONObject pairedConfig(Context context) throws Exception {
        JSONObject saved = new PrinterStore(context, "slice-engine").read();
        if (saved == null) throw new IOException("请先在工坊设置中配对局域网电脑");
        validateConfig(saved);
        return saved;
    }

    // Trusts only the server certificate whose SHA-256 fingerprint was stored at pairing.
    static HttpsURLConnection pairedConnection(JSONObject saved, String path) throws Exception {
        validateConfig(saved);
        // Only /v1/ paths with no fragment or dot segments are allowed, so the token is only sent
        // to API paths on the paired host.
        if (!path.startsWith("/v1/") || path.contains("#") || path.contains("..")) {
            throw new IOException("局域网服务路径无效");
        }
        URL url = new URL("https://" + saved.getString("host") + ":" + saved.getInt("port") + path);
        String pinned = saved.getString("certificateSha256");
        X509TrustManager trust = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Client certificates are not accepted");
            }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    // Only the leaf certificate's DER encoding is hashed and compared, ignoring
                    // case; issuers in the chain are not consulted.
                    if (chain == null || chain.length == 0 || !pinned.equalsIgnoreCase(ModelFile.hex(
                            MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())))) {
                        throw new CertificateException("切片服务证书与配对信息不一致");
                    }
                    // The leaf must still be within its validity dates even when the fingerprint
                    // matches.
                    chain[0].checkValidity();
                } catch (CertificateException exception) {
                    throw exception;
                } catch (Exception exception) {
                    // Other errors are wrapped as CertificateException, which retryable treats as
                    // non-retryable.
                    throw new CertificateException(exception);
                }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{trust}, new SecureRandom());
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(ssl.getSocketFactory());
        // Trust comes from the fingerprint, so the verifier only requires the host string to equal
        // the saved host.
        connection.setHostnameVerifier((host, session) -> host.equals(saved.optString("host")));
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        // A redirect comes back as a 3xx status, which json turns into HttpFailure instead of
        // following it.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + saved.getString("token"));
        return connection;
    }

    /**
     * The rules are: kind fendatix-slicer-v1, a private-address host, a port from 1024 to 65535
     * other than 43174 to 43176, a token of 64 lowercase hex characters, and a fingerprint of 64
     * hex characters in any case.
     */
    private static void validateConfig(JSONObject value) throws Exception {
        // optInt gives 0 for a missing port and optString gives "" for missing text, so absent
        // fields fail these checks.
        if (!"fendatix-slicer-v1".equals(value.optString("kind"))
                || !BambuLanClient.privateIp(value.optString("host"))
                || value.optInt("port") < 1024 || value.optInt("port") > 65535
                || Set.of(43174, 43175, 43176).contains(value.optInt("port"))
                || !value.optString("token").matches("[a-f0-9]{64}")
                || !value.optString("certificateSha256").matches("(?i)[a-f0-9]{64}")) {
            throw new IOException("配对信息格式不正确，或地址不属于局域网");
        }
    }

    /**
     * Builds a new object holding only known keys with allowed values, so unknown input keys are
     * dropped and the result is safe to compare or send.
     */
    static JSONObject validateSettings(JSONObject raw) throws Exception {
        JSONObject clean = new JSONObject();
        Map<String, Set<String>> allowed = new LinkedHashMap<>();
        allowed.put("printerModel", new HashSet<>(Arrays.asList(BambuLanClient.MODELS)));
        allowed.put("nozzle", Set.of("0.2", "0.4", "0.6", "0.8"));
        allowed.put("material", Set.of("PLA", "PETG", "ABS", "ASA", "TPU"));
        allowed.put("bed", Set.of("Textured PEI Plate", "Smooth PEI Plate", "Cool Plate"));
        allowed.put("layerHeight", Set.of("0.08", "0.12", "0.16", "0.20", "0.28"));
        allowed.put("infill", Set.of("0", "5", "10", "15", "20", "30", "50", "100"));
        allowed.put("support", Set.of("tree(auto)", "normal(auto)", "none"));
        allowed.put("seam", Set.of("back", "aligned", "nearest", "random"));
        for (Map.Entry<String, Set<String>> rule : allowed.entrySet()) {
            // A missing key becomes "", which no set contains, so each of the eight required keys
            // must be present.
            String value = raw.optString(rule.getKey());
            if (!rule.getValue().contains(value)) throw new IOException("切片参数无效：" + rule.getKey());
            clean.put(rule.getKey(), value);
        }
        Map<String, Set<String>> supportOptions = new LinkedHashMap<>();
        supportOptions.put("supportStyle", Set.of("default", "tree_slim", "tree_organic"));
        supportOptions.put("supportCriticalOnly", Set.of("0", "1"));
        supportOptions.put("supportOnBuildPlateOnly", Set.of("0", "1"));
        supportOptions.put("supportRemoveSmallOverhang", Set.of("0", "1"));
        for (Map.Entry<String, Set<String>> rule : supportOptions.entrySet()) {
            if (!raw.has(rule.getKey())) continue;
            Object value = raw.get(rule.getKey());
            // Optional values must be JSON strings; for example the number 1 is rejected even
            // though "1" is allowed.
            if (!(value instanceof String) || !rule.getValue().contains(value)) {
                throw new IOException("支撑参数无效：" + rule.getKey());
            }
            clean.put(rule.getKey(), value);
        }
        // Normal support accepts only the default style with critical-only off, whether those keys
        // are absent or set.
        if (clean.getString("support").equals("normal(auto)")
                && (!clean.optString("supportStyle", "default").equals("default")
                || clean.optString("supportCriticalOnly", "0").equals("1"))) {
            throw new IOException("普通支撑不能使用树状样式或仅关键区域，请重新选择");
        }
        // The layer height may be at most 0.8 times the nozzle size; with a 0.2 nozzle the limit
        // is 0.16, so 0.20 is rejected.
        if (Double.parseDouble(clean.getString("layerHeight"))
                > Double.parseDouble(clean.getString("nozzle")) * .8) {
            throw new IOException("层高超过所选喷嘴的建议上限，请减小层高");
        }
        // Filament channels are optional; when given there must be 1 to 32 of them.
        JSONArray filaments = raw.optJSONArray("filaments");
        if (filaments != null) {
            if (filaments.length() < 1 || filaments.length() > 32) {
                throw new IOException("请选择 1 至 32 个实际用料通道");
            }
            JSONArray cleanColors = new JSONArray();
            for (int index = 0; index < filaments.length(); index++) {
                JSONObject filament = filaments.getJSONObject(index);
                String material = filament.optString("material");
                // Colours are upper-cased first, so "#ff00aa" is accepted and stored as "#FF00AA".
                String color = filament.optString("color").toUpperCase(Locale.ROOT);
                if (!PrinterFilaments.MATERIALS.contains(material) || !color.matches("#[0-9A-F]{6}")) {
                    throw new IOException("请确认每种颜色的实际耗材类型和颜色");
                }
                cleanColors.put(new JSONObject().put("material", material).put("color", color));
            }
            // The first channel must use the same material as the main material setting.
            if (!cleanColors.getJSONObject(0).getString("material").equals(clean.getString("material"))) {
                throw new IOException("主耗材与配色通道不一致");
            }
            clean.put("filaments", cleanColors);
        }
        return clean;
    }

    // Key-sorted text form, so equal settings compare and hash the same regardless of key order.
    private static String canonical(JSONObject value) throws Exception {
        ArrayList<String> names = new ArrayList<>();
        value.keys().forEachRemaining(names::add);
        Collections.sort(names);
        StringBuilder builder = new StringBuilder();
        // Writes one "name=value" line per key in sorted order; for example {b:1, a:"x"} gives
        // "a=x\nb=1\n".
        for (String name : names) builder.append(name).append('=').append(value.get(name).toString()).append('\n');
        return builder.toString();
    }

    @Override
    public void close() {
        // closed is set before disconnecting, so a loop woken by the broken connection sees it and
        // stops instead of retrying.
        closed = true;
        HttpsURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }

    /**
     * Carries the HTTP status and the server's code field; the message is the server's own or a
     * default, with a separate default for 401.
     */
    private static final class HttpFailure extends IOException {
        final int status;
        final String code;
        HttpFailure(int status, JSONObject value) {
            super(value.optString("message", status == 401
                    ? "切片引擎配对已失效，请核对原切片电脑" : "切片服务暂时不可用（" + status + "）"));
            this.status = status;
            code = value.optString("code");
        }
    }
}
