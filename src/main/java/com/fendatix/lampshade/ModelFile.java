/*
 * Imports a user-picked 3MF archive into app storage, checks it, and pulls summary data out of it.
 * importUri copies the picked content into a UUID-named file under filesDir/models, capped at
 * MAX_BYTES. The private constructor then hashes the file with SHA-256 and runs inspect, which
 * checks the zip layout, counts mesh elements, finds the lowest sliced plate, reads print settings
 * and decodes a thumbnail. remember stores the path and name in the "model" preferences so that
 * restore can reopen the file later, though only from inside the models directory. export writes
 * the file to a chosen Uri and compares its hash with the one taken at load.
 */
package com.fendatix.lampshade;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Instances come only from open, importUri or restore because the constructor is private; a field
 * that inspect cannot fill from the archive keeps its default.
 */
final class ModelFile {
    /**
     * One cap serves three checks: the copied file size, each mesh entry's declared size, and the
     * bytes a mesh entry inflates to.
     */
    static final long MAX_BYTES = 256L * 1024 * 1024;
    final File file;
    final String name;
    final String sha256;
    /**
     * plate holds the lowest positive N among Metadata/plate_N.gcode entries, or -1 if there is
     * none, while plateCount counts every match; plate_3 and plate_2 give plate 2 and plateCount
     * 2.
     */
    int plate = -1, plateCount, modelObjects, triangles, vertices;
    Bitmap thumbnail;
    String bedType = "auto", printerModel = "", filamentMaterial = "", nozzleDiameter = "";
    JSONArray filamentTypes = new JSONArray(), filamentColors = new JSONArray();

    private ModelFile(File file, String name) throws Exception {
        // The hash is taken before inspect, from the bytes on disk, and export checks its output
        // against it.
        this.file = file; this.name = name; sha256 = digest(file, "SHA-256"); inspect();
    }

    static ModelFile open(File file, String name) throws Exception { return new ModelFile(file, name); }

