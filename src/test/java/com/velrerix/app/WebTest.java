/*
 * Tests the WebView side: how bundled icons count against the site version, and the bundled
 * manifest standing in when the site's manifest is gone. It also covers one-time icon extraction,
 * which requests are answered locally, link handling and the back key. Requests built by
 * Device.request go straight to the WebViewClient.
 */
package com.velrerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velrerix.stubs.Device.request;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class WebTest extends StubSiteCase {

    static final String ICON = "/media/frost/icons/hero.png";

    @Test public void siteAtTheBundledBaseVersionCountsBundledIconsAsCurrent() throws Exception {
        // The site now publishes a different version, yet the offer still lists both maps as it
        // does on a first launch.
        siteVersion("2026.12.01");
        launch();
        String msg = message(dialog("下载离线数据"));
        assertTrue(msg, msg.contains("· 寒霜要塞  0.0 MB（英雄、物品）\n· 余烬峡谷  0.0 MB（英雄、副本）\n"));
    }

    @Test public void bundledManifestStandsInWhenDataJsonFailsAndNothingIsPruned() throws Exception {
        // With app/site.json gone, the dialog still lists frost, so the manifest came from bundled
        // files.
        Files.delete(new File(site, "app/site.json").toPath());
        Store s = new Store();
        s.setInstalled("/data/old.json", "0a");
        s.save(ctx);
        put(App.fileIn(ctx, "/data/old.json"), new byte[] {'0'});
        launch();
        String msg = message(dialog("发现数据更新"));
        assertTrue(msg, msg.contains("· 寒霜要塞  0.0 MB（英雄、物品）\n"));
        // The recorded old.json survives, because without the site manifest nothing is pruned.
        assertTrue(App.fileIn(ctx, "/data/old.json").isFile());
        press("发现数据更新", "稍后");
        // "稍后" still opens the site root.
        assertEquals("https://gamewiki.example/", page());
    }

    @Test public void firstLaunchCopiesBundledIconsOnceAndPagesWarmTheirIcons() throws Exception {
        launch();
        idleFor(700);
        // The .icons-extracted marker in the web folder shows that extraction has finished.
        until(() -> new File(App.webRoot(ctx), ".icons-extracted").isFile());
        assertArrayEquals(served(ICON), local(ICON));
        App.fileIn(ctx, ICON).delete();
        launch();
        dialog("下载离线数据");
        idleFor(700);
        // The marker keeps the second launch from copying again: once the extract-icons thread
        // ends, the deleted icon is still gone.
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("extract-icons")));
        assertFalse(App.fileIn(ctx, ICON).exists());
        // onPageFinished is called by hand, and the script it evaluates must mention '/icons/'.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), "https://gamewiki.example/");
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("'/icons/'"));
    }

    @Test public void requestsAreAnsweredFromDownloadsThenBundledFilesThenNetwork() throws Exception {
        launch();
        idleFor(300);
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // Both files exist locally, but only the /data/ one is answered from disk below; the /api/
        // one falls through to the network.
        put(App.fileIn(ctx, "/data/x.json"), "{}".getBytes(StandardCharsets.UTF_8));
        put(App.fileIn(ctx, "/api/x.json"), "{}".getBytes(StandardCharsets.UTF_8));
        // The query string is ignored when the URL is mapped to a local file.
        WebResourceResponse r = client.shouldInterceptRequest(web(), request("https://gamewiki.example/data/x.json?v=2"));
        assertEquals("application/json", r.getMimeType());
        assertEquals("utf-8", r.getEncoding());
        assertEquals("no-cache", r.getResponseHeaders().get("Cache-Control"));
        assertEquals("{}", new String(r.getData().readAllBytes(), StandardCharsets.UTF_8));
        r = client.shouldInterceptRequest(web(), request("https://www.gamewiki.example" + ICON));
        assertEquals("image/png", r.getMimeType());
        assertEquals("public, max-age=31536000, immutable", r.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(served(ICON), r.getData().readAllBytes());
        // A downloaded copy now takes precedence over the bundled one.
        put(App.fileIn(ctx, ICON), new byte[] {7});
        assertArrayEquals(new byte[] {7}, client.shouldInterceptRequest(web(), request("https://gamewiki.example" + ICON)).getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(web(), request("https://gamewiki.example/api/x.json")));
        assertNull(client.shouldInterceptRequest(web(), request("https://gamewiki.example/nope.js")));
        // The same path on another host is not intercepted.
        assertNull(client.shouldInterceptRequest(web(), request("https://cdn.example/data/x.json")));
        assertFalse(client.shouldOverrideUrlLoading(web(), request("https://gamewiki.example/?map=frost")));
        // For other hosts this returns true and starts an activity with the link.
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://other.example/a")));
        assertEquals("https://other.example/a", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test public void backKeyLeavesItToThePageThenGoesBackThenCloses() throws Exception {
        launch();
        idleFor(300);
        shadowOf(web()).pushEntryToHistory("https://gamewiki.example/");
        shadowOf(web()).pushEntryToHistory("https://gamewiki.example/?map=frost");
        // An answer of "1" means the page handled back itself, so the WebView does not go back.
        back("1");
        assertEquals(0, shadowOf(web()).getGoBackInvocations());
        back("0");
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertFalse(app.isFinishing());
        // A second "0" finishes the activity instead of going back again.
        back("0");
        assertTrue(app.isFinishing());
    }

    /** The back key, with the page's script answering as given. */
    void back(String pageAnswer) {
        // Back is first passed to the page, and the answer handed to the script's callback decides
        // what happens next.
        app.onBackPressed();
        ValueCallback<String> cb = shadowOf(web()).getLastEvaluatedJavascriptCallback();
        cb.onReceiveValue(pageAnswer);
    }
}
