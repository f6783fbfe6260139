/*
 * Pushes one local file to a printer over a TLS socket on port 6000, using the SSL context built
 * from the binding JSON. Callers must call connect before upload. connect sends a login frame and
 * a setup JSON, then waits for a setup reply whose result is 0. upload asks to start, streams the
 * file in chunks of the size the printer grants, and waits for a completion result. Every outgoing
 * frame passes through send, which stamps it from the shared frameSequence counter; readMagic and
 * readJson read replies and skip frames that do not match.
 */
package com.fendatix.lampshade;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

final class BambuTunnelClient implements AutoCloseable {
    private static final int CLIENT_LOGIN = 0x0101013F;
    private static final int SERVER_LOGIN = 0x0001013F;
    private static final int CLIENT_CONTROL = 0x0102013F;
    private static final int SERVER_CONTROL = 0x0002013F;
    private static final int JSON_TYPE = 0x3001;
    private static final int SETUP_TYPE = 0x3003;
    private static final int UPLOAD = 5;

    private final JSONObject binding;
    private SSLSocket socket;
    private InputStream input;
    private OutputStream output;
    /**
     * Starts at a random non-negative value and rises by one for each frame sent, across both
     * login and control frames.
     */
    private int frameSequence = new SecureRandom().nextInt(Integer.MAX_VALUE);
    BambuTunnelClient(JSONObject binding) { this.binding = binding; }

    /**
     * Opens the socket, streams and login; only after this succeeds may upload be called, since
     * send and the readers use the fields set here.
     */
    void connect() throws Exception {
        socket = (SSLSocket) BambuLanClient.sslContext(binding).getSocketFactory().createSocket();
        socket.connect(new InetSocketAddress(binding.getString("host"), 6000), 10_000);
        // The 15 second read timeout bounds each blocking read in exact, so a printer that goes
        // silent raises an exception instead of hanging.
        socket.setSoTimeout(15_000);
        socket.startHandshake();
        input = new BufferedInputStream(socket.getInputStream());
        output = new BufferedOutputStream(socket.getOutputStream());
        var auth = new ByteArrayOutputStream();
        // The login payload is two 8-byte fields, each zero-padded or truncated by fixed.
        auth.write(fixed("bblp", 8)); auth.write(fixed(binding.getString("accessCode"), 8));
        send(CLIENT_LOGIN, auth.toByteArray()); readMagic(SERVER_LOGIN);
        var setup = new JSONObject()
                .put("sequence", 0).put("mtype", SETUP_TYPE)
                .put("req", new JSONObject().put("t_av", 1).put("mtype", JSON_TYPE).put("peer_t", 3)
                        .put("pid", UUID.randomUUID().toString()).put("ver", "02.07.00.55"));
        send(CLIENT_CONTROL, setup.toString().getBytes(StandardCharsets.UTF_8));
        // In non-upload mode a reply matches only if its result is 0, so failed setup replies are
        // skipped and the loop ends with an exception after 128 of them.
        var ready = readJson(SETUP_TYPE, 0, false);
        if (ready.optInt("result", -1) != 0)
            throw new IOException("P2S 文件连接握手失败");
    }

