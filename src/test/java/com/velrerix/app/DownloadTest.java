/*
 * Tests offline-data downloads: the two choices in the download dialog, sha1 rejection of spoiled
 * files, per-map zips with a fallback to single images, cancel, and waiting for Wi-Fi. Each test
 * drives the dialogs, then checks local files against the site copy. It also checks the state
 * file's records, version and extraPending flag, as well as toasts and the stub's request counts.
 */
package com.velrerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends StubSiteCase {

    /**
     * The site's data files and map images that the tests check after a full download.
     */
    static final String[] CORE = {"/data/frost/heroes.json", "/data/frost/items.json", "/data/ember/heroes.json", "/data/ember/raids.json"};
    static final String[] IMAGES = {"/media/frost/boss.png", "/media/frost/map.png", "/media/ember/map.png"};

    /**
     * A file counts as installed when its local bytes equal the served ones and the state file
     * records its path.
     */
    void assertInstalled(String... paths) throws Exception {
        for (String p : paths) {
            assertArrayEquals(p, served(p), local(p));
            assertTrue(p, recorded(p));
        }
    }

    @Test public void preferredUseFetchesDataFilesThenImagesBehindAndPings() throws Exception {
        wifi();
        launch();
        press("下载离线数据", "优先使用");
        until(() -> page() != null);
        // Four files, matching the four CORE paths, were counted before the page opened.
        assertTrue(shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "4 / 4 个文件"));
        assertInstalled(CORE);
        assertEquals("2026.12.10", state().getString("version"));
        assertTrue(ShadowToast.showedToast("首页已可用，图片正在后台补齐"));
        until(() -> ShadowToast.showedToast("离线图片已全部补齐"));
        assertInstalled(IMAGES);
        assertFalse(state().getBoolean("extraPending"));
        until(() -> stub.hits("POST /app/update-done") == 2);
    }

    @Test public void fileNotMatchingItsSha1IsNotRecordedAndImagesStayPending() throws Exception {
        wifi();
        launch();
        dialog("下载离线数据");
        // spoil keeps each file's size and changes one byte, so only the sha1 check can reject it.
        spoil("/data/frost/items.json");
        spoil("/media/ember/map.png");
        press("下载离线数据", "优先使用");
        until(() -> ShadowToast.showedToast("部分图片未补齐，下次启动会重试"));
        assertTrue(ShadowToast.showedToast("有 1 个文件没下成，下次打开会自动补齐，不用重来"));
        assertFalse(recorded("/data/frost/items.json") || recorded("/media/ember/map.png"));
        assertInstalled("/data/frost/heroes.json");
        // An image that matched is still written locally.
        assertArrayEquals(served("/media/frost/map.png"), local("/media/frost/map.png"));
        assertTrue(state().getBoolean("extraPending"));
        // While files are missing, the published version stays unrecorded.
        assertEquals("", state().getString("version"));
    }

    @Test public void loadResourcesFetchesDataFilesAndEveryMapZip() throws Exception {
        wifi();
        launch();
        press("下载离线数据", "载入资源");
        until(() -> page() != null);
        assertInstalled(CORE);
        assertInstalled(IMAGES);
        assertEquals(16, stub.hits("GET /app/zips/frost.zip"));
        // There is no single GET of the frost map, so that image came out of frost.zip.
        assertEquals(0, stub.hits("GET /media/frost/map.png"));
        assertEquals("2026.12.10", state().getString("version"));
        assertFalse(state().getBoolean("extraPending"));
        until(() -> stub.hits("POST /app/update-done") == 1);
    }

    @Test public void brokenZipFallsBackToItsImagesOneByOne() throws Exception {
        wifi();
        launch();
        dialog("下载离线数据");
        spoil("/app/zips/frost.zip");
        press("下载离线数据", "载入资源");
        until(() -> page() != null);
        assertEquals(48, stub.hits("GET /app/zips/frost.zip"));
        // With the zip spoiled, the map image is fetched on its own exactly once.
        assertEquals(1, stub.hits("GET /media/frost/map.png"));
        assertInstalled(IMAGES);
        assertFalse(state().getBoolean("extraPending"));
    }

    @Test public void fallbackLeavesAStaleDataFileUnrecorded() throws Exception {
        wifi();
        // A one-byte stale copy on disk turns the first dialog into "发现数据更新" instead of the
        // first-time offer.
        put(App.fileIn(ctx, "/data/frost/items.json"), new byte[] {'0'});
        launch();
        dialog("发现数据更新");
        spoil("/data/frost/items.json");
        spoil("/app/zips/frost.zip");
        press("发现数据更新", "载入资源");
        until(() -> page() != null);
        assertTrue(ShadowToast.showedToast("有数据文件没下成，下次打开会自动补齐，不用重来"));
        assertInstalled(IMAGES);
        // Even after the fallback, the spoiled data file stays out of the records.
        assertFalse(recorded("/data/frost/items.json"));
    }

    @Test public void loadResourcesWithoutZipsKeepsFailedImagesPending() throws Exception {
        wifi();
        // Removing app/site.json and one site image leaves one map's images unfinished.
        Files.delete(new File(site, "app/site.json").toPath());
        Files.delete(new File(site, "media/ember/map.png").toPath());
        launch();
        press("下载离线数据", "载入资源");
        until(() -> page() != null);
        assertTrue(ShadowToast.showedToast("有 1 张地图的图片没下完，下次打开会自动补齐，不用重来"));
        assertTrue(state().getBoolean("extraPending"));
        assertEquals("", state().getString("version"));
    }

    @Test public void cancelStopsDownloadsUnderWayAndEndsThemAsFailed() throws Exception {
        List<Store.FileEntry> files = new ArrayList<>();
        // Fifty entries of one path; a fresh unsaved Store is enough, since this test never
        // launches the app.
        for (int i = 0; i < 50; i++) files.add(new Store.FileEntry("/data/frost/items.json", 107, "c03cb7e154ac4c798c93c13e2414a078455f0424"));
        int[] result = {-1, -1};
        Downloader.run(ctx, files, new Store(), true, new Downloader.Cb() {
            public void tick(long d, long t, int f, int tf, String n, long r) {}
            public void done(boolean ok, int failed) { result[0] = ok ? 1 : 0; result[1] = failed; }
        });
        // Called right after run(); because run() reads the generation before starting its thread,
        // at most the first file can be under way, so at least 49 of the 50 count as failed.
        Downloader.cancel();
        until(() -> result[0] >= 0);
        assertEquals(0, result[0]);
        assertTrue(result[1] >= 49);
    }

    @Test public void waitForWifiOnMeteredNetworkIsRemembered() throws Exception {
        // All data files are already present and wifi() is not called, so only the images are
        // offered.
        for (String p : CORE) put(App.fileIn(ctx, p), served(p));
        launch();
        press("还有攻略配图未下载", "等 Wi-Fi");
        assertTrue(state().getBoolean("extraPending"));
        // On relaunch, a newer site version still opens the page without a dialog, because the
        // remembered choice keeps holding the images back.
        siteVersion("2026.12.11");
        launch();
        until(() -> page() != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(state().getBoolean("extraPending"));
        assertFalse(App.fileIn(ctx, IMAGES[0]).exists());
    }
}
