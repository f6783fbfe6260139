package com.fendatix.lampshade;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filament choices of a printer binding: the trays a printer status reports, the binding's chosen
 * filament, and the per-color selections of a print.
 */
final class PrinterFilaments {
    static final Set<String> MATERIALS = Set.of("PLA", "PETG", "ABS", "ASA", "TPU");
    private static final String EXTERNAL_LABEL = "外挂料盘";

    /**
     * Loaded AMS trays (global tray = unit id × 4 + tray id; a tray without tray_type is empty),
     * then the external spool when the status reports one.
     */
    static JSONArray describe(JSONObject status) throws Exception {
        JSONArray result = new JSONArray();
        JSONObject ams = status.optJSONObject("ams");
        JSONArray units = ams == null ? null : ams.optJSONArray("ams");
        for (int u = 0; units != null && u < units.length(); u++) {
            JSONObject unit = units.optJSONObject(u);
            JSONArray trays = unit == null ? null : unit.optJSONArray("tray");
            int unitId = unit == null ? 0 : unit.optInt("id", u);
            for (int t = 0; trays != null && t < trays.length(); t++) {
                JSONObject tray = trays.optJSONObject(t);
                if (tray == null || tray.optString("tray_type").isBlank()) continue;
                int trayId = tray.optInt("id", t);
                result.put(entry("ams", unitId * 4 + trayId, "AMS " + (unitId + 1) + " · 卡槽 " + (trayId + 1), tray));
            }
        }
        JSONObject external = status.optJSONObject("vt_tray");
        if (external != null) result.put(entry("external", -1, EXTERNAL_LABEL, external));
        return result;
    }

    private static JSONObject entry(String source, int tray, String label, JSONObject report) throws Exception {
        String color = report.optString("tray_color");
        return new JSONObject().put("filamentSource", source).put("filamentTray", tray).put("filamentLabel", label)
            .put("filamentMaterial", report.optString("tray_type"))
            .put("filamentColor", color.matches("(?i)[0-9a-f]{6}([0-9a-f]{2})?") ? "#" + color.substring(0, 6).toUpperCase(Locale.ROOT) : "");
    }

    private static JSONObject loadedTray(JSONObject status, int tray) throws Exception {
        JSONArray trays = describe(status);
        for (int i = 0; i < trays.length(); i++) {
            JSONObject entry = trays.getJSONObject(i);
            if (entry.getString("filamentSource").equals("ams") && entry.getInt("filamentTray") == tray) return entry;
        }
        return null;
    }

    private static JSONObject choose(JSONObject binding, JSONObject filament) throws Exception {
        JSONObject next = new JSONObject(binding.toString());
        for (String key : new String[]{"filamentSource", "filamentTray", "filamentLabel", "filamentMaterial", "filamentColor"})
            next.put(key, filament.get(key));
        return next.put("filamentPreferenceVersion", 2);
    }

    /**
     * The tray in use (tray_now) when it is loaded, else the first loaded tray, else no tray.
     */
    static JSONObject defaultAms(JSONObject binding, JSONObject status) throws Exception {
        JSONObject ams = status.optJSONObject("ams");
        JSONObject chosen = ams == null ? null : loadedTray(status, ams.optInt("tray_now", -1));
        JSONArray trays = describe(status);
        for (int i = 0; chosen == null && i < trays.length(); i++) {
            if (trays.getJSONObject(i).getString("filamentSource").equals("ams")) chosen = trays.getJSONObject(i);
        }
        if (chosen == null) chosen = new JSONObject().put("filamentSource", "ams").put("filamentTray", -1)
            .put("filamentLabel", "AMS · 请选择卡槽").put("filamentMaterial", "").put("filamentColor", "");
        return choose(binding, chosen);
    }

    static JSONObject select(JSONObject binding, JSONObject value, JSONObject live) throws Exception {
        String source = value.optString("filamentSource");
        if (source.equals("ams")) {
            JSONObject tray = loadedTray(live, value.optInt("filamentTray", -1));
            if (tray == null) throw new IOException("所选 AMS 卡槽没有耗材，请重新选择");
            return choose(binding, tray);
        }
        if (source.equals("external")) {
            String material = value.optString("filamentMaterial");
            String color = value.optString("filamentColor").toUpperCase(Locale.ROOT);
            if (!MATERIALS.contains(material) || !color.matches("#[0-9A-F]{6}")) throw new IOException("请选择外挂耗材的类型和颜色");
            return choose(binding, new JSONObject().put("filamentSource", "external").put("filamentTray", -1)
                .put("filamentLabel", EXTERNAL_LABEL).put("filamentMaterial", material).put("filamentColor", color));
        }
        throw new IOException("请选择耗材来源");
    }

    /**
     * One entry per material channel of the model: the user's entry where given, else the
     * binding's chosen filament, checked against the live trays and the channel's material.
     */
    static JSONArray selections(JSONObject status, JSONObject binding, ModelFile model, JSONArray userSelection) throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; index < model.materialCount; index++) {
            JSONObject choice = userSelection == null ? null : userSelection.optJSONObject(index);
            if (choice == null) choice = binding;
            String channel = "颜色 " + (index + 1);
            JSONObject filament;
            if (choice.optString("filamentSource", "ams").equals("external")) {
                if (choice.optString("filamentMaterial").isBlank()) throw new IOException("请为" + channel + "选择外挂耗材类型");
                filament = new JSONObject().put("filamentSource", "external").put("filamentTray", -1)
                    .put("filamentLabel", choice.optString("filamentLabel", EXTERNAL_LABEL))
                    .put("filamentMaterial", choice.optString("filamentMaterial")).put("filamentColor", choice.optString("filamentColor"));
            } else {
                int tray = choice.optInt("filamentTray", -1);
                if (tray < 0) throw new IOException("请为" + channel + "选择 AMS 卡槽");
                filament = loadedTray(status, tray);
                if (filament == null) throw new IOException(channel + "所选 AMS 卡槽没有耗材，请重新选择");
            }
            String material = model.filamentTypes.optString(index);
            if (!filament.getString("filamentMaterial").equalsIgnoreCase(material))
                throw new IOException(channel + "需要 " + material + "，所选耗材为 " + filament.getString("filamentMaterial"));
            result.put(filament.put("material", material).put("color", model.filamentColors.optString(index)));
        }
        return result;
    }

    static JSONArray mapping(JSONArray selections) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < selections.length(); i++) {
            JSONObject entry = selections.getJSONObject(i);
            result.put(entry.getString("filamentSource").equals("ams") ? entry.getInt("filamentTray") : -1);
        }
        return result;
    }
}
