package com.fendatix.lampshade;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test 3MF archives, laid out as ModelFile reads them. */
final class Models {
    static final String MESH = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><model xmlns=\"http://schemas.microsoft.com/3dmanufacturing/core/2015/02\">"
        + "<resources><object id=\"1\" type=\"model\"><mesh><vertices><vertex x=\"0\" y=\"0\" z=\"0\"/><vertex x=\"10\" y=\"0\" z=\"0\"/>"
        + "<vertex x=\"0\" y=\"10\" z=\"0\"/><vertex x=\"0\" y=\"0\" z=\"10\"/></vertices><triangles><triangle v1=\"0\" v2=\"2\" v3=\"1\"/>"
        + "<triangle v1=\"0\" v2=\"1\" v3=\"3\"/><triangle v1=\"0\" v2=\"3\" v3=\"2\"/><triangle v1=\"1\" v2=\"2\" v3=\"3\"/></triangles></mesh></object>"
        + "</resources><build><item objectid=\"1\"/></build></model>";

    /** A design: one tetrahedron. */
    static byte[] design() throws Exception {
        Map<String, String> entries = base();
        entries.put("3D/3dmodel.model", MESH);
        return zip(entries);
    }

    /** A sliced single plate for printer model, nozzle and materials, with its MD5 beside it. */
    static byte[] sliced(String printer, String nozzle, String... materials) throws Exception {
        Map<String, String> entries = base();
        String gcode = gcode();
        entries.put("Metadata/plate_1.gcode", gcode);
        entries.put("Metadata/plate_1.gcode.md5", hex("MD5", gcode.getBytes(StandardCharsets.UTF_8)));
        JSONArray colors = new JSONArray();
        for (String ignored : materials) colors.put("#FF8800");
        entries.put("Metadata/project_settings.config", new JSONObject().put("printer_model", "Bambu Lab " + printer)
            .put("nozzle_diameter", new JSONArray().put(nozzle)).put("filament_type", new JSONArray(materials))
            .put("filament_colour", colors).put("curr_bed_type", "Textured PEI Plate").toString());
        return zip(entries);
    }

    static String gcode() { return "; test plate\nG28\nG1 X10 Y10 Z0.2 F3000\nM400\n"; }

    static Map<String, String> base() {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("[Content_Types].xml", "<?xml version=\"1.0\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
            + "<Default Extension=\"model\" ContentType=\"application/vnd.ms-package.3dmanufacturing-3dmodel+xml\"/></Types>");
        entries.put("_rels/.rels", "<?xml version=\"1.0\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
            + "<Relationship Target=\"/3D/3dmodel.model\" Id=\"rel0\" Type=\"http://schemas.microsoft.com/3dmanufacturing/2013/01/3dmodel\"/></Relationships>");
        return entries;
    }

    static byte[] zip(Map<String, String> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static ModelFile open(File directory, byte[] bytes) throws Exception {
        File file = new File(directory, "test-" + System.nanoTime() + ".3mf");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
        return ModelFile.open(file, "测试.3mf");
    }

    static String hex(String algorithm, byte[] bytes) throws Exception {
        return ModelFile.hex(MessageDigest.getInstance(algorithm).digest(bytes));
    }
}