    /**
     * The md5 argument is sent only with the last fragment, so the caller must supply it for the
     * whole file.
     */
    void upload(File file, String remotePath, String md5) throws Exception {
        var start = new JSONObject().put("mtype", JSON_TYPE).put("cmdtype", UPLOAD).put("sequence", 1)
                .put("req", new JSONObject().put("type", "model")
                        .put("path", remotePath).put("total", file.length()).put("storage", "emmc"));
        send(CLIENT_CONTROL, start.toString().getBytes(StandardCharsets.UTF_8));
        var reply = readJson(UPLOAD, 1, true);
        int result = reply.optInt("result", -1);
        // A missing reply object gives a chunk size of 0, which the next check rejects.
        var info = reply.optJSONObject("reply"); int size = info == null ? 0 : info.optInt("chunk_size");
        long offset = info == null ? 0L : info.optLong("offset");
        // Result 1 or 19 lets the upload go on; offset lets it resume part way, and must lie
        // within the file.
        if ((result != 1 && result != 19) || size < 1 || size > 8192 || offset < 0 || offset > file.length())
            throw new IOException("P2S 未确认上传参数");
        // chunk_size is scaled by 1024, so 64 gives 65536-byte chunks and the 8192 cap limits a
        // chunk to 8 MiB.
        int chunk = size * 1024; var data = new byte[chunk]; int id = 0;
        try (var local = new FileInputStream(file)) {
            // Skips the bytes the printer reports it already holds; with offset equal to the file
            // length no chunks are sent.
            local.getChannel().position(offset);
            while (offset < file.length()) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                // With 65536-byte chunks, a 150000-byte file from offset 0 goes as 65536, 65536
                // and 18928 bytes, with frag_id 0, 1 and 2.
                int read = (int) Math.min(chunk, file.length() - offset); int done = 0;
                while (done < read) { int n = local.read(data, done, read - done); if (n < 0) throw new EOFException(); done += n; }
                var head = new JSONObject().put("mtype", JSON_TYPE).put("cmdtype", UPLOAD).put("sequence", 1)
                        .put("frag_id", id++).put("req", new JSONObject().put("offset", offset).put("size", read));
                // The offset in the header is taken before this advance, so it names where this
                // chunk starts.
                offset += read; if (offset == file.length()) head.getJSONObject("req").put("file_md5", md5);
                // JSON header, blank line, then the raw chunk bytes
                var packet = new ByteArrayOutputStream(read + 512);
                packet.write(head.toString().getBytes(StandardCharsets.UTF_8)); packet.write('\n'); packet.write('\n');
                packet.write(data, 0, read); send(CLIENT_CONTROL, packet.toByteArray());
            }
        }
        // Result 1 means still working and is read again, up to 64 replies; 0 or 19 means done,
        // and any other value is a rejection.
        for (int i = 0; i < 64; i++) {
            int state = readJson(UPLOAD, 1, true).optInt("result", -1);
            if (state == 0 || state == 19) return;
            if (state != 1) throw new IOException("P2S 文件上传被拒绝（" + state + "）");
        }
        throw new IOException("P2S 尚未确认上传完成");
    }

    // 16-byte little-endian header: payload length, frame type, sequence, reserved
    private void send(int type, byte[] payload) throws IOException {
        // The payload length goes first so the reader knows how many bytes follow the header.
        output.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(payload.length).putInt(type).putInt(frameSequence++).putInt(0).array());
        output.write(payload); output.flush();
    }

    /**
     * Reads whole frames and throws away those of other types, reading their payload so the stream
     * stays aligned on frame boundaries.
     */
    private byte[] readMagic(int expected) throws IOException {
        for (int i = 0; i < 128; i++) {
            var head = ByteBuffer.wrap(exact(16)).order(ByteOrder.LITTLE_ENDIAN);
            long size = Integer.toUnsignedLong(head.getInt()); int type = head.getInt();
            // The length is read as unsigned and capped at 8 MiB before allocating, so a bad
            // header cannot ask for a huge or negative array.
            if (size > 8 * 1024 * 1024) throw new IOException("P2S 返回异常控制帧");
            var payload = exact((int) size); if (type == expected) return payload;
        }
        throw new IOException("P2S 控制回执超时");
    }

    /**
     * In upload mode a reply must carry the given cmdtype and sequence; otherwise mtype must equal
     * the first argument and result must equal the second.
     */
    private JSONObject readJson(int typeOrCommand, int sequence, boolean upload) throws Exception {
        for (int i = 0; i < 128; i++) {
            // the JSON part ends at the first blank line, if any
            var payload = readMagic(SERVER_CONTROL); int separator = payload.length;
            // With no blank line the whole payload is parsed as JSON.
            for (int j = 0; j + 1 < separator; j++) if (payload[j] == '\n' && payload[j + 1] == '\n') { separator = j; break; }
            var json = new JSONObject(new String(payload, 0, separator, StandardCharsets.UTF_8));
            boolean match = upload ? json.optInt("cmdtype", -1) == typeOrCommand && json.optInt("sequence", -1) == sequence
                    : json.optInt("mtype", -1) == typeOrCommand && json.optInt("result", -1) == sequence;
            if (match) return json;
        }
        throw new IOException("P2S 控制回执不匹配");
    }

    /**
     * Loops because a single read may return fewer bytes than asked; the end of the stream before
     * size bytes gives EOFException.
     */
    private byte[] exact(int size) throws IOException {
        var output = new byte[size]; int done = 0;
        while (done < size) { int n = input.read(output, done, size - done); if (n < 0) throw new EOFException(); done += n; }
        return output;
    }

    /**
     * Arrays.copyOf pads with zero bytes, so a 4-character value becomes 4 bytes of text plus 4
     * zeros, and longer values are cut to size.
     */
    private static byte[] fixed(String value, int size) { return Arrays.copyOf(value.getBytes(StandardCharsets.US_ASCII), size); }
    /**
     * Closing the socket also closes the streams taken from it.
     */
    @Override public void close() { try { if (socket != null) socket.close(); } catch (IOException ignored) {} }
}
