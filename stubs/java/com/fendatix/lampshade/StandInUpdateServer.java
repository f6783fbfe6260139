/*
 * Answers the update check and APK downloads; each check rescans the release folder and refreshes
 * the sha256-to-file map that downloads depend on. An APK can therefore be fetched only after a
 * check has listed it, and a download sends the file's current bytes. Any APK that aapt or
 * apksigner cannot read fails the whole check with a 500 carrying the exception message.
 */
package com.fendatix.lampshade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A stand-in update server, not the real one: HTTPS on 443 for updates.example (inside the LAN
 * namespace) that answers LanUpdateClient from a release folder. Each answer is computed from the
 * APKs there: package, version code and name from aapt, the signer certificate's SHA-256 from
 * apksigner, size and SHA-256 from the bytes; an APK's "required" comes from a file beside it,
 * <name>.apk.json, as {"required":true}.
 */
public final class StandInUpdateServer implements AutoCloseable {
    public final File releases;
    /** Range headers of downloads ("null" for a whole one). */
    public final List<String> downloads = new CopyOnWriteArrayList<>();
    /** The APK behind each published sha256, as of the last check. */
    private final Map<String, File> published = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public StandInUpdateServer(File releases) throws Exception {
        this.releases = releases;
        server = HttpsServer.create(new InetSocketAddress(StandInKey.ADDRESS, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandInKey.server()));
        server.createContext("/v1/app-updates/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Matcher apk = Pattern.compile("/v1/app-updates/releases/([a-f0-9]{64})\\.apk").matcher(path);
            if (path.equals("/v1/app-updates/check")) check(exchange);
            else if (apk.matches() && published.containsKey(apk.group(1))) download(exchange, apk.group(1));
            else send(exchange, 404, "{\"code\":404,\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, ("{\"code\":500,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The newest release above nativeVersionCode, or null, and the newest version code published. */
    private void check(HttpExchange exchange) throws Exception {
        Matcher query = Pattern.compile("(?:^|&)nativeVersionCode=(\\d+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
        long installed = query.find() ? Long.parseLong(query.group(1)) : 0;
        JSONObject newest = null;
        File[] files = releases.listFiles((dir, name) -> name.endsWith(".apk"));
        for (File file : files == null ? new File[0] : files) {
            JSONObject release = release(file);
            published.put(release.getString("sha256"), file);
            if (newest == null || release.getLong("versionCode") > newest.getLong("versionCode")) newest = release;
        }
        JSONObject data = new JSONObject().put("app", new JSONObject().put("enabled", true).put("appKey", BuildConfig.UPDATE_APP_KEY)
                .put("packageName", BuildConfig.APPLICATION_ID))
            .put("update", newest != null && newest.getLong("versionCode") > installed ? newest : JSONObject.NULL)
            .put("latestVersionCode", newest == null ? JSONObject.NULL : newest.getLong("versionCode"));
        send(exchange, 200, new JSONObject().put("code", 0).put("data", data).toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject release(File apk) throws Exception {
        Matcher badging = Pattern.compile("package: name='([^']+)' versionCode='(\\d+)' versionName='([^']+)'").matcher(run("aapt", "dump", "badging", apk.getPath()));
        Matcher signer = Pattern.compile("Signer #1 certificate SHA-256 digest: ([a-f0-9]{64})").matcher(run("apksigner", "verify", "--print-certs", apk.getPath()));
        if (!badging.find() || !signer.find()) throw new IOException(apk.getName() + " is not a signed APK");
        File settings = new File(apk.getPath() + ".json");
        String sha256 = ModelFile.digest(apk, "SHA-256");
        return new JSONObject().put("kind", "full").put("appKey", BuildConfig.UPDATE_APP_KEY).put("packageName", badging.group(1))
            .put("platform", "android").put("channel", BuildConfig.UPDATE_CHANNEL).put("runtime", "web")
            .put("versionCode", Long.parseLong(badging.group(2))).put("versionName", badging.group(3))
            .put("size", apk.length()).put("sha256", sha256).put("certificateSha256", signer.group(1))
            .put("required", settings.isFile() && new JSONObject(Files.readString(settings.toPath())).optBoolean("required"))
            .put("filePath", "/v1/app-updates/releases/" + sha256 + ".apk");
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    /** The APK as it is now, honouring Range while If-Range names the published sha256. */
    private void download(HttpExchange exchange, String sha256) throws Exception {
        File file = published.get(sha256);
        downloads.add(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        long length = file.length();
        int offset = StandInKey.rangeStart(exchange, sha256, length);
        byte[] body = new byte[(int) (length - offset)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) { in.seek(offset); in.readFully(body); }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        send(exchange, offset > 0 ? 206 : 200, body);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    @Override public void close() { server.stop(0); }
}