    static ModelFile importUri(Context c, Uri uri) throws Exception {
        // Used when the provider returns no row; a null display name is rejected by the extension
        // check below.
        String name = "模型.3mf";
        try (Cursor cursor = c.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        // Only the name is checked here; the content is validated later by inspect.
        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".3mf")) throw new IOException("请选择 .3mf 文件");
        File dir = new File(c.getFilesDir(), "models");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建模型目录");
        // A random file name keeps two imports with the same display name from overwriting each
        // other.
        File out = new File(dir, UUID.randomUUID() + ".3mf");
        try (InputStream in = c.getContentResolver().openInputStream(uri); OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            if (in == null) throw new IOException("无法读取选中的文件");
            // copy throws as soon as the total passes MAX_BYTES, and the catch removes the partial
            // file.
            copy(in, os, MAX_BYTES);
        } catch (Exception e) { out.delete(); throw e; }
        // A file that fails inspection is deleted, so a rejected import leaves nothing behind in
        // models.
        try { return new ModelFile(out, name); } catch (Exception e) { out.delete(); throw e; }
    }

    static ModelFile restore(Context c) {
        String path = c.getSharedPreferences("model", Context.MODE_PRIVATE).getString("path", "");
        String name = c.getSharedPreferences("model", Context.MODE_PRIVATE).getString("name", "模型.3mf");
        try {
            File f = new File(path);
            // Canonical paths resolve ".." and links, and the added separator stops a sibling
            // directory such as "models2" from passing the prefix test; a stored path outside
            // models gives null.
            if (!f.getCanonicalPath().startsWith(new File(c.getFilesDir(), "models").getCanonicalPath() + File.separator)) return null;
            if (f.isFile()) return new ModelFile(f, name);
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * apply writes the preferences in the background, so the call returns before they reach disk.
     */
    void remember(Context c) { c.getSharedPreferences("model", Context.MODE_PRIVATE).edit().putString("path", file.getAbsolutePath()).putString("name", name).putBoolean("sliced", sliced()).apply(); }

    void export(Context c, Uri out) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        // Mode "wt" truncates the destination, so a longer earlier file cannot leave trailing
        // bytes behind.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file)); OutputStream os = c.getContentResolver().openOutputStream(out, "wt")) {
            if (os == null) throw new IOException("无法保存到此位置");
            // The digest covers the bytes read from the local file as they are written, so a
            // mismatch means the file changed after it was loaded.
            byte[] b = new byte[65536]; for (int n; (n = in.read(b)) != -1;) { os.write(b, 0, n); d.update(b, 0, n); }
            os.flush();
        }
        if (!sha256.equals(hex(d.digest()))) throw new IOException("保存校验失败，请重新导出");
    }

    /**
     * plate turns positive only when inspect found a plate_N.gcode entry with N above zero.
     */
    boolean sliced() { return plate > 0; }

    private void inspect() throws Exception {
        // Empty files are rejected before the zip is opened.
        if (file.length() == 0 || file.length() > MAX_BYTES) throw new IOException("请选择 256 MB 以内的 3MF 文件");
        // The anchored pattern matches only Metadata/plate_<digits>.gcode; plate_12.gcode yields
        // 12.
        Pattern plates = Pattern.compile("^Metadata/plate_(\\d+)\\.gcode$");
        try (ZipFile z = new ZipFile(file)) {
            // Both package parts must exist or the archive is refused.
            if (z.getEntry("[Content_Types].xml") == null || z.getEntry("_rels/.rels") == null) throw new IOException("文件缺少 3MF 包结构");
            int entries = 0; for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();) {
                // The check throws on the 4097th entry.
                ZipEntry entry = e.nextElement(); if (++entries > 4096) throw new IOException("3MF 内文件数量过多");
                Matcher m = plates.matcher(entry.getName()); if (m.matches()) { plateCount++; int n = Integer.parseInt(m.group(1)); if (n > 0 && (plate < 0 || n < plate)) plate = n; }
                // Every entry ending in .model, in any case, adds to the same counters.
                if (entry.getName().toLowerCase(Locale.ROOT).endsWith(".model")) inspectMesh(z, entry);
            }
            // An archive needs either mesh objects or a sliced plate to be accepted.
            if (modelObjects == 0 && plate < 0) throw new IOException("3MF 中没有模型或切片数据");
            ZipEntry config = z.getEntry("Metadata/project_settings.config");
            // getSize can return -1 when the size is unknown, which passes this test; read still
            // stops at 1 MiB. Any failure inside leaves the defaults in place.
            if (config != null && config.getSize() <= 1048576) try (InputStream in = z.getInputStream(config)) {
                JSONObject o = new JSONObject(new String(read(in, 1048576), StandardCharsets.UTF_8));
                // printer_model is preferred, and printer_settings_id is the fallback.
                printerModel = o.optString("printer_model", o.optString("printer_settings_id", ""));
                JSONArray types = o.optJSONArray("filament_type"); materialCount = types == null ? 0 : types.length();
                // The array is rebuilt from its text, so the stored copy is separate from the
                // parsed object.
                if (types != null) filamentTypes = new JSONArray(types.toString());
                JSONArray colors = o.optJSONArray("filament_colour"); if (colors != null) filamentColors = new JSONArray(colors.toString());
                // The first filament type stands for the model's material.
                if (types != null) filamentMaterial = types.optString(0, "");
                JSONArray nozzle = o.optJSONArray("nozzle_diameter"); if (nozzle != null) nozzleDiameter = nozzle.optString(0, "");
                // Only these three bed names are mapped; any other value leaves bedType unchanged.
                String bed = o.optString("curr_bed_type", ""); if (bed.equals("Textured PEI Plate")) bedType = "textured_plate"; else if (bed.equals("Smooth PEI Plate")) bedType = "hot_plate"; else if (bed.equals("Cool Plate")) bedType = "cool_plate";
            } catch (Exception ignored) {}
            // Only the chosen plate's JSON is read, and its bed_type overrides the value from the
            // project config.
            ZipEntry gcodeInfo = plate > 0 ? z.getEntry("Metadata/plate_" + plate + ".json") : null;
            if (gcodeInfo != null && gcodeInfo.getSize() <= 1048576) try (InputStream in = z.getInputStream(gcodeInfo)) {
                JSONObject o = new JSONObject(new String(read(in, 1048576), StandardCharsets.UTF_8));
                if (o.has("bed_type")) bedType = o.optString("bed_type", bedType);
            } catch (Exception ignored) {}
            // Candidates are tried in order, and the first one that decodes ends the loop.
            for (String n : new String[]{"Metadata/thumbnail.png", "Metadata/plate_1.png", "Metadata/plate_1_small.png"}) {
                ZipEntry e = z.getEntry(n); if (e != null && e.getSize() <= 8 * 1048576) try (InputStream in = z.getInputStream(e)) {
                    // The first pass reads only the dimensions and allocates no pixels.
                    byte[] bytes = read(in, 8 * 1048576); BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o); if (o.outWidth <= 0 || o.outHeight <= 0) continue;
                    // inSampleSize doubles until both scaled sides are at most 1600; for 4000x3000
                    // it goes 1, 2, 4, since 4000/4 is 1000.
                    BitmapFactory.Options d = new BitmapFactory.Options(); d.inSampleSize = 1; while (o.outWidth / d.inSampleSize > 1600 || o.outHeight / d.inSampleSize > 1600) d.inSampleSize *= 2;
                    // A null decode moves on to the next candidate.
                    if ((thumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, d)) != null) break;
                }
            }
        } catch (ZipException e) { throw new IOException("这不是有效的 3MF 压缩包", e); }
    }

    private void inspectMesh(ZipFile z, ZipEntry e) throws Exception {
        // The declared size can be -1 or wrong, so LimitedInputStream also caps the inflated bytes
        // actually read.
        if (e.getSize() > MAX_BYTES) throw new IOException("单个模型过大，暂时无法读取");
        try (InputStream in = z.getInputStream(e); InputStream limited = new LimitedInputStream(in, MAX_BYTES)) {
            // Namespace processing makes getName return local names such as "object" whatever
            // prefix the file uses.
            XmlPullParser p = Xml.newPullParser(); p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true); p.setInput(limited, "UTF-8");
            for (int t; (t = p.nextToken()) != XmlPullParser.END_DOCUMENT;) {
                // nextToken reports DOCDECL, which next would skip, so any DOCTYPE causes the file
                // to be rejected.
                if (t == XmlPullParser.DOCDECL) throw new IOException("3MF 不允许外部文档声明");
                if (t != XmlPullParser.START_TAG) continue;
                // Start tags are counted by local name alone, wherever they are nested.
                switch (p.getName()) { case "object": modelObjects++; break; case "vertex": vertices++; break; case "triangle": triangles++; break; }
            }
        }
    }

    /**
     * Exactly max bytes are allowed; the chunk that crosses the limit throws before it is written.
     */
    static long copy(InputStream in, OutputStream out, long max) throws IOException { long total = 0; byte[] b = new byte[65536]; for (int n; (n = in.read(b)) != -1;) { if ((total += n) > max) throw new IOException("文件超过大小限制"); out.write(b, 0, n); } return total; }
    static byte[] read(InputStream in, int max) throws IOException { ByteArrayOutputStream o = new ByteArrayOutputStream(); copy(in, o, max); return o.toByteArray(); }

    static String digest(File f, String algo) throws Exception { MessageDigest d = MessageDigest.getInstance(algo); try (InputStream in = new BufferedInputStream(new FileInputStream(f))) { byte[] b = new byte[65536]; for (int n; (n = in.read(b)) != -1;) d.update(b, 0, n); } return hex(d.digest()); }

    /**
     * x & 255 turns the signed byte into 0–255, so -1 formats as "ff" rather than a negative
     * value.
     */
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(b.length * 2); for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 255)); return s.toString(); }

    /**
     * Counts the bytes handed to the caller and throws once the count passes the limit.
     */
    private static final class LimitedInputStream extends FilterInputStream {
        private final long limit; private long count;
        LimitedInputStream(InputStream delegate, long limit) { super(delegate); this.limit = limit; }
        public int read() throws IOException { int value = super.read(); if (value != -1 && ++count > limit) throw new IOException("模型解压后超过限制"); return value; }
        public int read(byte[] b, int off, int len) throws IOException { int n = super.read(b, off, len); if (n > 0 && (count += n) > limit) throw new IOException("模型解压后超过限制"); return n; }
    }
    /**
     * Set from the length of filament_type and left at 0 when that array or the config is missing
     * or unreadable.
     */
    int materialCount;
}
