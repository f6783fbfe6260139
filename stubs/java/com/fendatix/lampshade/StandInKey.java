package com.fendatix.lampshade;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in support, not the app: the self-signed TLS key that the build makes for the stand-ins
 * (target/stand-in.p12, SAN ip:192.168.77.10 and dns:updates.example).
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

    static String certificateSha256() throws Exception {
        return ModelFile.hex(MessageDigest.getInstance("SHA-256").digest(store().getCertificate("stand-in").getEncoded()));
    }
}
