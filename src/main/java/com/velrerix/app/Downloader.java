/*
 * Downloads a list of site files one after another on a background thread, optionally checks each
 * against its sha1, then writes it and records it in the Store, reporting progress through Cb. A
 * shared generation counter lets cancel() stop every run started before it.
 */
package com.velrerix.app;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** 逐个下载清单里的文件，写入装机目录并登记到 Store。 */
final class Downloader {

    /**
     * Both callbacks arrive on the downloader thread, not the main thread: tick after each file,
     * done once at the end.
     */
    interface Cb {
        void tick(long doneBytes, long totalBytes, int doneFiles, int totalFiles, String current, long bytesPerSec);
        void done(boolean allOk, int failed);
    }

    /** cancel() 换一代；进行中的下载发现代数变了就停下。 */
    private static final AtomicInteger generation = new AtomicInteger();

    /**
     * 立即返回，在自己的线程里按顺序下载。verify 为真时 sha1 不符的文件不收；
     * 没收下的文件记为失败、不登记。done 在最后恰好调用一次（空列表也一样）。
     */
    static void run(Context ctx, List<Store.FileEntry> files, Store store, boolean verify, Cb cb) {
        // Read on the caller's thread, so a cancel() made right after run() returns still stops
        // this run; the list is copied, so later changes to the caller's list don't reach the
        // thread.
        final int gen = generation.get();
        final List<Store.FileEntry> list = new ArrayList<>(files);
        new Thread(() -> {
            long total = store.sizeOf(list), done = 0, t0 = System.nanoTime();
            int n = 0, failed = 0;
            for (Store.FileEntry fe : list) {
                // Checked only before each file, so a file already under way finishes; the files
                // not yet started count as failed, e.g. a cancel seen after 1 of 50 files adds 49.
                if (gen != generation.get()) { failed += list.size() - n; break; }
                n++;
                try {
                    byte[] data = Remote.get(App.base() + fe.path, 30_000);
                    if (verify && !fe.sha1.equalsIgnoreCase(sha1(data)))
                        throw new IOException("sha1 不符");
                    store.writeFile(ctx, fe.path, data);
                    store.mark(fe);
                } catch (Exception e) {
                    failed++;
                    Log.d("VELRERIX", "download failed " + fe.path + ": " + e.getMessage());
                }
                // Counts the listed size of every attempted file, failed or not; the rate divides
                // by at least 1 ms, e.g. 2,000,000 bytes after 500 ms gives 4,000,000 bytes per
                // second.
                done += fe.size;
                long ms = Math.max(1, (System.nanoTime() - t0) / 1_000_000);
                cb.tick(done, total, n, list.size(), fe.path, done * 1000 / ms);
            }
            cb.done(failed == 0, failed);
        }, "downloader").start();
    }

    /** 停下所有进行中的下载，它们以 done(false, …) 结束。 */
    static void cancel() { generation.incrementAndGet(); }

    private static String sha1(byte[] data) throws Exception {
        // Sign 1 keeps the digest positive and %040x pads leading zeros, giving 40 lowercase hex
        // digits; the comparison in run ignores case anyway.
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
    }

    private Downloader() {}
}
