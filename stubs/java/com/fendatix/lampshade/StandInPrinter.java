package com.fendatix.lampshade;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stand-in printer, not a printer: it does the device's side of the app's LAN calls at
 * 192.168.77.10 (MQTT over TLS on 8883 through Moquette, implicit FTPS on 990 through Apache
 * FtpServer, the P2S file tunnel on TLS 6000, and SSDP), keeps what it receives in a folder, and
 * reports a print as RUNNING once the named file arrived whole, then FINISH after finishAfter ms.
 * It moves no motors and reads no G-code.
 */
public final class StandInPrinter implements AutoCloseable {
    public final String serial, accessCode, modelCode;
    /** What the printer received: /cache/… and /… by FTPS, /emmc/… through the tunnel. */
    public final File storage;
    public volatile long finishAfter = 5000;
    private final JSONObject ams, external;
    private final JSONObject status = new JSONObject().put("gcode_state", "IDLE").put("subtask_name", "")
        .put("gcode_file", "").put("mc_percent", 0);
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    private final Server broker = new Server();
    private FtpServer ftp;
    private SSLServerSocket tunnel;
    private MulticastSocket search;
    private volatile boolean closed;

    /**
     * @param ams the status's ams object (ams[] units with trays, tray_now)
     * @param external the status's vt_tray, or null
     */
    public StandInPrinter(String serial, String accessCode, String modelCode, JSONObject ams, JSONObject external) throws Exception {
        this.serial = serial;
        this.accessCode = accessCode;
        this.modelCode = modelCode;
        this.ams = ams;
        this.external = external;
        storage = Files.createTempDirectory("stand-in-printer").toFile();
    }

    /** A P1S-like printer with two loaded AMS trays, an empty one and a white PLA external spool. */
    public static StandInPrinter sample(String modelCode) throws Exception {
        JSONArray trays = new JSONArray()
            .put(new JSONObject().put("id", "0").put("tray_type", "PLA").put("tray_color", "FF6A13FF"))
            .put(new JSONObject().put("id", "1").put("tray_type", "PETG").put("tray_color", "0A2989FF"))
            .put(new JSONObject().put("id", "2"));
        return new StandInPrinter("01P00C000000001", "12345678", modelCode,
            new JSONObject().put("tray_now", "1").put("ams", new JSONArray().put(new JSONObject().put("id", "0").put("tray", trays))),
            new JSONObject().put("tray_type", "PLA").put("tray_color", "FFFFFFFF"));
    }

    public StandInPrinter start() throws Exception {
        try {
            startMqtt();
            startFtps();
            startTunnel();
            startSsdp();
        } catch (Exception e) { close(); throw e; }
        return this;
    }

    public synchronized JSONObject status() throws Exception { return new JSONObject(status.toString()); }

    // MQTT: pushall answers a full status; print/project_file starts a print of a received file.
    private void startMqtt() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", StandInKey.ADDRESS);
        properties.setProperty("port", "disabled");
        properties.setProperty("ssl_port", "8883");
        properties.setProperty("jks_path", StandInKey.FILE.getPath());
        properties.setProperty("key_store_type", "pkcs12");
        properties.setProperty("key_store_password", StandInKey.PASSWORD);
        properties.setProperty("key_manager_password", StandInKey.PASSWORD);
        properties.setProperty("allow_anonymous", "false");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("netty.mqtt.message_size", "1048576");
        AbstractInterceptHandler requests = new AbstractInterceptHandler() {
            @Override public String getID() { return "stand-in-printer"; }
            @Override public void onSessionLoopError(Throwable error) { System.err.println("stand-in printer: " + error); }
            @Override public void onPublish(InterceptPublishMessage message) {
                try {
                    if (!message.getTopicName().equals("device/" + serial + "/request")) return;
                    byte[] bytes = new byte[message.getPayload().readableBytes()];
                    message.getPayload().getBytes(message.getPayload().readerIndex(), bytes);
                    request(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    System.err.println("stand-in printer: " + e);
                } finally { super.onPublish(message); }
            }
        };
        broker.startServer(new MemoryConfig(properties), List.of(requests), null,
            (client, user, password) -> "bblp".equals(user) && password != null
                && accessCode.equals(new String(password, StandardCharsets.UTF_8)),
            new PermitAllAuthorizatorPolicy());
    }

    private void request(JSONObject request) throws Exception {
        JSONObject pushing = request.optJSONObject("pushing"), print = request.optJSONObject("print");
        // A full status goes out only in answer to a pushall request, and a finished print is not
        // announced on its own; a client sees FINISH only by asking again or by calling status().
        if (pushing != null && pushing.optString("command").equals("pushall")) report(fullStatus(pushing.optString("sequence_id")));
        if (print != null && print.optString("command").equals("project_file")) startPrint(print);
    }

