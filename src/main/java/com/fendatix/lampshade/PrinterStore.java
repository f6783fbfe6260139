package com.fendatix.lampshade;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

/**
 * One JSON object kept in the SharedPreferences of the given name: the printer binding by default,
 * or another pairing such as "slice-engine".
 */
final class PrinterStore {
    private final SharedPreferences preferences;

    PrinterStore(Context context) { this(context, "printer"); }

    PrinterStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Null when nothing is stored; unreadable data throws.
     */
    JSONObject read() throws Exception {
        String value = preferences.getString("value", "");
        return value.isEmpty() ? null : new JSONObject(value);
    }

    void save(JSONObject value) throws IOException {
        // commit() is synchronous, so a failed write is reported instead of lost.
        if (!preferences.edit().putString("value", value.toString()).commit())
            throw new IOException("配置尚未保存，请重试");
    }

    void clear() { preferences.edit().clear().commit(); }
}
