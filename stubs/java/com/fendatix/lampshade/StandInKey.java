package com.fendatix.lampshade;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in support, not the app: the self-signed TLS key that the build makes for the stand-ins
 * (target/stand-in.p12, SAN ip:192.168.77.10 and dns:updates.example), and the Range rule their
 * HTTPS downloads share.
 */
final class StandInKey {
    static final String ADDRESS = "192.168.77.10";
    static final File FILE = new File("target/stand-in.p12").getAbsoluteFile();
    static final String PASSWORD = "lampshade";

    static KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(FILE)) { store.load(in, PASSWORD.toCharArray()); }
        return store;
    }

    static SSLContext server() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store(), PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Sets the quoted sha256 as ETag and returns where the body starts: the Range "bytes=N-" while
     * If-Range names that tag and N is inside the file (then with its Content-Range), else 0.
     */
    static int rangeStart(HttpExchange exchange, String sha256, long length) {
        String tag = "\"" + sha256 + "\"", range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("ETag", tag);
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m == null || !m.matches() || !tag.equals(exchange.getRequestHeaders().getFirst("If-Range"))
            || Long.parseLong(m.group(1)) >= length) return 0;
        int offset = Integer.parseInt(m.group(1));
        if (offset > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (length - 1) + "/" + length);
        return offset;
    }

    static String certificateSha256() throws Exception {
        return ModelFile.hex(MessageDigest.getInstance("SHA-256").digest(store().getCertificate("stand-in").getEncoded()));
    }
}
