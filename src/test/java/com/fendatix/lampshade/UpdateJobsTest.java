/*
 * Drives the update flow with a StandInUpdateServer whose releases folder serves whatever APK a
 * test publishes. Each test starts the app signed as the release APK, with installs allowed, and
 * first waits for the foreground check. Actions go through LampHost calls, and results are read
 * from update events through update. update records in seen how far it has read, so each wait
 * matches only newer events. The -94 APK counts as the installed 0.4.90 and the -95 APK as the
 * newer 0.4.91.
 */
package com.fendatix.lampshade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Checking, downloading, verifying and installing updates through MainActivity, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * OTHER_KEY is a release signed with a different key.
     */
    static final File RELEASE = new File("target/release/lampshade-95.apk"), OTHER_KEY = new File("target/release/other-key-95.apk");
    private StandInUpdateServer server;
    private LampHost host;

    @Before public void start() throws Exception {
        server = new StandInUpdateServer(Files.createTempDirectory("releases").toFile());
        LampHost.signedAs(RELEASE);
        LampHost.allowInstalls(true);
        host = LampHost.start();
        // The check that the app makes when it comes to the foreground.
        update("已连接公网更新站，暂未发布安装包");
    }

    @After public void stop() {
        if (host != null) host.controller.pause().stop().destroy();
        server.close();
    }

    /**
     * Copies over any existing file so that a test can republish.
     */
    private File publish(File apk) throws Exception {
        File published = new File(server.releases, apk.getName());
        Files.copy(apk.toPath(), published.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return published;
    }

    /** Update events already looked at. */
    private int seen;

    /** Waits for a new update event with this text and returns the update state. */
    private JSONObject update(String text) throws Exception {
        // Polls for up to 20 seconds in steps of pass(20); the seen++ in the return moves past the
        // matched event so the next wait cannot match it again.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            host.pass(20);
            List<Object> updates = host.events("update");
            for (; seen < updates.size(); seen++) {
                if (((JSONObject) updates.get(seen)).getString("text").equals(text)) return (JSONObject) updates.get(seen++);
            }
        }
        throw new AssertionError("no update \"" + text + "\" in " + host.events("update"));
    }

    /** Publishes the release and asks to install it while the page is idle. */
    private void installWhileIdle() throws Exception {
        publish(RELEASE);
        // With auto update off the check downloads nothing, so installUpdate is what starts the
        // download; idle marks the page as free to install.
        host.call("setAutoUpdate", new JSONObject().put("enabled", false));
        host.call("setUpdateActivity", new JSONObject().put("idle", true)
            .put("draft", new JSONObject().put("version", "0.4.90").put("project", new JSONObject())));
        host.call("checkUpdate", null);
        update("发现公网新版本 0.4.91");
        host.call("installUpdate", null);
    }

    private File cached(File apk) throws Exception {
        // Downloads are cached as updates/95-<SHA-256 of the APK>.apk in the cache directory, with
        // .part added while they are incomplete.
        return new File(host.activity.getCacheDir(), "updates/95-" + ModelFile.digest(apk, "SHA-256") + ".apk");
    }

    @Test public void checkUpdate() throws Exception {
        host.call("setAutoUpdate", new JSONObject().put("enabled", false));
        File current = publish(new File("target/release/lampshade-94.apk"));
        host.call("checkUpdate", null);
        // Publishing only the installed version reports it as the latest.
        update("已是公网最新版本 0.4.90");
        Files.delete(current.toPath());
        publish(RELEASE);
        host.call("checkUpdate", null);
        assertEquals("0.4.91", update("发现公网新版本 0.4.91").getJSONObject("available").getString("versionName"));
        // With the server closed, the check reports the site as unreachable.
        server.close();
        host.call("checkUpdate", null);
        update("暂时无法连接公网更新站，请检查网络后重试");
    }

    @Test public void installUpdate() throws Exception {
        installWhileIdle();
        update("正在自动安装 0.4.91，请稍候…");
        assertEquals("installing", awaitPhase("installing"));
        // While the install runs, other actions such as discover are refused with the installing
        // message.
        assertEquals("正在安装应用更新，请稍候", host.call("discover", null).getString("error"));
        host.installerResult(PackageInstaller.STATUS_SUCCESS);
        assertEquals("success", update("更新已安装完成").getString("installPhase"));

        // The system then replaces the package; the app is reopened once.
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(host.activity, UpdateInstallReceiver.class);
        host.activity.sendBroadcast(replaced);
        host.idle();
        Intent reopened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
        host.activity.sendBroadcast(replaced);
        host.idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private String awaitPhase(String phase) throws Exception {
        host.await(() -> SelfUpdateInstaller.phase(host.activity).equals(phase), 20_000);
        return SelfUpdateInstaller.phase(host.activity);
    }

    @Test public void refusesOtherKeyAndChangedBytes() throws Exception {
        publish(OTHER_KEY);
        host.call("checkUpdate", null);
        update("新版签名与当前灯罩工坊不一致");
        // A release signed with another key is never cached and leaves the install phase empty.
        assertFalse(cached(OTHER_KEY).exists());
        assertEquals("", SelfUpdateInstaller.phase(host.activity));

        Files.delete(new File(server.releases, OTHER_KEY.getName()).toPath());
        // Auto update is switched off before publishing so that nothing is downloaded before the
        // published bytes are altered.
        host.call("setAutoUpdate", new JSONObject().put("enabled", false));
        File published = publish(RELEASE);
        host.call("checkUpdate", null);
        update("发现公网新版本 0.4.91");
        byte[] bytes = Files.readAllBytes(published.toPath());
        // Flipping the lowest bit of the middle byte makes the download fail verification; both
        // the partial and the finished cache file are then removed.
        bytes[bytes.length / 2] ^= 1;
        Files.write(published.toPath(), bytes);
        host.call("installUpdate", null);
        update("新版校验失败，稍后会重新下载");
        assertFalse(new File(cached(RELEASE).getPath() + ".part").exists() || cached(RELEASE).exists());
    }

    @Test public void resumesPartialDownload() throws Exception {
        File part = new File(cached(RELEASE).getPath() + ".part");
        part.getParentFile().mkdirs();
        // A partial file holds the first 1000 bytes of the release; auto update stays on, so the
        // check downloads the rest with one Range request from byte 1000.
        Files.write(part.toPath(), Arrays.copyOf(Files.readAllBytes(RELEASE.toPath()), 1000));
        publish(RELEASE);
        host.call("checkUpdate", null);
        update("新版本 0.4.91 已下载，空闲时安装");
        assertEquals(List.of("bytes=1000-"), server.downloads);
        assertTrue(cached(RELEASE).isFile());
    }

    @Test public void requiredReleaseBlocksAcrossRestart() throws Exception {
        host.call("setAutoUpdate", new JSONObject().put("enabled", false));
        // A sidecar <apk>.json with required true marks the release as mandatory.
        Files.writeString(new File(publish(RELEASE).getPath() + ".json").toPath(), "{\"required\":true}");
        host.call("checkUpdate", null);
        update("发现公网新版本 0.4.91");
        assertEquals("请先完成应用更新", host.call("clearPrintJob", null).getString("error"));
        // Restarting with the server closed means no new check can run, so the block must come
        // from state kept across the restart.
        host.controller.pause().stop().destroy();
        server.close();
        host = LampHost.start();
        assertEquals("请先完成应用更新", host.call("clearPrintJob", null).getString("error"));
    }

    @Test public void askForInstallPermission() throws Exception {
        // Without install permission the app shows a dialog whose button opens the unknown-sources
        // settings screen.
        LampHost.allowInstalls(false);
        installWhileIdle();
        assertNotNull(LampHost.find(host.awaitDialog(20_000).getWindow().getDecorView(), android.widget.TextView.class, "允许安装灯罩工坊更新"));
        assertTrue(host.click("打开设置", null));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.started(5000).intent.getAction());
    }

    @Test public void manualUpdatesDownloadNothing() throws Exception {
        publish(RELEASE);
        host.call("setAutoUpdate", new JSONObject().put("enabled", false));
        host.call("checkUpdate", null);
        update("发现公网新版本 0.4.91");
        // Waits a further 500 to give any download time to start; none must reach the server or
        // the cache.
        host.pass(500);
        assertTrue(server.downloads.isEmpty());
        assertFalse(cached(RELEASE).exists());
    }
}
