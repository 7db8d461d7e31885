/*
 * Downloads each selected site's zip in sixteen parallel HTTP Range segments into a cache folder,
 * checks it against the manifest's SHA-1, extracts it under the web root and records the site's
 * files in the Store. fetchAll drives the loop over the zips. A zip that fails to download after
 * three tries, or fails to unzip, falls back to Downloader for the site's non-core part files, and
 * fetchAll blocks on a latch until that finishes. Progress goes through Cb as a running byte count
 * that starts at initialDone and grows by each zip's size whether or not it succeeded. Inside
 * download, the segment threads add to one shared AtomicLong, which a polling thread reads and
 * reports.
 */
package com.velrerix.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 压缩包整站分发的客户端。
 *
 * 每个 zip 用"多线程分段直下"下到缓存 → sha1 校验齐整 → 解压到装机目录 → 登记站内文件。
 *
 * zip 下载或解压失败时回退逐文件补齐（不含 core 零件）；仍未装齐的记数跳过。
 */
final class ZipFetcher {

    /**
     * Calls come from the polling thread started in download, among others, so an implementation
     * should not assume it runs on the thread that called fetchAll.
     */
    interface Cb {
        /** label=当前 zip 描述；done=累计已下字节；total=进度总字节。 */
        void onZip(String label, long done, long total);
    }

    /**
     * 拉取并解出 sites 里每个站的整站 zip。
     * @param initialDone 起始已下字节，进度从它往上续。
     * @param globalTotal 进度总字节数（&gt;0 时使用；否则用所选 zip 字节之和）。
     * @return 未成功装上的 zip 个数（0=全齐）。
     */
    static int fetchAll(Context ctx, Store.Manifest manifest, Set<String> sites,
                        Store store, Cb listener,
                        long initialDone, long globalTotal) {
        File cacheDir = new File(ctx.getFilesDir(), "zips");
        if (!cacheDir.isDirectory()) cacheDir.mkdirs();
        // Destination for extraction; unzip canonicalises it to keep entries inside it.
        File root = App.webRoot(ctx);

        List<Store.Zip> list = new ArrayList<>();
        long totalSrcBytes = 0;
        // Example: sites {a} with zips a (100 bytes) and b (200 bytes) selects only a, so
        // totalSrcBytes is 100.
        for (Store.Zip z : manifest.zips) {
            // sites 为空=全站，跳过过滤；非空=按站名集合过滤
            if (sites == null || sites.isEmpty() || sites.contains(z.site)) {
                list.add(z); totalSrcBytes += z.bytes;
            }
        }
        // Nothing selected returns 0, the same value as everything succeeded.
        if (list.isEmpty()) return 0;
        // 调用方传入总量就用它；否则用所选 zip 字节之和
        long total = (globalTotal > 0) ? globalTotal : totalSrcBytes;

        int failed = 0;
        long cumulative = initialDone;   // 从调用方传入的已下字节续上（不归零）
        for (int i = 0; i < list.size(); i++) {
            Store.Zip z = list.get(i);
            // One cache file per site, deleted at the end of its iteration, so cached zips do not
            // pile up.
            File zipFile = new File(cacheDir, z.site + ".zip");
            String label = (i + 1) + "/" + list.size() + " · " + z.siteName;

            // zip 下载 + 整包 sha1 校验（失败则重下，最多 3 次）
            boolean zipOk = false;
            // Retry waits grow as 600 ms, then 1200 ms. An interrupted sleep is swallowed, and
            // each download call deletes the previous partial file first.
            for (int attempt = 0; attempt < 3 && !zipOk; attempt++) {
                if (attempt > 0) { try { Thread.sleep(600L * attempt); } catch (InterruptedException ignored) {} }
                zipOk = download(z, zipFile, listener, label, cumulative, total);
            }
            // 下载或解压失败时回退逐文件补齐（不含 core 零件）
            if (zipOk) zipOk = unzip(zipFile, root);
            // Captures whether the zip path itself worked before zipOk is reused for the fallback
            // result; it later decides whether core parts get registered.
            final boolean unzipped = zipOk;
            if (!zipOk) {
                List<Store.FileEntry> missing = new ArrayList<>();
                for (Store.Part p : manifest.parts) {
                    if (!z.site.equals(p.site) || "core".equals(p.tier)) continue;
                    missing.addAll(p.files);
                }
                // With no non-core files to fetch, zipOk stays false and the site is counted as
                // failed.
                if (!missing.isEmpty()) {
                    java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
                    // During fallback the byte count is frozen and only the label's c/n changes;
                    // e.g. cumulative 500 and z.bytes 300 report 800 on every tick.
                    final long baseForFallback = cumulative + z.bytes;  // 该站 zip 视为已下完
                    Downloader.run(ctx, missing, store, true,
                            new Downloader.Cb() {
                                public void tick(long d, long t, int c, int n, String cur, long bps) {
                                    if (listener != null) listener.onZip(label + " · 逐文件补齐 " + c + "/" + n,
                                            baseForFallback, total);
                                }
                                public void done(boolean ok, int fails) { latch.countDown(); }
                            });
                    // An interrupt ends the wait early, and the check below then sees whatever
                    // happened to be installed so far.
                    try { latch.await(); } catch (InterruptedException ignored) {}
                    // 用 isInstalled 判断这个站的文件是否全部装齐
                    zipOk = true;
                    // Success is judged from isInstalled on each file rather than from the ok flag
                    // passed to done.
                    for (Store.FileEntry fe : missing) {
                        if (!store.isInstalled(ctx, fe)) { zipOk = false; break; }
                    }
                }
            }
            if (!zipOk) failed++;

            if (zipOk) {
                // 给这个站已在本地的文件登记 sha1 到 Store
                for (Store.Part p : manifest.parts) {
                    // After the fallback only non-core files were fetched, so core files on disk
                    // may be stale and are left unregistered.
                    if (!z.site.equals(p.site) || (!unzipped && "core".equals(p.tier))) continue;
                    for (Store.FileEntry fe : p.files) {
                        // Registers every file of these parts that exists on disk, using the
                        // manifest's sha1.
                        if (App.fileIn(ctx, fe.path).isFile()) store.setInstalled(fe.path, fe.sha1);
                    }
                }
            }
            // Example: initialDone 0 with zips of 100 and 200 bytes makes the second zip's
            // progress start at 100 even if the first failed.
            cumulative += z.bytes;            // 无论成败都计入累计
            if (zipFile.isFile()) zipFile.delete();   // 用完即删
        }
        // Number of sites counted as failed, each of which failed both the zip path and the
        // fallback.
        return failed;
    }

