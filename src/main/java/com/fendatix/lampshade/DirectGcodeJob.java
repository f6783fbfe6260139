/*
 * Checks that a single-plate 3MF archive holds a direct G-code that matches its metadata and the
 * expected source hash, then copies that G-code out as a generated file. inspect requires three
 * entries in the archive, compares the metadata with the ModelFile fields, then streams the G-code
 * once to compute SHA-256 and MD5 and compares both with the declared values. export runs inspect
 * first, copies the G-code entry to a new GeneratedFile path, hashes the copy again and records a
 * display name.
 */
package com.fendatix.lampshade;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.json.JSONObject;

final class DirectGcodeJob {
    static JSONObject inspect(ModelFile file, String source) throws Exception {
        if (file.plateCount != 1 || file.plate != 1) throw new IOException("请选择单盘 G-code 文件");
        try (var zip = new ZipFile(file.file)) {
            var metaEntry = zip.getEntry("Metadata/fendatix_direct.json");
            var gcodeEntry = zip.getEntry("Metadata/plate_1.gcode");
            var md5Entry = zip.getEntry("Metadata/plate_1.gcode.md5");
            // ZipEntry.getSize returns -1 when the size is unknown, so such entries also fail the
            // 20-byte lower bound; the upper bound is 128 MiB.
            if (metaEntry == null || gcodeEntry == null || md5Entry == null ||
                    gcodeEntry.getSize() < 20 || gcodeEntry.getSize() > 134217728L)
                throw new IOException("G-code 文件结构不完整");
            JSONObject meta;
            try (var input = zip.getInputStream(metaEntry)) {
                meta = new JSONObject(new String(ModelFile.read(input, 2 * 1024 * 1024), StandardCharsets.UTF_8));
            }
            var sourceSha = meta.optString("sourceSha256");
            // The source hash must equal the caller's value, and below it must also equal the
            // SHA-256 of the G-code bytes, tying all three together.
            if (meta.optInt("version") != 1 || !meta.optString("source").equals("pad8-original") ||
                    !sourceSha.matches("[0-9a-f]{64}") || !sourceSha.equals(source))
                throw new IOException("G-code 来源校验不一致");
            if (!meta.optString("printerModel").equals(file.printerModel) ||
                    !meta.optString("nozzle").equals(file.nozzleDiameter) ||
                    file.materialCount < 1 || file.materialCount > 32)
                throw new IOException("打印机或喷嘴信息不一致");
            // Materials are compared by their JSON text, so order and spelling must match exactly.
            if (!meta.getJSONArray("materials").toString().equals(file.filamentTypes.toString()))
                throw new IOException("G-code 耗材信息不一致");
            var sha = MessageDigest.getInstance("SHA-256"); var md5 = MessageDigest.getInstance("MD5");
            long bytes = 0; var buffer = new byte[65536];
            try (var input = zip.getInputStream(gcodeEntry)) {
                for (int size; (size = input.read(buffer)) != -1;) {
                    // The byte count is checked while streaming, because the entry's declared size
                    // may not match what it inflates to.
                    bytes += size; if (bytes > 134217728L) throw new IOException("G-code 超过容量限制");
                    sha.update(buffer, 0, size); md5.update(buffer, 0, size);
                }
            }
            var sha256 = ModelFile.hex(sha.digest()); var computedMd5 = ModelFile.hex(md5.digest());
            String declaredMd5; try (var input = zip.getInputStream(md5Entry)) {
                declaredMd5 = new String(ModelFile.read(input, 128), StandardCharsets.UTF_8).trim();
            }
            // The declared MD5 is trimmed and compared ignoring case; the metadata byte count must
            // equal the bytes actually read.
            if (!sha256.equals(sourceSha) || !computedMd5.equalsIgnoreCase(declaredMd5) ||
                    bytes != meta.optLong("gcodeBytes")) throw new IOException("G-code 指令字节校验失败");
            // replace removes every ".3mf", case-sensitively, so "lamp.3mf" gives the id "lamp".
            return new JSONObject().put("id", file.file.getName().replace(".3mf", ""))
                    .put("name", file.name).put("sha256", file.sha256).put("metadata", meta);
        }
    }

    static JSONObject export(Context context, ModelFile source, String expectedSha) throws Exception {
        // The result of inspect is not used; it is called so that any failed check throws before a
        // file is written.
        inspect(source, expectedSha); var id = UUID.randomUUID().toString();
        var destination = GeneratedFile.path(context, id);
        try (var zip = new ZipFile(source.file); var input = zip.getInputStream(zip.getEntry("Metadata/plate_1.gcode"));
             var output = new BufferedOutputStream(new FileOutputStream(destination))) {
            ModelFile.copy(input, output, 134217728L);
        }
        // On a hash mismatch the partial copy is deleted, so no file is left that open could pick
        // up.
        if (!ModelFile.digest(destination, "SHA-256").equals(expectedSha)) {
            destination.delete(); throw new IOException("G-code 导出校验失败");
        }
        // The trailing extension is removed ignoring case, so "Vase.3MF" is stored as "Vase".
        GeneratedFile.rememberName(context, id, source.name.replaceAll("(?i)\\.3mf$", ""));
        return new JSONObject().put("id", id).put("sha256", expectedSha);
    }
}
