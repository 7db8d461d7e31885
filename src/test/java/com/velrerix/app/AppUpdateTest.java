/*
 * Tests the in-app update flow against the stub site. publish() serves an app manifest that names
 * a chosen apk, launch() starts the app, and the dialogs, toasts and started intents show each
 * outcome. The outcomes covered are an offer that is declined, a blocked download, a fallback to
 * the browser, cleanup of old downloads and the path to the installer.
 */
package com.velrerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class AppUpdateTest extends StubSiteCase {

    /**
     * Builds app/app.json from the site's app-new.json by swapping in the apk file name, so a test
     * can point the offer at an apk the site copy does or doesn't contain.
     */
    void publish(String apk) throws Exception {
        String app = new String(served("/app/app-new.json"), StandardCharsets.UTF_8);
        put(new File(site, "app/app.json"), app.replace("velrerix-1.1.apk", apk).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Where the tests expect the downloaded apk to land in the app's update folder.
     */
    File downloaded() { return new File(ctx.getFilesDir(), "update/velrerix-update-2.apk"); }

    @Test public void newerVersionIsOfferedAndNotNowGoesOnToData() throws Exception {
        publish("velrerix-1.1.apk");
        launch();
        AlertDialog d = dialog("发现新版本");
        assertTrue(message(d), message(d).startsWith("当前版本 1.0 → 新版本 1.1\n\n本次更新：\n· 新增余烬峡谷副本攻略\n"));
        press("发现新版本", "暂不");
        dialog("下载离线数据");
    }

    @Test public void updateFailingTheCheckIsBlockedAndDeleted() throws Exception {
        publish("velrerix-1.1.apk");
        launch();
        press("发现新版本", "去更新");
        dialog("下载已被拦截");
        assertEquals(16, stub.hits("GET /app/velrerix-1.1.apk"));
        assertFalse(downloaded().exists());
    }

    @Test public void failedDownloadHandsTheUrlToTheBrowser() throws Exception {
        // Names an apk that the site copy does not contain.
        publish("missing.apk");
        launch();
        press("发现新版本", "去更新");
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载失败"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(stub.base + "/app/missing.apk", i.getDataString());
    }

    @Test public void startDeletesUpdatesNotNewerThanTheInstalledOne() throws Exception {
        File dir = new File(ctx.getFilesDir(), "update");
        // Update files numbered 0 through 2, with and without a .done mark; after launch only the
        // pair numbered 2 may remain.
        for (String n : new String[] {"velrerix-update-0.apk", "velrerix-update-1.apk", "velrerix-update-1.done",
                "velrerix-update-2.apk", "velrerix-update-2.done"}) put(new File(dir, n), new byte[1]);
        launch();
        assertEquals(new HashSet<>(Arrays.asList("velrerix-update-2.apk", "velrerix-update-2.done")),
                new HashSet<>(Arrays.asList(dir.list())));
    }

    @Test public void genuineUpdateNeedsInstallPermissionThenOpensTheInstaller() throws Exception {
        publish("velrerix-1.1.apk");
        // The installed app and the archive info registered at downloaded() carry the same
        // signature, and the archive has version code 2, so the download gets past the check that
        // blocked it in the test above.
        Signature ours = new Signature("30820122");
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        pm.getInternalMutablePackageInfo(ctx.getPackageName()).signatures = new Signature[] {ours};
        PackageInfo archive = new PackageInfo();
        archive.packageName = ctx.getPackageName();
        archive.versionCode = 2;
        archive.signingInfo = new SigningInfo();
        shadowOf(archive.signingInfo).setSignatures(new Signature[] {ours});
        pm.setPackageArchiveInfo(downloaded().getAbsolutePath(), archive);
        launch();
        press("发现新版本", "去更新");
        dialog("需要允许安装应用");
        // Granting the permission and relaunching lets the same offer go on to the installer.
        pm.setCanRequestPackageInstalls(true);
        launch();
        press("发现新版本", "去更新");
        until(() -> ShadowToast.showedToast("下载完成，请在系统弹窗里确认安装"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reads through the content URI in the intent, showing that the provider hands out the
        // downloaded bytes unchanged.
        try (InputStream in = ctx.getContentResolver().openInputStream(i.getData())) {
            assertArrayEquals(served("/app/velrerix-1.1.apk"), in.readAllBytes());
        }
    }
}
