/*
 * Fetches a URL with an HTTP GET that asks for no cache, and returns the whole body as bytes or as
 * UTF-8 text; any status other than 200 throws IOException and the connection is always
 * disconnected.
 */
package com.velrerix.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** 绕过缓存的简单 GET。 */
final class Remote {

    /** 取回正文（UTF-8 文本）；状态码不是 200 就抛异常。 */
    static String getFresh(String url, int timeoutMs) throws IOException {
        return new String(get(url, timeoutMs), StandardCharsets.UTF_8);
    }

    /**
     * The same timeout applies to connecting and to each read separately, so a slow but steady
     * body can take longer than the timeout in total.
     */
    static byte[] get(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setUseCaches(false);
            c.setConnectTimeout(timeoutMs); c.setReadTimeout(timeoutMs);
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("User-Agent", "VELRERIXApp/1.0");
            int rc = c.getResponseCode();
            if (rc != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + rc);
            // Reads in 16 KB blocks until read returns -1 at the end of the stream.
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0) bos.write(b, 0, n);
                return bos.toByteArray();
            }
        } finally { c.disconnect(); }
    }

    private Remote() {}
}