    private synchronized JSONObject fullStatus(String sequence) throws Exception {
        JSONObject full = new JSONObject(status.toString()).put("command", "push_status").put("msg", 0)
            .put("sequence_id", sequence).put("ams", ams);
        if (external != null) full.put("vt_tray", external);
        return full;
    }

    private void startPrint(JSONObject command) throws Exception {
        String url = command.optString("url"), path;
        if (url.startsWith("file:///sdcard/")) path = url.substring("file:///sdcard".length());
        else if (url.startsWith("ftp:///")) path = url.substring("ftp://".length());
        else if (url.startsWith("brtc://emmc/")) path = "/emmc/" + url.substring("brtc://emmc/".length());
        else path = "";
        File file = new File(storage, path);
        boolean whole = !path.isEmpty() && !path.contains("..") && file.isFile()
            && ModelFile.digest(file, "MD5").equalsIgnoreCase(command.optString("md5"));
        JSONObject answer = new JSONObject().put("command", "project_file").put("sequence_id", command.optString("sequence_id"))
            .put("result", whole ? "success" : "fail").put("reason", whole ? 0 : 1);
        if (whole) {
            synchronized (this) {
                status.put("gcode_state", "RUNNING").put("subtask_name", command.optString("subtask_name"))
                    .put("gcode_file", url.replaceFirst("^[a-z]+://", "")).put("mc_percent", 0);
            }
            // Progress jumps straight from 0 to 100 when the FINISH task runs, with no values in
            // between, unlike a real printer, which reports its progress as the print goes on.
            timer.schedule(() -> { synchronized (this) { status.put("gcode_state", "FINISH").put("mc_percent", 100); } return null; },
                finishAfter, TimeUnit.MILLISECONDS);
        }
        report(answer);
    }

