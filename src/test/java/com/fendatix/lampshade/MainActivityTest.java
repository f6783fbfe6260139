package com.fendatix.lampshade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private LampHost host;

    @Before public void start() throws Exception { host = LampHost.start(); }
    @After public void stop() { host.controller.pause().stop().destroy(); }

    @Test public void initAnswersState() throws Exception {
        JSONObject reply = host.call("init", null);
        assertTrue(reply.getBoolean("ok"));
        JSONObject state = reply.getJSONObject("value");
        assertEquals("0.4.90", state.getString("version"));
        assertTrue(state.isNull("printer"));
        assertTrue(state.isNull("model"));
    }

    @Test public void editAccessCodeConfirmsAndCancels() throws Exception {
        String id = host.post("editAccessCode", new JSONObject().put("code", "ab12CD34"));
        host.idle();
        EditText field = LampHost.find(LampHost.dialog().getWindow().getDecorView(), EditText.class, null);
        assertEquals("ab12CD34", field.getText().toString());
        assertTrue(host.click("确定", "Zx9-8y7w6"));
        JSONObject value = host.reply(id, 5000).getJSONObject("value");
        assertFalse(value.getBoolean("cancelled"));
        // The field drops the dash and keeps 8 characters.
        assertEquals("Zx98y7w6", value.getString("code"));

        id = host.post("editAccessCode", new JSONObject());
        host.idle();
        assertTrue(host.click("取消", null));
        assertTrue(host.reply(id, 5000).getJSONObject("value").getBoolean("cancelled"));
    }
}