    /** 16 路多线程分段直下，进度按累计字节回报。 */
    private static boolean download(Store.Zip z, File dst, Cb listener,
                                    String label, long baseDone, long total) {
        // The poller has not started yet, so returning here leaves no thread behind.
        if (dst.isFile() && !dst.delete()) return false;
        // seg is the ceiling of bytes/16. For 100 bytes seg is 7, segment 14 covers 98–99, and
        // segment 15 starts past the end and is skipped. With 0 bytes every segment is skipped.
        final long bytes = z.bytes, seg = (bytes + 15) / 16;
        final AtomicLong cur = new AtomicLong();
        final AtomicInteger failedSeg = new AtomicInteger();
        final AtomicBoolean done = new AtomicBoolean();

        // Reports only when the count changed, at most every 300 ms, until done is set. As a
        // daemon thread it does not keep the process alive.
        Thread poller = new Thread(() -> {
            long last = -1;
            while (!done.get()) {
                long c = cur.get();
                if (listener != null && c != last) { listener.onZip(label, baseDone + c, total); last = c; }
                try { Thread.sleep(300); } catch (InterruptedException e) { break; }
            }
        });
        poller.setDaemon(true); poller.start();

        try (RandomAccessFile raf = new RandomAccessFile(dst, "rw")) {
            raf.setLength(bytes);   // 预占齐，各段并发 seek 写互不重叠
        } catch (Exception e) {
            // Stops the poller before giving up.
            done.set(true);
            return false;
        }

        Thread[] ts = new Thread[16];
        for (int i = 0; i < ts.length; i++) {
            final int idx = i;
            ts[i] = new Thread(() -> {
                // end is inclusive, matching the Range header form.
                long start = idx * seg, end = Math.min(bytes, start + seg) - 1;
                if (start > end) return;
                // Up to four attempts, waiting 1 s, 3 s, then 6 s. Because start advances with
                // every byte written, a retry requests only the remainder.
                for (int attempt = 0; attempt < 4 && start <= end; attempt++) {
                    if (attempt > 0) {
                        try { Thread.sleep(attempt == 1 ? 1000L : 3000L * (attempt - 1)); } catch (InterruptedException ie) { return; }
                    }
                    HttpURLConnection c = null;
                    try {
                        c = (HttpURLConnection) new URL(z.url).openConnection();
                        c.setConnectTimeout(15000); c.setReadTimeout(60000);
                        c.setRequestProperty("Range", "bytes=" + start + "-" + end);
                        c.setRequestProperty("Accept-Encoding", "identity");
                        c.setRequestProperty("User-Agent", "VELRERIXApp/1.0");
                        int rc = c.getResponseCode();
                        // Anything but 206 is treated as an error and retried, so a full-body 200
                        // reply is never written at this segment's offset.
                        if (rc != HttpURLConnection.HTTP_PARTIAL)
                            throw new IOException("HTTP " + rc);
                        try (InputStream in = c.getInputStream();
                             RandomAccessFile out = new RandomAccessFile(dst, "rw")) {
                            out.seek(start);
                            byte[] buf = new byte[65536]; int n;
                            while (start <= end && (n = in.read(buf)) > 0) {
                                // Clamps the write to the segment's end in case the server sends
                                // more than was asked for.
                                int w = (int) Math.min(n, end - start + 1);
                                // cur is never rolled back, which is fine because retries continue
                                // from the advanced start and do not rewrite bytes.
                                out.write(buf, 0, w); start += w; cur.addAndGet(w);
                            }
                        }
                    } catch (Exception e) {
                        // 失败——下轮 Range 续传
                    } finally {
                        // 收尾：关掉错误流并断开连接
                        try { if (c != null) { InputStream es = c.getErrorStream(); if (es != null) es.close(); c.disconnect(); } } catch (Exception ignored) {}
                    }
                }
                // Bytes still outstanding after the last attempt mark this segment as failed.
                if (start <= end) failedSeg.incrementAndGet();
            });
            ts[i].start();
        }
        for (Thread t : ts) try { t.join(); } catch (InterruptedException ignored) {}
        done.set(true);
        // Any failed segment, or a file length that differs from the manifest size, fails the
        // whole download.
        if (failedSeg.get() > 0 || dst.length() != bytes) return false;

        // zip 整包 sha1 校验：未填 sha1 则放行；不符判为失败
        try {
            // A null or empty manifest hash skips verification.
            if (z.sha1 != null && !z.sha1.isEmpty()) {
                String got = sha1Of(dst);
                // Case-insensitive because hex always produces lowercase digits.
                if (!z.sha1.equalsIgnoreCase(got)) return false;
            }
        } catch (Exception ignore) {
            return false;   // 算 sha1 失败 → 判为没成功
        }
        // Final report at the full size, since the poller may have stopped before seeing the last
        // bytes.
        if (listener != null) listener.onZip(label, baseDone + bytes, total);
        return true;
    }