    private void report(JSONObject print) throws Exception {
        byte[] payload = new JSONObject().put("print", print).toString().getBytes(StandardCharsets.UTF_8);
        broker.internalPublish(MqttMessageBuilders.publish().topicName("device/" + serial + "/report").retained(false)
            .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.wrappedBuffer(payload)).build(), "stand-in-printer");
    }

    private void startFtps() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(StandInKey.ADDRESS);
        listener.setPort(990);
        listener.setImplicitSsl(true);
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(StandInKey.FILE);
        ssl.setKeystorePassword(StandInKey.PASSWORD);
        ssl.setKeystoreType("PKCS12");
        listener.setSslConfiguration(ssl.createSslConfiguration());
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassivePorts("50000-50100");
        data.setPassiveAddress(StandInKey.ADDRESS);
        data.setImplicitSsl(true);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        File accounts = new File(storage.getParentFile(), storage.getName() + ".users");
        accounts.createNewFile();
        users.setFile(accounts);
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager manager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("bblp");
        user.setPassword(accessCode);
        user.setHomeDirectory(storage.getPath());
        user.setAuthorities(List.of(new WritePermission()));
        manager.save(user);
        factory.setUserManager(manager);
        ftp = factory.createServer();
        ftp.start();
    }

    // The P2S tunnel: 16-byte little-endian frame headers (length, type, sequence, reserved).
    private static final int CLIENT_LOGIN = 0x0101013F, SERVER_LOGIN = 0x0001013F, CLIENT_CONTROL = 0x0102013F, SERVER_CONTROL = 0x0002013F;

    private void startTunnel() throws Exception {
        tunnel = (SSLServerSocket) StandInKey.server().getServerSocketFactory().createServerSocket();
        tunnel.setReuseAddress(true);
        tunnel.bind(new InetSocketAddress(StandInKey.ADDRESS, 6000));
        Thread accept = new Thread(() -> {
            while (!closed) {
                try (Socket socket = tunnel.accept()) { tunnelSession(socket); }
                catch (Exception e) { if (!closed) System.err.println("stand-in printer tunnel: " + e); }
            }
        }, "stand-in-tunnel");
        accept.setDaemon(true);
        accept.start();
    }

    private void tunnelSession(Socket socket) throws Exception {
        socket.setSoTimeout(20_000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] login = frame(in, CLIENT_LOGIN);
        // A wrong user or code gets no login frame: the connection just ends.
        if (!new String(login, 0, 8, StandardCharsets.US_ASCII).equals("bblp\0\0\0\0")
            || !new String(login, 8, 8, StandardCharsets.US_ASCII).equals(accessCode)) return;
        send(out, SERVER_LOGIN, new byte[4]);
        JSONObject setup = new JSONObject(new String(frame(in, CLIENT_CONTROL), StandardCharsets.UTF_8));
        send(out, SERVER_CONTROL, new JSONObject().put("mtype", setup.optInt("mtype")).put("result", 0).toString().getBytes(StandardCharsets.UTF_8));
        JSONObject start = new JSONObject(new String(frame(in, CLIENT_CONTROL), StandardCharsets.UTF_8));
        JSONObject request = start.getJSONObject("req");
        String path = request.getString("path");
        long total = request.getLong("total");
        send(out, SERVER_CONTROL, new JSONObject().put("cmdtype", start.getInt("cmdtype")).put("sequence", start.getInt("sequence"))
            .put("result", 1).put("reply", new JSONObject().put("chunk_size", 64).put("offset", 0)).toString().getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        String md5 = null;
        while (received.size() < total) {
            byte[] payload = frame(in, CLIENT_CONTROL);
            int split = 0;
            while (!(payload[split] == '\n' && payload[split + 1] == '\n')) split++;
            JSONObject chunk = new JSONObject(new String(payload, 0, split, StandardCharsets.UTF_8)).getJSONObject("req");
            if (chunk.getLong("offset") != received.size()) throw new IOException("tunnel chunk out of order");
            received.write(payload, split + 2, payload.length - split - 2);
            md5 = chunk.optString("file_md5", md5);
        }
        byte[] bytes = received.toByteArray();
        boolean whole = md5 != null && ModelFile.hex(MessageDigest.getInstance("MD5").digest(bytes)).equalsIgnoreCase(md5);
        if (whole) {
            File file = new File(storage, "emmc/" + new File(path).getName());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        }
        send(out, SERVER_CONTROL, new JSONObject().put("cmdtype", start.getInt("cmdtype")).put("sequence", start.getInt("sequence"))
            .put("result", whole ? 0 : 2).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] frame(DataInputStream in, int expected) throws IOException {
        byte[] head = new byte[16];
        in.readFully(head);
        ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int length = header.getInt(), type = header.getInt();
        if (type != expected || length < 0 || length > 16 * 1024 * 1024) throw new IOException("unexpected tunnel frame " + type);
        byte[] payload = new byte[length];
        in.readFully(payload);
        return payload;
    }

    private static void send(OutputStream out, int type, byte[] payload) throws IOException {
        out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(payload.length).putInt(type).putInt(0).putInt(0).array());
        out.write(payload);
        out.flush();
    }

    // SSDP: a NOTIFY every second to 239.255.255.250:2021, and an answer to each M-SEARCH on 1990.
    private void startSsdp() throws Exception {
        InetAddress group = InetAddress.getByName("239.255.255.250");
        MulticastSocket notify = new MulticastSocket(new InetSocketAddress(StandInKey.ADDRESS, 0));
        String headers = "Location: " + StandInKey.ADDRESS + "\r\nNT: urn:bambulab-com:device:3dprinter:1\r\nUSN: " + serial
            + "\r\nDevModel.bambu.com: " + modelCode + "\r\nDevName.bambu.com: 工坊打印机\r\nDevConnect.bambu.com: lan\r\n\r\n";
        byte[] alive = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1990\r\nNTS: ssdp:alive\r\n" + headers).getBytes(StandardCharsets.UTF_8);
        timer.scheduleAtFixedRate(() -> {
            try { notify.send(new DatagramPacket(alive, alive.length, group, 2021)); } catch (IOException ignored) {}
        }, 0, 1, TimeUnit.SECONDS);
        search = new MulticastSocket(null);
        search.setReuseAddress(true);
        search.bind(new InetSocketAddress(1990));
        search.joinGroup(group);
        byte[] answer = ("HTTP/1.1 200 OK\r\nST: urn:bambulab-com:device:3dprinter:1\r\n" + headers).getBytes(StandardCharsets.UTF_8);
        Thread listen = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!closed) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    search.receive(packet);
                    if (new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH"))
                        notify.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } catch (IOException ignored) {}
            }
            notify.close();
        }, "stand-in-ssdp");
        listen.setDaemon(true);
        listen.start();
    }

    @Override public void close() {
        closed = true;
        timer.shutdownNow();
        broker.stopServer();
        if (ftp != null) ftp.stop();
        try { if (tunnel != null) tunnel.close(); } catch (IOException ignored) {}
        if (search != null) search.close();
    }
}
