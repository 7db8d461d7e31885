/*
 * Tracks which web-content files are present locally and works out which ones still need
 * downloading. parse turns a JSON manifest into parts, each holding path/size/sha1 file entries,
 * plus optional zip bundles. load and save persist a path-to-sha1 map and version flags in a state
 * file, while loadBuiltin and loadBuiltinSha1 describe the files bundled with the app. diff
 * filters a file list through isInstalled, mark and forget edit the recorded map, and prune
 * deletes recorded files a manifest no longer lists. loadBuiltin must run before loadBuiltinSha1,
 * because the latter keeps only paths that isBuiltinPath accepts.
 */
package com.velrerix.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {

    /**
     * A site's group of files; tier falls back to "core" and siteName to site when the manifest
     * omits them.
     */
    static final class Part {
        String site, siteName, label, tier;
        long bytes;
        final List<FileEntry> files = new ArrayList<>();
    }

    /**
     * One downloadable archive for a site; parse drops any entry lacking a site or url.
     */
    static final class Zip {
        String site, siteName, url, sha1 = "";
        long bytes;
        int files;
    }

    static final class Manifest {
        String version = "";
        long coreBytes, extraBytes;
        final List<Part> parts = new ArrayList<>();
        final List<Zip> zips = new ArrayList<>();
    }

    static final class FileEntry {
        final String path;
        final long size;
        final String sha1;
        FileEntry(String p, long s, String h) { path = p; size = s; sha1 = h; }
    }

    /**
     * Missing scalar keys get defaults, but each file entry must be a three-element array, so one
     * malformed entry throws and fails the whole parse.
     */
    static Manifest parse(String raw) throws Exception {
        JSONObject root = new JSONObject(raw);
        Manifest m = new Manifest();
        m.version = root.optString("version", "");
        m.coreBytes = root.optLong("coreBytes", 0);
        m.extraBytes = root.optLong("extraBytes", 0);
        JSONArray parts = root.optJSONArray("parts");
        // Without a parts array the zips array is not read either, so the result carries only
        // version and byte totals.
        if (parts == null) return m;
        for (int i = 0; i < parts.length(); i++) {
            JSONObject po = parts.getJSONObject(i);
            Part p = new Part();
            p.site = po.optString("site", "");
            p.siteName = po.optString("siteName", p.site);
            p.label = po.optString("label", "");
            p.tier = po.optString("tier", "core");
            p.bytes = po.optLong("bytes", 0);
            JSONArray files = po.optJSONArray("files");
            if (files != null) {
                for (int j = 0; j < files.length(); j++) {
                    JSONArray f = files.getJSONArray(j);
                    // An entry such as ["css/site.css", 2048, hash] becomes path "css/site.css",
                    // size 2048 and that hash; getLong also accepts a numeric string.
                    p.files.add(new FileEntry(f.getString(0), f.getLong(1), f.getString(2)));
                }
            }
            m.parts.add(p);
        }
        JSONArray zips = root.optJSONArray("zips");
        if (zips != null) {
            for (int i = 0; i < zips.length(); i++) {
                JSONObject zo = zips.getJSONObject(i);
                Zip z = new Zip();
                z.site = zo.optString("site", "");
                z.siteName = zo.optString("siteName", z.site);
                z.url = zo.optString("url", "");
                z.sha1 = zo.optString("sha1", "");
                z.bytes = zo.optLong("bytes", 0);
                z.files = zo.optInt("files", 0);
                // Zips without both site and url are skipped silently rather than rejected.
                if (!z.site.isEmpty() && !z.url.isEmpty()) m.zips.add(z);
            }
        }
        return m;
    }

    /**
     * Path to the sha1 recorded when that file was marked installed; isInstalled compares it with
     * the manifest's sha1.
     */
    private final Map<String, String> installed = new HashMap<>();
    private String version = "";
    private String remoteVersion = "";
    private boolean extraPending = false;
    private String builtinBase = "";
    private final List<String> builtinPrefixes = new ArrayList<>();
    private final Set<String> builtinFiles = new HashSet<>();
    private final Map<String, String> builtinSha1 = new HashMap<>();
    /**
     * Set from outside through setBuiltinCurrent; it gates both builtin shortcuts in isInstalled.
     */
    private boolean builtinCurrent = false;
    private boolean builtinAll = false;

    void setInstalled(String path, String sha1) { installed.put(path, sha1); }

    /**
     * When the state file is missing or unreadable, only installed is cleared; version,
     * remoteVersion and extraPending keep whatever they held before.
     */
    void load(Context ctx) {
        installed.clear();
        File sf = App.stateFile(ctx);
        if (!sf.isFile()) return;
        try {
            String raw = new String(Files.readAllBytes(sf.toPath()), StandardCharsets.UTF_8);
            JSONObject o = new JSONObject(raw);
            version = o.optString("version", "");
            remoteVersion = o.optString("remoteVersion", "");
            extraPending = o.optBoolean("extraPending", false);
            JSONObject f = o.optJSONObject("files");
            if (f != null) {
                for (java.util.Iterator<String> it = f.keys(); it.hasNext(); ) {
                    String k = it.next();
                    installed.put(k, f.optString(k, ""));
                }
            }
        } catch (Exception ignored) {
            installed.clear(); // a corrupt state file counts as empty
        }
    }

    /**
     * Writes to a temporary file and then moves it over the state file, so the state file is
     * replaced only after the full JSON has been written. Any failure is swallowed and the
     * previous state file stays as it was.
     */
    void save(Context ctx) {
        JSONObject f = new JSONObject();
        try {
            for (Map.Entry<String, String> e : installed.entrySet()) f.put(e.getKey(), e.getValue());
            JSONObject o = new JSONObject();
            o.put("version", version);
            o.put("remoteVersion", remoteVersion);
            o.put("extraPending", extraPending);
            o.put("files", f);
            File tmp = new File(App.webRoot(ctx), ".state.json.tmp");
            try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                w.write(o.toString());
            }
            Files.move(tmp.toPath(), App.stateFile(ctx).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets both fields, so the saved state records the remote version as the one now installed.
     */
    void setVersion(String v) { version = v; remoteVersion = v; }
    String getRemoteVersion() { return remoteVersion; }
    boolean isExtraPending() { return extraPending; }
    void setExtraPending(boolean v) { extraPending = v; }

    /**
     * Resets every builtin field before parsing so that stale entries do not survive a reload. A
     * malformed document keeps whatever was read before the failure, and builtinSha1 is emptied
     * here, so loadBuiltinSha1 has to run again afterwards.
     */
    void loadBuiltin(String raw) {
        builtinBase = ""; builtinAll = false;
        builtinPrefixes.clear(); builtinFiles.clear(); builtinSha1.clear();
        try {
            JSONObject o = new JSONObject(raw);
            builtinBase = o.optString("baseVersion", "");
            builtinAll = o.optBoolean("all", false);
            JSONArray p = o.optJSONArray("prefixes");
            if (p != null) for (int i = 0; i < p.length(); i++) builtinPrefixes.add(p.getString(i));
            JSONArray f = o.optJSONArray("files");
            if (f != null) for (int i = 0; i < f.length(); i++) builtinFiles.add(f.getString(i));
        } catch (Exception ignored) {
        }
    }

    String getBuiltinBase() { return builtinBase; }
    void setBuiltinCurrent(boolean v) { builtinCurrent = v; }

    // sha1 of the builtin files only
    void loadBuiltinSha1(String rawAssetManifest) {
        builtinSha1.clear();
        try {
            // Reuses the manifest format, so a bundled manifest with a malformed file entry leaves
            // builtinSha1 empty.
            Manifest m = Store.parse(rawAssetManifest);
            for (Part p : m.parts)
                for (FileEntry fe : p.files)
                    if (isBuiltinPath(fe.path)) builtinSha1.put(fe.path, fe.sha1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Prefixes are plain string prefixes: "img" matches both "img/a.png" and "images/b.png".
     */
    boolean isBuiltinPath(String path) {
        if (builtinFiles.contains(path)) return true;
        for (String p : builtinPrefixes) if (path.startsWith(p)) return true;
        return false;
    }

    /**
     * A file counts as installed if any check passes, in this order: recorded sha1 matches, every
     * builtin file is current, this builtin path is current, the bundled sha1 matches, or, with no
     * sha1 recorded for the path, a local file has the expected size.
     */
    boolean isInstalled(Context ctx, FileEntry fe) {
        String s = installed.get(fe.path);
        if (s != null && s.equals(fe.sha1)) return true;
        if (builtinAll && builtinCurrent) return true;
        if (builtinCurrent && isBuiltinPath(fe.path)) return true;
        String bs = builtinSha1.get(fe.path);
        if (bs != null && bs.equals(fe.sha1)) return true;
        File f = App.fileIn(ctx, fe.path);
        // 没有登记过的本地文件，大小一致就算已装；登记的 sha1 不符说明是旧版本
        return s == null && f.isFile() && f.length() == fe.size;
    }

    void mark(FileEntry fe) { installed.put(fe.path, fe.sha1); }
    void forget(String path) { installed.remove(path); }

    /**
     * Keeps the input order; each entry may fall through to a disk check in isInstalled.
     */
    List<FileEntry> diff(Context ctx, List<FileEntry> files) {
        List<FileEntry> out = new ArrayList<>();
        for (FileEntry fe : files) if (!isInstalled(ctx, fe)) out.add(fe);
        return out;
    }

    /**
     * Sums the declared sizes, e.g. entries of 100, 250 and 0 bytes give 350.
     */
    long sizeOf(List<FileEntry> files) {
        long n = 0;
        for (FileEntry fe : files) n += fe.size;
        return n;
    }

    /**
     * Paths are collected first and removed afterwards, because removing keys from installed while
     * iterating its keySet would throw. Each stale path is forgotten even if deleting it fails or
     * it resolves outside the web root, and the count covers only files actually deleted.
     */
    int prune(Context ctx, Manifest m) {
        Map<String, Boolean> valid = new HashMap<>();
        for (Part p : m.parts) for (FileEntry fe : p.files) valid.put(fe.path, true);
        List<String> remove = new ArrayList<>();
        for (String path : installed.keySet()) if (!valid.containsKey(path)) remove.add(path);
        int removed = 0;
        for (String path : remove) {
            try {
                File f = fileInRoot(ctx, path);
                if (f.isFile() && f.delete()) removed++;
            } catch (java.io.IOException ignored) {
            }
            installed.remove(path);
        }
        return removed;
    }

    /**
     * Canonical paths resolve ".." and symlinks. With root /data/web, the path "../x" resolves to
     * /data/x and throws. The appended separator stops a sibling such as /data/webfoo from passing
     * the prefix test.
     */
    private static File fileInRoot(Context ctx, String path) throws java.io.IOException {
        File f = App.fileIn(ctx, path);
        String root = new File(App.webRoot(ctx), ".").getCanonicalPath();
        String p = f.getCanonicalPath();
        if (!p.equals(root) && !p.startsWith(root.endsWith(File.separator) ? root : root + File.separator)) {
            throw new java.io.IOException("path outside web root: " + path);
        }
        return f;
    }

    /**
     * Overwrites the file in place and creates missing parent directories. It leaves installed
     * untouched, so recording the file is left to mark.
     */
    void writeFile(Context ctx, String path, byte[] data) throws java.io.IOException {
        File f = fileInRoot(ctx, path);
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (FileOutputStream fo = new FileOutputStream(f)) {
            fo.write(data);
        }
    }
}
