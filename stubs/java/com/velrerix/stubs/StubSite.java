/*
 * Stand-in for the game-guide site's server (gamewiki.example), so that runs and tests work on this
 * machine. It serves one folder on a loopback port: stubs/site as the build copies it to
 * target/site, with the icons the app bundles and the update apk that the build makes.
 *
 *   GET  /app/app.json      the folder's app/app.json, its url made absolute on this server
 *   GET  /app/data.json     the manifest, built from app/site.json and the files on disk, with one
 *                           zip per map over its image parts (written to app/zips/<map>.zip)
 *   GET  /app/version.json  {"version": the version in app/site.json}
 *   POST /app/update-done   200, and a printed line
 *   anything else           the folder's file (HEAD gives its length, Range gets 206), else 404
 */
package com.velrerix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves a copied site folder from a loopback HttpServer on a port the system picks, and counts
 * each request in hits by method and path before it is handled. Each data.json request rebuilds
 * the manifest from app/site.json and rewrites the per-map zips under app/zips, so a file changed
 * between requests, as Device's site-update step does, shows up in the next manifest. An exception
 * while handling a request becomes a 500 whose body is the exception's text.
 */
public final class StubSite {

    public final File dir;
    public final String base;
    /** Requests seen, by "METHOD path". */
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final HttpServer http;

    public StubSite(File dir) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int hits(String key) {
        AtomicInteger n = hits.get(key);
        return n == null ? 0 : n.get();
    }

    public void stop() { http.stop(0); }

    /** A fresh copy of a site folder, for a run or a test to change. */
    public static File copyOf(File src) throws IOException {
        Path to = Files.createTempDirectory("stub-site");
        try (Stream<Path> all = Files.walk(src.toPath())) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path t = to.resolve(src.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t);
            }
        }
        return to.toFile();
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        hits.computeIfAbsent(method + " " + path, k -> new AtomicInteger()).incrementAndGet();
        try {
            if (path.equals("/app/app.json")) {
                JSONObject app = new JSONObject(text("app/app.json"));
                if (app.optString("url").startsWith("/")) app.put("url", base + app.getString("url"));
                send(x, 200, app.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app/data.json")) {
                send(x, 200, manifest().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app/version.json")) {
                String v = new JSONObject(text("app/site.json")).getString("version");
                send(x, 200, new JSONObject().put("version", v).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app/update-done") && method.equals("POST")) {
                System.out.println("stub site: POST /app/update-done");
                send(x, 200, "ok".getBytes(StandardCharsets.UTF_8));
            } else {
                file(x, path, method);
            }
        } catch (Exception e) {
            send(x, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private void file(HttpExchange x, String path, String method) throws IOException {
        File f = new File(dir, path);
        if (!f.isFile()) { send(x, 404, "not found".getBytes(StandardCharsets.UTF_8)); return; }
        byte[] all = Files.readAllBytes(f.toPath());
        if (method.equals("HEAD")) {
            x.getResponseHeaders().set("Content-Length", String.valueOf(all.length));
            x.sendResponseHeaders(200, -1);
            return;
        }
        String range = x.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (!m.matches()) { send(x, 200, all); return; }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? all.length - 1 : Math.min(all.length - 1, Long.parseLong(m.group(2)));
        if (start > end) { send(x, 416, new byte[0]); return; }
        x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
        send(x, 206, Arrays.copyOfRange(all, (int) start, (int) end + 1));
    }

    private static void send(HttpExchange x, int status, byte[] body) throws IOException {
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    /** data.json: the parts of app/site.json with their files as found on disk, and the maps' zips. */
    private JSONObject manifest() throws Exception {
        JSONObject cfg = new JSONObject(text("app/site.json"));
        JSONArray parts = new JSONArray(), zips = new JSONArray();
        Map<String, List<String>> images = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        long coreBytes = 0, extraBytes = 0;
        JSONArray cp = cfg.getJSONArray("parts");
        for (int i = 0; i < cp.length(); i++) {
            JSONObject part = new JSONObject(cp.getJSONObject(i).toString());
            JSONArray paths = (JSONArray) part.remove("paths");
            boolean core = "core".equals(part.optString("tier", "core"));
            JSONArray files = new JSONArray();
            long bytes = 0;
            for (int j = 0; j < paths.length(); j++) {
                for (String p : list(paths.getString(j))) {
                    File f = new File(dir, p);
                    files.put(new JSONArray().put(p).put(f.length()).put(sha1(f)));
                    bytes += f.length();
                    if (!core) images.computeIfAbsent(part.getString("site"), k -> new ArrayList<>()).add(p);
                }
            }
            names.put(part.getString("site"), part.optString("siteName", part.getString("site")));
            parts.put(part.put("files", files).put("bytes", bytes));
            if (core) coreBytes += bytes; else extraBytes += bytes;
        }
        File zipDir = new File(dir, "app/zips");
        zipDir.mkdirs();
        for (Map.Entry<String, List<String>> e : images.entrySet()) {
            File zf = new File(zipDir, e.getKey() + ".zip");
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zf))) {
                for (String p : e.getValue()) {
                    z.putNextEntry(new ZipEntry(p.substring(1)));
                    z.write(Files.readAllBytes(new File(dir, p).toPath()));
                    z.closeEntry();
                }
            }
            zips.put(new JSONObject().put("site", e.getKey()).put("siteName", names.get(e.getKey()))
                    .put("url", base + "/app/zips/" + zf.getName()).put("sha1", sha1(zf))
                    .put("bytes", zf.length()).put("files", e.getValue().size()));
        }
        return new JSONObject().put("version", cfg.getString("version"))
                .put("coreBytes", coreBytes).put("extraBytes", extraBytes)
                .put("parts", parts).put("zips", zips);
    }

    /** A path ending in "/" stands for the files directly in that folder. */
    private List<String> list(String path) {
        List<String> out = new ArrayList<>();
        if (!path.endsWith("/")) {
            if (new File(dir, path).isFile()) out.add(path);
            return out;
        }
        String[] names = new File(dir, path).list();
        if (names == null) return out;
        Arrays.sort(names);
        for (String n : names) if (!n.startsWith(".") && new File(dir, path + n).isFile()) out.add(path + n);
        return out;
    }

    private String text(String path) throws IOException {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    private static String sha1(File f) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath()));
        return String.format("%040x", new BigInteger(1, d));
    }
}
