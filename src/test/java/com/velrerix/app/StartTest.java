/*
 * Tests launch behaviour: the splash and the first-time offer, and opening the site directly when
 * data is current. It also covers pruning files gone from the site, state persistence including a
 * corrupt file, and what happens when no manifest can be had. Each test builds local state first,
 * then launches against the stub site.
 */
package com.velrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends StubSiteCase {

    /** A device where the app's bundled files can't be read, so no manifest can be had at all. */
    public static class NoBundledFiles extends MainActivity {
        @Override public AssetManager getAssets() { return new AssetManager(); }
    }

    @Test public void firstLaunchShowsSplashThenOffersOfflineDataByMap() throws Exception {
        // Only create() runs here, so the splash is checked before the activity starts; assigning
        // ctl lets stopSite destroy it.
        ctl = Robolectric.buildActivity(MainActivity.class).create();
        View screen = ctl.get().getWindow().getDecorView();
        assertTrue(shows(screen, "魔兽RPG攻略") && shows(screen, "gamewiki.example") && shows(screen, "正在检查更新…"));
        String msg = message(dialog("下载离线数据"));
        // Both maps appear, each with its size and the kinds of content it holds.
        assertTrue(msg, msg.contains("· 寒霜要塞  0.0 MB（英雄、物品）\n· 余烬峡谷  0.0 MB（英雄、副本）\n"));
    }

    @Test public void sameVersionOpensSiteWithoutManifestAndRevealsItWithin8Seconds() throws Exception {
        Store s = new Store();
        // The saved version matches what the site publishes, one data file exists and lastRunCode
        // is stored as 1, so launch goes straight to the site.
        s.setVersion("2026.12.10");
        s.save(ctx);
        put(App.fileIn(ctx, "/data/frost/items.json"), served("/data/frost/items.json"));
        ctx.getSharedPreferences("velrerix", 0).edit().putInt("lastRunCode", 1).commit();
        launch();
        until(() -> page() != null);
        assertEquals("https://gamewiki.example/", page());
        // The WebView starts transparent and must become visible within 8 seconds of main-looper
        // time, which is checked after idling for 8.5 s.
        assertEquals(0f, web().getAlpha(), 0);
        idleFor(8500);
        assertEquals(1f, web().getAlpha(), 0);
        // images pending, but on metered mobile data: still straight in
        s.setExtraPending(true);
        s.save(ctx);
        launch();
        until(() -> page() != null);
        // The hit count covers both launches, so neither launch asked for the data manifest.
        assertEquals(0, stub.hits("GET /app/data.json"));
    }

    @Test public void upToDateDataRecordsTheVersionAndPrunesFilesGoneFromTheSite() throws Exception {
        for (String p : DownloadTest.CORE) put(App.fileIn(ctx, p), served(p));
        for (String p : DownloadTest.IMAGES) put(App.fileIn(ctx, p), served(p));
        Store s = new Store();
        // Two recorded paths: old.json, which exists locally but not on the site, and items.json,
        // which the site serves.
        s.setInstalled("/data/old.json", "0a");
        s.setInstalled("/data/frost/items.json", "c03cb7e154ac4c798c93c13e2414a078455f0424");
        s.save(ctx);
        put(App.fileIn(ctx, "/data/old.json"), new byte[] {'0'});
        launch();
        until(() -> page() != null);
        // Once the data proved current, the launch deleted both the file and its record.
        assertFalse(App.fileIn(ctx, "/data/old.json").exists());
        assertEquals("2026.12.10", state().getString("version"));
        assertFalse(state().getJSONObject("files").has("/data/old.json"));
        // new content of the same size: the recorded sha1 no longer matches
        spoil("/data/frost/items.json");
        siteVersion("2026.12.11");
        launch();
        // Only items.json changed, so the frost line lists just the item data.
        assertTrue(message(dialog("发现数据更新")).contains("· 寒霜要塞  0.0 MB（物品）\n"));
    }

    @Test public void stateLastsAcrossLaunchesAndACorruptOneCountsAsEmpty() throws Exception {
        Store s = new Store();
        s.setInstalled("/data/frost/items.json", "c03c");
        s.setVersion("v1");
        s.setExtraPending(true);
        s.save(ctx);
        Store again = new Store();
        again.load(ctx);
        assertEquals("v1", again.getRemoteVersion());
        assertTrue(again.isExtraPending());
        assertTrue(again.isInstalled(ctx, new Store.FileEntry("/data/frost/items.json", 107, "c03c")));
        // A truncated JSON document stands in for a corrupt state file.
        Files.write(App.stateFile(ctx).toPath(), "{\"files\":".getBytes(StandardCharsets.UTF_8));
        Store corrupt = new Store();
        corrupt.load(ctx);
        // load() on it leaves an empty Store, with no version and no installed files.
        assertEquals("", corrupt.getRemoteVersion());
        assertFalse(corrupt.isInstalled(ctx, new Store.FileEntry("/data/frost/items.json", 107, "c03c")));
    }

    @Test public void withoutAnyManifestAsksForNetworkOrOpensLocalData() throws Exception {
        // With no site.json and no bundled assets, the first launch has no manifest at all.
        Files.delete(new File(site, "app/site.json").toPath());
        launch(NoBundledFiles.class);
        press("需要联网", "退出");
        assertTrue(app.isFinishing());
        // With one downloaded data file, the same situation opens the page offline instead of
        // asking for a network.
        put(App.fileIn(ctx, "/data/frost/items.json"), served("/data/frost/items.json"));
        launch(NoBundledFiles.class);
        until(() -> page() != null);
        assertTrue(ShadowToast.showedToast("离线模式：显示已下载的内容"));
    }
}
