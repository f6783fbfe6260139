package com.fendatix.lampshade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LampshadePluginTest {
    private LampHost host;

    @Before public void start() throws Exception {
        host = LampHost.start();
        assertTrue(host.call("openPlugin", null).getBoolean("ok"));
        assertNotNull(LampHost.find(LampHost.dialog().getWindow().getDecorView(), TextView.class, "返回灯罩工坊"));
    }
    @After public void stop() { host.controller.pause().stop().destroy(); }

    @Test public void generatesAndImportsShade() throws Exception {
        assertTrue(host.click("生成灯罩", null));
        host.await(() -> !host.events("model").isEmpty(), 10_000);
        JSONObject model = (JSONObject) host.events("model").get(0);
        assertEquals(model.getString("id"), host.call("init", null).getJSONObject("value").getJSONObject("model").getString("id"));
        ModelFile file = ModelFile.open(new File(host.activity.getFilesDir(), "models/" + model.getString("id") + ".3mf"), "灯罩.3mf");
        assertEquals(1, file.modelObjects);
        assertEquals(4 * 96, file.vertices);
        assertEquals(8 * 96, file.triangles);
    }

    @Test public void outOfRangeIsRefused() throws Exception {
        // The height field is the third.
        EditText height = LampHost.find(LampHost.dialog().getWindow().getDecorView(), EditText.class, "140.0");
        height.setText("900");
        assertTrue(host.click("生成灯罩", null));
        host.pass(300);
        assertNotNull(LampHost.find(LampHost.dialog().getWindow().getDecorView(), TextView.class, "高度（毫米）应在 10.0 至 300.0 之间"));
        assertTrue(host.events("model").isEmpty());
        assertTrue(host.call("init", null).getJSONObject("value").isNull("model"));
    }
}
