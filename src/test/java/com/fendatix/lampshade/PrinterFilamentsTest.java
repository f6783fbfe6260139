/*
 * Checks PrinterFilaments against one fixed printer report built by status. describe lists the
 * loaded trays. defaultAms merges the tray in use into a copy of the binding. select validates one
 * choice against the live report. selections and mapping pair each colour channel of a sliced
 * model with a tray. Only tray_now varies between reports, so every expectation follows from the
 * same loaded slots.
 */
package com.fendatix.lampshade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterFilamentsTest {
    /**
     * Unit 0 holds PLA and a slot with no tray_type, unit 1 holds PETG and PLA, and the external
     * spool holds TPU. One colour is written in lower case so the tests can show it being
     * normalised.
     */
    static JSONObject status(String trayNow) throws Exception {
        return new JSONObject().put("gcode_state", "IDLE").put("ams", new JSONObject().put("tray_now", trayNow)
            .put("ams", new JSONArray()
                .put(new JSONObject().put("id", "0").put("tray", new JSONArray()
                    .put(new JSONObject().put("id", "0").put("tray_type", "PLA").put("tray_color", "FF0000FF"))
                    .put(new JSONObject().put("id", "1"))))
                .put(new JSONObject().put("id", "1").put("tray", new JSONArray()
                    .put(new JSONObject().put("id", "0").put("tray_type", "PETG").put("tray_color", "00ff00ff"))
                    .put(new JSONObject().put("id", "1").put("tray_type", "PLA").put("tray_color", "0000FFFF"))))))
            .put("vt_tray", new JSONObject().put("tray_type", "TPU").put("tray_color", "FFFFFFFF"));
    }

    private final JSONObject binding = new JSONObject().put("host", "192.168.77.10").put("accessCode", "12345678");

    /**
     * Android's org.json put throws a checked exception, so the binding initializer forces every
     * constructor to declare it; this empty constructor exists to carry that throws clause.
     */
    public PrinterFilamentsTest() throws Exception {}

    @Test public void describeAndDefaultAms() throws Exception {
        // The slot without tray_type is skipped and the external spool comes last, so five slots
        // give four entries.
        JSONArray trays = PrinterFilaments.describe(status("5"));
        assertEquals(4, trays.length());
        assertEquals("AMS 2 · 卡槽 1", trays.getJSONObject(1).getString("filamentLabel"));
        assertEquals("#00FF00", trays.getJSONObject(1).getString("filamentColor"));
        // Trays count four per unit: unit 1, slot 0 is 1 × 4 + 0 = 4, so tray_now "5" is unit 1,
        // slot 1.
        assertEquals(4, trays.getJSONObject(1).getInt("filamentTray"));
        assertEquals("external", trays.getJSONObject(3).getString("filamentSource"));
        assertEquals(-1, trays.getJSONObject(3).getInt("filamentTray"));

        // Tray 5 is the PLA with colour 0000FFFF, which is shown as "#0000FF"; binding fields such
        // as accessCode survive the merge.
        JSONObject inUse = PrinterFilaments.defaultAms(binding, status("5"));
        assertEquals(5, inUse.getInt("filamentTray"));
        assertEquals("#0000FF", inUse.getString("filamentColor"));
        assertEquals(2, inUse.getInt("filamentPreferenceVersion"));
        assertEquals("12345678", inUse.getString("accessCode"));
        // An empty tray in use falls back to the first loaded one; no AMS at all to no tray.
        assertEquals(0, PrinterFilaments.defaultAms(binding, status("1")).getInt("filamentTray"));
        JSONObject none = PrinterFilaments.defaultAms(binding, new JSONObject().put("gcode_state", "IDLE"));
        assertEquals(-1, none.getInt("filamentTray"));
        assertEquals("AMS · 请选择卡槽", none.getString("filamentLabel"));
    }

    @Test public void selectRefusals() throws Exception {
        JSONObject live = status("0");
        assertEquals("PETG", PrinterFilaments.select(binding, new JSONObject().put("filamentSource", "ams").put("filamentTray", 4), live)
            .getString("filamentMaterial"));
        JSONObject external = PrinterFilaments.select(binding, new JSONObject().put("filamentSource", "external")
            .put("filamentMaterial", "ABS").put("filamentColor", "#a0b0c0"), live);
        assertEquals(-1, external.getInt("filamentTray"));
        assertEquals("#A0B0C0", external.getString("filamentColor"));
        // Each of these is refused in turn: the empty slot 1, a material that is not accepted, a
        // colour not in #-hex form, and an unknown source.
        for (JSONObject refused : new JSONObject[]{
            new JSONObject().put("filamentSource", "ams").put("filamentTray", 1),
            new JSONObject().put("filamentSource", "external").put("filamentMaterial", "WOOD").put("filamentColor", "#000000"),
            new JSONObject().put("filamentSource", "external").put("filamentMaterial", "PLA").put("filamentColor", "red"),
            new JSONObject().put("filamentSource", "spool")}) {
            assertThrows(IOException.class, () -> PrinterFilaments.select(binding, refused, live));
        }
    }

    @Test public void selectionsAndMapping() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        ModelFile model = Models.open(dir, Models.sliced("P1S", "0.4", "PLA", "PETG"));
        JSONObject chosen = PrinterFilaments.defaultAms(binding, status("0"));
        // JSONObject.NULL leaves channel 1 to the binding's tray 0, the PLA, while channel 2 is
        // pinned to the PETG tray 4.
        JSONArray user = new JSONArray().put(JSONObject.NULL).put(new JSONObject().put("filamentSource", "ams").put("filamentTray", 4));
        JSONArray selections = PrinterFilaments.selections(status("0"), chosen, model, user);
        assertEquals("PETG", selections.getJSONObject(1).getString("material"));
        assertEquals("[0,4]", PrinterFilaments.mapping(selections).toString());
        user.put(0, new JSONObject().put("filamentSource", "external").put("filamentMaterial", "PLA").put("filamentColor", "#FFFFFF"));
        assertEquals("[-1,4]", PrinterFilaments.mapping(PrinterFilaments.selections(status("0"), chosen, model, user)).toString());

        // The binding's PLA tray does not match the second channel's PETG.
        IOException mismatch = assertThrows(IOException.class, () -> PrinterFilaments.selections(status("0"), chosen, model, null));
        // Without user choices both channels fall to the PLA tray, which fails only channel 2's
        // PETG.
        assertTrue(mismatch.getMessage().contains("颜色 2"));
        // An empty report leaves the binding at tray -1, so channel 1 already has no tray.
        JSONObject missing = PrinterFilaments.defaultAms(binding, new JSONObject());
        IOException none = assertThrows(IOException.class, () -> PrinterFilaments.selections(status("0"), missing, model, null));
        assertTrue(none.getMessage().contains("颜色 1"));
    }
}
