/*
 * Tests the page's share bridge by calling shareImage on the JavaScript interface through
 * reflection. It then checks the file written under cache/share and the chooser that wraps a SEND
 * intent. It also checks the type and bytes read back through the share provider, and the refusal
 * when the data is empty.
 */
package com.velrerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends StubSiteCase {

    @Test public void pageSharesAnImageThroughAChooserOrCancelsWhenEmpty() throws Exception {
        launch();
        idleFor(300);
        Object bridge = shadowOf(web()).getJavascriptInterface("VELRERIXApp");
        Method share = bridge.getClass().getMethod("shareImage", String.class, String.class);
        // setAccessible lets invoke reach the method even when the bridge class is not public.
        share.setAccessible(true);
        byte[] png = served("/media/frost/icons/hero.png");
        share.invoke(bridge, "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "a/b");
        idleFor(0);
        // The name "a/b" is stored as a_b.jpg, with the slash replaced and .jpg added even though
        // the data is PNG, so the provider reports image/jpeg.
        assertArrayEquals(png, Files.readAllBytes(new File(ctx.getCacheDir(), "share/a_b.jpg").toPath()));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/jpeg", ctx.getContentResolver().getType(uri));
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(png, in.readAllBytes());
        }
        // A data URL with no payload must show a toast and start nothing.
        share.invoke(bridge, "data:image/png;base64,", "c");
        idleFor(0);
        assertEquals("图片数据为空，分享取消", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
