/*
 * Manages exported files kept in the cache directory under "generator-exports", one file per
 * 36-character id, with each display name stored in the "generated-export-names" preferences. path
 * checks the id and creates the directory, and rememberName stores the name. open rebuilds an
 * entry and fails unless the name is valid and the file exists within size limits, hashing it at
 * that point. export copies the file to a content Uri and checks the copy against that hash, and
 * discard deletes both the file and the stored name.
 */
package com.fendatix.lampshade;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

final class GeneratedFile {
    final String id; final File file; final String name; final String sha256;
    private GeneratedFile(Context context, String id) throws Exception {
        // An id with no remembered name reads as an empty string, which validName rejects.
        this.id = id; file = path(context, id); name = context.getSharedPreferences("generated-export-names", Context.MODE_PRIVATE).getString(id, "");
        if (!validName(name) || !file.isFile() || file.length() < 1 ||
                file.length() > ModelFile.MAX_BYTES) throw new IOException("导出文件已不存在，请重新下载");
        // The hash is taken once, at open, so export can detect a file that changed afterwards.
        sha256 = ModelFile.digest(file, "SHA-256");
    }
    static GeneratedFile open(Context c, String id) throws Exception { return new GeneratedFile(c, id); }
    /**
     * Allows up to 200 characters, with no slashes, backslashes or control characters, and
     * requires text before one of the listed extensions; matching is on the lower-cased name, so
     * "Part.STL" passes.
     */
    static boolean validName(String value) {
        return value != null && value.length() <= 200 && !value.matches(".*[\\\\/\\x00-\\x1f].*") &&
                value.toLowerCase(Locale.ROOT).matches(".+\\.(gcode|stl|3mf|html|dadakido\\.json)");
    }
    static File path(Context context, String id) throws IOException {
        // Exactly 36 characters of lowercase hex and hyphens, the form of
        // UUID.randomUUID().toString(); this check also keeps path separators out of the file
        // name.
        if (id == null || !id.matches("[a-f0-9-]{36}")) throw new IOException("导出文件编号无效");
        var directory = new File(context.getCacheDir(), "generator-exports");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法准备文件保存目录");
        return new File(directory, id + ".export");
    }
    static void rememberName(Context c, String id, String name) {
        c.getSharedPreferences("generated-export-names", Context.MODE_PRIVATE).edit().putString(id, name).apply();
    }
    String mime() {
        var lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html")) return "text/html";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".stl")) return "model/stl";
        if (lower.endsWith(".3mf")) return "model/3mf";
        return "application/octet-stream";
    }
    void export(Context context, Uri destination) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256"); var buffer = new byte[65536];
        try (var input = new BufferedInputStream(new FileInputStream(file));
             var output = context.getContentResolver().openOutputStream(destination, "wt")) {
            if (output == null) throw new IOException("无法保存到此位置");
            for (int size; (size = input.read(buffer)) != -1;) { output.write(buffer, 0, size); digest.update(buffer, 0, size); }
            output.flush();
        }
        // The destination has already been written when this check fails, so the error only
        // reports the mismatch.
        if (!sha256.equals(ModelFile.hex(digest.digest()))) throw new IOException("保存校验失败，请重新下载");
    }
    void discard(Context context) {
        file.delete();
        context.getSharedPreferences("generated-export-names", Context.MODE_PRIVATE).edit().remove(id).apply();
    }
}