    /**
     * Streams the file through SHA-1 in 128 KiB chunks and returns the digest as lowercase hex.
     */
    private static String sha1Of(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] buf = new byte[131072];
        try (InputStream in = new BufferedInputStream(
                new java.io.FileInputStream(f))) {
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        return hex(md.digest());
    }

    /** 解压到装机目录（流式解，省内存）。 */
    private static boolean unzip(File zipFile, File root) {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
                new java.io.FileInputStream(zipFile)))) {
            ZipEntry en;
            // The trailing separator stops a sibling such as /data/webx from passing the prefix
            // test for root /data/web.
            String rootPath = root.getCanonicalPath() + File.separator;
            byte[] buf = new byte[65536];
            while ((en = zis.getNextEntry()) != null) {
                if (en.isDirectory()) continue;
                String name = en.getName();
                // Skips any name containing "..", including harmless ones such as a..b.txt.
                if (name.contains("..")) continue;            // 防目录穿越
                File out = new File(root, name);
                // The canonical-path check also rejects absolute names and other paths that
                // resolve outside root.
                if (!out.getCanonicalPath().startsWith(rootPath)) continue;
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory()) parent.mkdirs();
                // Existing files at the same path are overwritten.
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    for (int n; (n = zis.read(buf)) > 0; ) fos.write(buf, 0, n);
                }
            }
            // Also true when the archive has no file entries. An exception returns false but
            // leaves already extracted files on disk.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder(d.length * 2);
        // High nibble first; e.g. byte 0xAB becomes "ab".
        for (byte x : d) { sb.append(Character.forDigit((x >> 4) & 0xf, 16)); sb.append(Character.forDigit(x & 0xf, 16)); }
        return sb.toString();
    }

    /**
     * Only static methods; the class is never instantiated.
     */
    private ZipFetcher() {}
}
