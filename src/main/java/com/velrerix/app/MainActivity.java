/*
 * Runs the app's whole start-up on one activity: a native splash screen, a check for a newer app
 * build, a check of the offline data against a remote manifest, and then a WebView that shows the
 * site. The checks run on short-lived worker threads and hand each result back through the
 * main-thread handler, so dialogs, the store record and the views are only touched on the main
 * thread. The data check starts only after the app-update dialog is answered or skipped, and every
 * path ends in enterWeb, which loads the page once. Missing files are fetched through Downloader
 * or ZipFetcher, with progress shown in the inner ProgressDialog. The WebView serves site requests
 * from downloaded files first, then from the apk's web assets, then from the network. App updates
 * are fetched in parallel byte ranges and installed only if the package name, version and first
 * signing certificate match the installed app.
 */
package com.velrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 启动流程：
 *  1. 先查 App 自身有没有新版，再查数据版本
 *  2. 数据版本没变且图片齐全：直接进网页；否则拉清单比对，按需弹窗下载
 *     图鉴数据（core）和攻略配图（extra）
 */
public class MainActivity extends Activity {

    /** manifest 是从 apk 的 assets 里读的（联网拿不到时的兜底） */
    private boolean manifestFromAsset = false;

    /**
     * The content view. The splash is added first and the WebView later, so the WebView is stacked
     * above the splash and stays invisible until revealWeb fades it in.
     */
    private FrameLayout root;
    /**
     * Set to null once its fade-out has ended and it has been removed from root; later code checks
     * for null.
     */
    private LinearLayout splash;
    private TextView splashStatus;
    /**
     * Created lazily by ensureWeb and set back to null in onDestroy, so onBackPressed and enterWeb
     * must handle null.
     */
    private WebView web;
    /**
     * Worker threads and download callbacks post here, so every dialog, toast, store save and view
     * change after network work happens on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Shared by the check thread, the download callbacks and the main thread; checkData loads it
     * on its worker and onManifest reloads it on the main thread before diffing.
     */
    private final Store store = new Store();
    /**
     * Set in onManifest and read later by the download paths to record the finished version; it
     * stays null when neither the network nor the bundled manifest could be parsed.
     */
    private Store.Manifest manifest;
    /**
     * webRevealed makes revealWeb run its fade once, and webLoaded makes enterWeb load the page
     * once, though several download paths call enterWeb.
     */
    private boolean webRevealed = false, webLoaded = false;

    /**
     * The splash is built synchronously; the WebView is created 250 ms later and the icon copy
     * starts 600 ms later, while begin starts the update checks at once. If a check finishes
     * before 250 ms, enterWeb creates the WebView itself and the delayed ensureWeb returns early.
     */
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        buildSplash();
        // 网页层也预建一个，只是 revealWeb() 会等它真正提交一帧再露出；
        // 这层对用户是透明的，不会提前盖住这里的 splash。
        ui.postDelayed(this::ensureWeb, 250);
        ui.postDelayed(this::extractIconsOnce, 600);
        begin();
    }

    // ────────────── 启动流程 ──────────────

    private void buildSplash() {
        root = new FrameLayout(this);
        splash = new LinearLayout(this);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(0xFF12131A);
        splash.setPadding(dp(32), dp(32), dp(32), dp(32));

        TextView t = new TextView(this);
        t.setText("魔兽RPG攻略");
        t.setTextColor(0xFFF2F4F8);
        t.setTextSize(26);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        splash.addView(t, lp(WRAP, WRAP));

        TextView s = new TextView(this);
        s.setText("gamewiki.example");
        s.setTextColor(0xFF7B8496);
        s.setTextSize(14);
        s.setGravity(Gravity.CENTER);
        // The margin arguments of lp are top, bottom, left, right, so the subtitle gets 6 px above
        // it.
        splash.addView(s, lp(WRAP, WRAP, 0, 6, 0, 0));

        ProgressBar pb = new ProgressBar(this);
        // The spinner is 28 dp square, with 28 px below it and 12 px of right margin.
        splash.addView(pb, lp(dp(28), dp(28), 0, 28, 0, 12));

        splashStatus = new TextView(this);
        splashStatus.setTextColor(0xFFA8B0C0);
        splashStatus.setTextSize(13);
        splashStatus.setGravity(Gravity.CENTER);
        splashStatus.setText("正在检查更新…");
        splash.addView(splashStatus, lp(WRAP, WRAP));

        // Added before any WebView exists, so it is the bottom child of root.
        root.addView(splash, new FrameLayout.LayoutParams(MATCH, MATCH));
        setContentView(root);
    }

    private void setStatus(String text) {
        if (splashStatus != null) splashStatus.setText(text);
    }

    /**
     * A failed fetch or unparsable JSON leaves app null, which maps to remote version 0 and so
     * goes straight to checkData. Example: installed build 12, remote versionCode 13, so the
     * update dialog appears and checkData runs after it. The retry button in onManifest calls
     * begin again, so the app check repeats as well.
     */
    private void begin() {
        // 清掉不高于当前版本的旧安装包
        cleanOldUpdates(0);
        // 先查 App 自身有没有新版：有就弹窗更新，更完（或跳过）再查数据。
        new Thread(() -> {
            JSONObject app = null;
            try {
                app = new JSONObject(Remote.getFresh(
                        App.base() + "/app/app.json", 5_000));
            } catch (Exception ignore) {}
            final JSONObject fApp = app;
            ui.post(() -> {
                int remote = fApp == null ? 0 : fApp.optInt("versionCode", 0);
                if (remote > myVersionCode()) showAppUpdate(fApp, this::checkData);
                else checkData();
            });
        }, "check-app").start();
    }

    /**
     * Decides, on a worker thread, whether the remote data can be skipped, and otherwise fetches
     * the full manifest and passes it to onManifest on the main thread.
     */
    private void checkData() {
        setStatus("正在检查数据更新…");
        new Thread(() -> {
            // 先装 App 自带的底子，再读本地记录
            try { store.loadBuiltin(readAsset("builtin.json")); } catch (Exception ignore) {}
            store.load(this);

            // App 版本变了：有远程版本参照时把数据版本清空，让下面重新比对
            int code = myVersionCode();
            SharedPreferences pref = getSharedPreferences("velrerix", MODE_PRIVATE);
            // The default -1 makes a fresh install count as a changed version too. lastRunCode is
            // rewritten at once, so the clearing happens only on the first run of each installed
            // version code.
            if (pref.getInt("lastRunCode", -1) != code) {
                String rem = store.getRemoteVersion();
                if (rem != null && !rem.isEmpty()) store.setVersion("");
                pref.edit().putInt("lastRunCode", code).apply();
            }

            // 先只拿一个版本号做短路，别白拉整份 manifest
            String remote = null;
            // A 4 s timeout; a failure leaves remote null and a missing key gives "", and both
            // skip the two shortcuts below.
            try {
                remote = new JSONObject(Remote.getFresh(
                        App.base() + "/app/version.json", 4_000)).optString("version", "");
            } catch (Exception ignore) {}

            // 版本没变且图片也齐：连 manifest/data 都不用拉
            if (remote != null && !remote.isEmpty() && remote.equals(store.getRemoteVersion())
                    && !store.isExtraPending() && hasLocalData()) {
                ui.post(this::enterWeb);
                return;
            }
            // 版本没变、图片还没补齐，但当前是按流量计费的网络：先不补，直接进
            if (remote != null && !remote.isEmpty() && remote.equals(store.getRemoteVersion())
                    && store.isExtraPending() && hasLocalData()
                    && isMetered()) {
                ui.post(this::enterWeb);
                return;
            }

            // 远程版本和安装包内置的底子是否一致
            boolean naturallyOk = remote != null && remote.equals(store.getBuiltinBase());
            store.setBuiltinCurrent(naturallyOk);
            // 不一致时加载内置清单的 sha1
            if (!naturallyOk) {
                try { store.loadBuiltinSha1(readAsset("manifest.json")); }
                catch (Exception ignore) {}
            }

            Store.Manifest m = null;
            // The full manifest gets a 20 s timeout; if it fails or does not parse, the bundled
            // manifest.json is tried and fromAsset marks that.
            try { m = Store.parse(Remote.getFresh(App.base() + "/app/data.json", 20_000)); } catch (Exception ignore) {}
            boolean fromAsset = false;
            if (m == null) {
                try { m = Store.parse(readAsset("manifest.json")); fromAsset = true; } catch (Exception ignore) {}
            }
            boolean fa = fromAsset;
            Store.Manifest fm = m;
            // manifestFromAsset is written on the main thread before onManifest reads it, so prune
            // and the Downloader calls see the right value.
            ui.post(() -> { manifestFromAsset = fa; if (fa) Log.d("VELRERIX", "manifest from apk assets"); onManifest(fm); });
        }, "check-data").start();
    }

    /**
     * Reads the whole asset into memory in 16 KB steps and decodes it as UTF-8; a missing asset
     * throws IOException, which every caller swallows.
     */
    private String readAsset(String name) throws IOException {
        try (InputStream in = getAssets().open(name)) {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[16384]; int n;
            while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            return new String(bos.toByteArray(), "UTF-8");
        }
    }

    /**
     * Reloads the local record before comparing. A null manifest means no data list at all: with
     * local data the app opens offline, and without it a non-cancelable dialog offers a retry that
     * restarts from begin, including the app check.
     */
    private void onManifest(Store.Manifest m) {
        store.load(this);
        this.manifest = m;
        if (m == null) {
            if (hasLocalData()) { toast("离线模式：显示已下载的内容"); enterWeb(); }
            else new AlertDialog.Builder(this)
                    .setTitle("需要联网")
                    .setMessage("首次使用需要联网下载离线数据。\n请连接网络后重新打开。")
                    .setPositiveButton("重试", (d, w) -> { setStatus("正在检查数据更新…"); begin(); })
                    .setNegativeButton("退出", (d, w) -> finish())
                    .setCancelable(false).show();
            return;
        }

        // Each tier is diffed separately, so core and image files can be handled by different
        // paths below.
        List<Store.FileEntry> core = store.diff(this, tierFiles(m, true));
        List<Store.FileEntry> extra = store.diff(this, tierFiles(m, false));
        // 只按联网拿到的清单清理本地文件
        if (!manifestFromAsset) store.prune(this, m);

        // Nothing is missing, so the manifest version is recorded and the page opens with no
        // dialog.
        if (core.isEmpty() && extra.isEmpty()) {
            store.setVersion(m.version);
            store.save(this);
            enterWeb();
            return;
        }

        // Only images are missing and core data exists, so the page opens at once and images
        // follow without a blocking dialog.
        if (core.isEmpty() && hasLocalData()) {
            store.setVersion(m.version);
            store.save(this);
            enterWeb();
            // 只差图片：流量网络先问，否则直接后台补
            if (isMetered()) askMobileDownload(extra); else startBackground(extra);
            return;
        }

        // Reached when core files are missing, or when nothing but icons exists locally; coreDone
        // is true only in the second case.
        askMode(m, core, extra, core.isEmpty());
    }

    // ────────────── 两档对话框 ──────────────

    private static List<Store.FileEntry> tierFiles(Store.Manifest m, boolean core) {
        List<Store.FileEntry> out = new ArrayList<>();
        for (Store.Part p : m.parts) if ("core".equals(p.tier) == core) out.addAll(p.files);
        return out;
    }

    /**
     * Builds the download dialog text from the manifest parts, grouped by site in manifest order,
     * and offers core-first, load-all or (on later runs) later.
     */
    private void askMode(Store.Manifest m, List<Store.FileEntry> core,
                         List<Store.FileEntry> extra, boolean coreDone) {
        long coreSize = store.sizeOf(core), extraSize = store.sizeOf(extra);
        boolean first = !hasLocalData();

        // 按地图汇总待下载的 core 部分
        LinkedHashMap<String, List<String>> bySite = new LinkedHashMap<>();
        LinkedHashMap<String, Long> siteBytes = new LinkedHashMap<>();
        for (Store.Part p : m.parts) {
            if (!"core".equals(p.tier)) continue;
            // Each core part is diffed again on its own, and parts whose missing files add up to 0
            // bytes are left out of the listing.
            long b = store.sizeOf(store.diff(this, p.files));
            if (b <= 0) continue;
            bySite.computeIfAbsent(p.siteName, k -> new ArrayList<>()).add(p.label);
            siteBytes.merge(p.siteName, b, Long::sum);
        }

        StringBuilder msg = new StringBuilder();
        msg.append(first ? "首次使用需要下载离线数据。\n图标已随安装包附带，只需下载图鉴数据。\n\n"
                         : "以下内容有更新：\n\n");
        msg.append("图鉴数据（").append(mb(coreSize)).append("）：\n");
        int shown = 0;
        for (String site : bySite.keySet()) {
            // At most 8 sites are listed; with 11 sites the first 8 get lines and then "… 等共 11
            // 张地图" follows.
            if (shown++ >= 8) break;
            List<String> labels = bySite.get(site);
            msg.append("· ").append(site).append("  ").append(mb(siteBytes.get(site)));
            if (!labels.isEmpty()) msg.append("（").append(summarize(labels)).append("）");
            msg.append('\n');
        }
        if (bySite.size() > 8) msg.append("… 等共 ").append(bySite.size()).append(" 张地图\n");
        if (bySite.isEmpty()) msg.append("· 已是最新\n");
        if (extraSize > 0) {
            msg.append("\n攻略配图（").append(mb(extraSize)).append("）：")
               .append(first ? "选「载入资源」一并下完，选「优先使用」则先跳过、之后自动补。\n" : "可后台补齐。\n");
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(first ? "下载离线数据" : "发现数据更新")
                .setMessage(msg.toString()).setCancelable(first);
        // Every label of this button leads to the same call; only the wording changes with first
        // run and coreDone.
        b.setPositiveButton(coreDone ? "直接使用" : (first ? "优先使用" : "立即更新"),
                (d, w) -> startDownload(core, false, extra));
        if (extraSize > 0) {
            // Offered only when missing images have a positive size.
            b.setNeutralButton("载入资源", (d, w) -> startZipDownload(core, extra));
        }
        if (!first) {
            b.setNegativeButton("稍后", (d, w) -> enterWeb());
        }
        b.show();
    }

    // ────────────── 下载 ──────────────

    /** 阻塞等待一批文件下完，返回是否全部成功 */
    private boolean downloadBlocking(List<Store.FileEntry> files,
            ProgressCallbackTick cb) {
        CountDownLatch latch = new CountDownLatch(1);
        final boolean[] all = {false};
        Downloader.Cb cbRouter = new Downloader.Cb() {
            public void tick(long d, long t, int f, int tf, String n, long r) {
                // Only bytes, file counts and rate are forwarded; the callback's total and file
                // name are dropped because the caller reports against its own grand total.
                if (cb != null) cb.onTick(d, f, tf, r);
            }
            public void done(boolean ok, int f) { all[0] = ok; latch.countDown(); }
        };
        Downloader.run(this, files, store, !manifestFromAsset, cbRouter);
        try { latch.await(); } catch (InterruptedException e) { /* nothing */ }
        return all[0];
    }

    /** 一并下载图鉴数据和攻略配图；清单里有分卷压缩包时图片走压缩包 */
    private void startZipDownload(List<Store.FileEntry> core, List<Store.FileEntry> extra) {
        ProgressDialog pd = new ProgressDialog("正在下载离线数据");
        pd.show();
        new Thread(() -> {
            // 从 extra 的 /media/<地图>/ 路径收集涉及的地图；为空则下载全部分卷
            long img = 0;
            java.util.Set<String> scope = new java.util.HashSet<>();
            for (Store.FileEntry f : extra) {
                String p = f.path;
                if (p != null && p.startsWith("/media/")) {
                    // Index 7 is just past "/media/". For "/media/abc/x.webp" the next slash is at
                    // 10, giving site "abc"; a path with no further slash, or with an empty site
                    // segment, adds nothing.
                    int e = p.indexOf('/', 7);
                    if (e > 7) scope.add(p.substring(7, e));
                }
            }
            boolean useZip = manifest != null && !manifest.zips.isEmpty();
            // Zip sizes count toward the total only for sites in scope, or for every zip when
            // scope is empty, which includes the case of no missing images at all.
            if (useZip) for (Store.Zip z : manifest.zips)
                if (scope.isEmpty() || scope.contains(z.site)) img += z.bytes;
            long coreTotal = 0; for (Store.FileEntry f : core) coreTotal += f.size;
            // One total covers both phases, so the bar keeps moving from core into images;
            // per-file image progress is offset by coreBytes for the same reason.
            final long grandTotal = coreTotal + img;
            final long coreBytes = coreTotal;

            // No core files means no core phase and counts as success.
            boolean coreOk = core.isEmpty() ||
                    downloadBlocking(core, (d, f, tf, r) ->
                            ui.post(() -> pd.update(d, grandTotal, f, tf, r)));
            int imgFail;
            if (useZip) {
                // The returned count is reported as the number of sites whose images failed; 0
                // means all succeeded.
                imgFail = ZipFetcher.fetchAll(this, manifest, scope, store, (site, d, t) ->
                                ui.post(() -> pd.updateZip(site, d, t)),
                        coreTotal, grandTotal);
            } else {
                // 清单里没有分卷压缩包：图片逐文件下载
                imgFail = downloadBlocking(extra, (d, f, tf, r) ->
                        ui.post(() -> pd.update(coreBytes + d, grandTotal, f, tf, r))) ? 0 : 1;
            }
            final boolean anyFiles = !core.isEmpty() || !extra.isEmpty();
            ui.post(() -> {
                pd.dismiss();
                boolean complete = coreOk && imgFail == 0;
                // The manifest version is stored only when both phases succeeded, and images stay
                // pending after any failure, so the next start diffs again.
                store.setVersion(complete && manifest != null ? manifest.version : "");
                store.setExtraPending(!complete);
                store.save(this);
                if (!coreOk) toast("有数据文件没下成，下次打开会自动补齐，不用重来");
                else if (imgFail > 0) toast("有 " + imgFail + " 张地图的图片没下完，下次打开会自动补齐，不用重来");
                // The server is pinged only when something was actually fetched and all of it
                // arrived.
                if (anyFiles && complete) pingUpdateDone();
                enterWeb();
            });
        }, "zip-dl").start();
    }

    /** 通知服务端本次更新已下载完成；失败忽略 */
    private void pingUpdateDone() {
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(App.base() + "/app/update-done").openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(6_000); c.setReadTimeout(6_000);
                c.setDoOutput(true); c.setFixedLengthStreamingMode(0);
                c.getOutputStream().close();
                c.getResponseCode();
            } catch (Exception ignore) {
            } finally { if (c != null) c.disconnect(); }
        }, "ping-update").start();
    }

    /**
     * With no core files the page opens at once and any images go to the background. Otherwise
     * core files download behind a progress dialog, and the callbacks post back to the main thread
     * because they may come from other threads.
     */
    private void startDownload(List<Store.FileEntry> core, boolean silent,
                               List<Store.FileEntry> extra) {
        if (core.isEmpty()) {
            if (extra != null && !extra.isEmpty()) { enterWeb(); startBackground(extra); }
            else enterWeb();
            return;
        }
        ProgressDialog pd = new ProgressDialog(silent ? "后台补齐图片" : "正在下载离线数据");
        pd.show();

        Downloader.run(this, core, store, !manifestFromAsset, new Downloader.Cb() {
            public void tick(long d, long t, int f, int tf, String n, long r) {
                ui.post(() -> pd.update(d, t, f, tf, r));
            }
            public void done(boolean allOk, int fail) {
                ui.post(() -> {
                    pd.dismiss();
                    // The manifest version is recorded only when every core file arrived, so a
                    // failed one is looked for again at the next start.
                    store.setVersion(allOk && manifest != null ? manifest.version : "");
                    // Any core failure also marks images pending, so the next start takes the full
                    // manifest path instead of the short-circuit.
                    store.setExtraPending(!allOk);
                    store.save(MainActivity.this);
                    if (!allOk) toast("有 " + fail + " 个文件没下成，下次打开会自动补齐，不用重来");
                    else pingUpdateDone();
                    // Images start in the background after the core phase whether or not it
                    // succeeded; enterWeb is skipped when silent, and it is one-shot anyway.
                    if (extra != null && !extra.isEmpty()) {
                        if (!silent) enterWeb();
                        startBackground(extra);
                    } else enterWeb();
                });
            }
        });
    }

    /**
     * Marks images pending and saves before the download starts, so a run cut short is retried at
     * the next start. Progress ticks are ignored; only the final result is shown as a toast.
     */
    private void startBackground(List<Store.FileEntry> extra) {
        toast("首页已可用，图片正在后台补齐");
        store.setExtraPending(true);
        store.save(this);
        new Thread(() -> Downloader.run(this, extra, store, !manifestFromAsset, new Downloader.Cb() {
            public void tick(long d, long t, int f, int tf, String n, long r) {}
            public void done(boolean allOk, int fail) {
                ui.post(() -> {
                    // On failure the pending flag stays set, which keeps the next start off the
                    // version short-circuit.
                    if (allOk) { store.setExtraPending(false); store.save(MainActivity.this); pingUpdateDone(); }
                    toast(allOk ? "离线图片已全部补齐" : "部分图片未补齐，下次启动会重试");
                });
            }
        }), "bg-extra").start();
    }

    /**
     * Up to three labels are joined in full; ["A","B","C","D","E"] gives "A、B、C 等 5 项".
     */
    private static String summarize(List<String> labels) {
        if (labels.size() <= 3) return TextUtils.join("、", labels);
        return TextUtils.join("、", labels.subList(0, 3)) + " 等 " + labels.size() + " 项";
    }

    /**
     * Returns a new list of a followed by b; neither input is changed.
     */
    private static List<Store.FileEntry> join(List<Store.FileEntry> a, List<Store.FileEntry> b) {
        List<Store.FileEntry> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /**
     * Any regular file not starting with "." anywhere under webRoot counts, except in icons/
     * folders, so the icons copied from the apk and their ".icons-extracted" marker alone do not.
     */
    private boolean hasLocalData() {
        // Walks the tree recursively and stops at the first qualifying file.
        return dirHasFiles(App.webRoot(this));
    }

    /** 当前网络是否按流量计费 */
    private boolean isMetered() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null || cm.getActiveNetwork() == null) return false;
            return cm.isActiveNetworkMetered();
        } catch (Exception e) { return false; }
    }

    /**
     * Once the user has chosen to wait for Wi-Fi, later calls only mark images pending without
     * asking. The size is rounded down to whole MB with a floor of 1, so 512 KB shows as 1 MB.
     * Choosing to download now does not set the flag, so the question comes again on the next
     * metered start.
     */
    private void askMobileDownload(List<Store.FileEntry> extra) {
        SharedPreferences pref = getSharedPreferences("velrerix", MODE_PRIVATE);
        if (pref.getBoolean("mobileAskDone", false)) {
            store.setExtraPending(true);
            store.save(this);
            return;
        }
        long mb = Math.max(1, store.sizeOf(extra) / 1048576);
        new AlertDialog.Builder(this)
                .setTitle("还有攻略配图未下载")
                .setMessage("约 " + mb + " MB。当前使用的是移动数据。\n\n选「等 Wi-Fi」后不再询问，连上 Wi-Fi 会自动补齐。")
                .setPositiveButton("现在下载", (d, w) -> startBackground(extra))
                .setNegativeButton("等 Wi-Fi", (d, w) -> {
                    pref.edit().putBoolean("mobileAskDone", true).apply();
                    store.setExtraPending(true);
                    store.save(this);
                })
                .setCancelable(false).show();
    }

    private static boolean dirHasFiles(File d) {
        // listFiles gives null for a missing path or a non-directory, which counts as empty.
        File[] fs = d.listFiles();
        if (fs == null) return false;
        for (File f : fs) {
            // Any directory named icons is skipped at every depth, and so is any file whose name
            // starts with ".".
            if (f.isDirectory()) { if (!"icons".equals(f.getName()) && dirHasFiles(f)) return true; }
            else if (f.isFile() && !f.getName().startsWith(".")) return true;
        }
        return false;
    }

    // ────────────── App 自身更新 ──────────────

    private void showAppUpdate(JSONObject info, Runnable afterSkip) {
        String vname = info.optString("versionName", "");
        StringBuilder msg = new StringBuilder();
        msg.append("当前版本 ").append(myVersionName())
           .append(" → 新版本 ").append(vname).append("\n\n");
        JSONArray notes = info.optJSONArray("notes");
        if (notes != null && notes.length() > 0) {
            msg.append("本次更新：\n");
            for (int i = 0; i < notes.length(); i++)
                msg.append("· ").append(notes.optString(i)).append('\n');
        }
        String url = info.optString("url", "");
        new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage(msg.toString())
                .setCancelable(false)
                .setPositiveButton("去更新", (d, w) -> {
                    if (!TextUtils.isEmpty(url)) downloadApk(url, info.optInt("versionCode", 0));
                    // 下载在后台跑，不挡住后续的数据检查
                    ui.postDelayed(afterSkip, 300);
                })
                .setNegativeButton("暂不", (d, w) -> afterSkip.run())
                .show();
    }

    /**
     * With keepVersion 0, only files for the installed build or older are removed. With a positive
     * keepVersion, every other number is removed as well: installed 12, keep 14 leaves only the
     * files for 14. Only names starting with the update prefix are touched, and any file-system
     * error stops the cleanup silently.
     */
    private void cleanOldUpdates(int keepVersion) {
        try {
            File dir = new File(getFilesDir(), "update");
            File[] fs = dir.listFiles();
            if (fs == null) return;
            int cur = myVersionCode();
            // "velrerix-update-42.apk" and "velrerix-update-42.done" both give 42, so an apk and its
            // marker are kept or deleted together. A name with the prefix but no parsable number
            // is deleted, and so is a number too large for int.
            Pattern vp = Pattern.compile("velrerix-update-(\\d+)\\.");
            for (File f : fs) {
                String n = f.getName();
                if (!n.startsWith("velrerix-update")) continue;
                Matcher m = vp.matcher(n);
                if (!m.find()) { f.delete(); continue; }
                int v;
                try { v = Integer.parseInt(m.group(1)); }
                catch (NumberFormatException e) { f.delete(); continue; }
                if (v <= cur) f.delete();                          // 已装版本或更旧
                else if (keepVersion > 0 && v != keepVersion) f.delete();  // 其他版本
            }
        } catch (Exception ignore) {}
    }

    /**
     * The APK is split into this many byte ranges, and segDone has one counter per range.
     */
    private static final int THREADS = 16;

    /**
     * Reuses a finished, verified download when there is one; otherwise it clears other versions
     * and downloads again. A polling thread reports progress while a worker probes the size,
     * preallocates the file, fetches all ranges in parallel, checks the result and writes the done
     * marker. Any failure deletes the APK and hands the URL to the system browser.
     */
    private void downloadApk(String url, int versionCode) {
        File dir = new File(getFilesDir(), "update");
        dir.mkdirs();
        File apk = new File(dir, "velrerix-update-" + versionCode + ".apk");
        File done = new File(dir, "velrerix-update-" + versionCode + ".done");

        // 已完整下载过：校验通过就直接安装
        if (done.isFile() && apk.isFile() && apk.length() > 1_000_000) {
            if (verifyApk(apk, versionCode)) { installApk(apk, versionCode); return; }
            // 校验不过：删掉重下
            apk.delete(); done.delete();
        }
        // 清掉其他版本的安装包
        cleanOldUpdates(versionCode);
        // Both files are removed before a new download, so a stale marker can never point at a
        // partial APK.
        apk.delete(); done.delete();

        ProgressDialog pd = new ProgressDialog("正在下载更新");
        pd.show();
        // One-slot arrays let the worker thread and the polling thread share values that the
        // lambdas cannot reassign.
        final long[] total = {0};
        final boolean[] finished = {false};
        // 分段下载：每段独立计数，汇总线程每 250ms 汇总一次向 UI 报进度
        java.util.concurrent.atomic.AtomicLong[] segDone =
                new java.util.concurrent.atomic.AtomicLong[THREADS];
        for (int i = 0; i < THREADS; i++) segDone[i] = new java.util.concurrent.atomic.AtomicLong();
        new Thread(() -> {
            // Starting at -1 makes the first poll report even when nothing has arrived yet.
            long last = -1;
            // This polls every 250 ms until finished is set, on success or failure. While total is
            // still 0, updateFile ignores the values.
            while (!finished[0]) {
                long sum = 0;
                for (java.util.concurrent.atomic.AtomicLong s : segDone) sum += s.get();
                long tot = total[0];
                // 没增量不发
                if (sum != last) {
                    final long d = sum;
                    ui.post(() -> pd.updateFile(d, tot));
                    last = sum;
                }
                try { Thread.sleep(250); } catch (InterruptedException e) { return; }
            }
        }, "dl-progress").start();

        new Thread(() -> {
            try {
                long size = probeSize(url);
                if (size <= 0) throw new IOException("取不到文件大小");
                total[0] = size;
                // 预分配到最终长度
                RandomAccessFile rf = new RandomAccessFile(apk, "rw");
                rf.setLength(size);
                rf.close();

                // Ceiling division so that all ranges together cover every byte. For 1,000,003
                // bytes the chunk is 62,501, and the last range runs from 937,515 to 1,000,002.
                // For a 10-byte file the chunk is 1, and ranges 10 to 15 start past the end and
                // return at once.
                long chunk = (size + THREADS - 1) / THREADS;
                java.util.concurrent.atomic.AtomicInteger failures = new java.util.concurrent.atomic.AtomicInteger();
                Thread[] ts = new Thread[THREADS];
                for (int i = 0; i < THREADS; i++) {
                    final int idx = i;
                    ts[i] = new Thread(() -> {
                        long start = idx * chunk;
                        long end = Math.min(size, start + chunk) - 1;
                        if (start > end) return;
                        // 单段最多试 3 次
                        int tries = 0;
                        boolean ok = false;
                        while (tries < 3) {
                            // The counter is reset before each try, so a retried range does not
                            // count its bytes twice; the shown progress can step back after a
                            // retry.
                            segDone[idx].set(0);
                            try {
                                downloadRange(url, apk, start, end, segDone[idx]);
                                ok = true; break;
                            } catch (Exception e) { tries++; }
                        }
                        if (!ok) failures.incrementAndGet();
                    });
                    ts[i].start();
                }
                // Waits for all range threads, including those that returned at once, before
                // checking failures.
                for (Thread t : ts) t.join();

                if (failures.get() > 0) throw new IOException(failures.get() + " 段下载失败");
                if (apk.length() != size) throw new IOException("大小不符（" + apk.length() + "/" + size + "）");
                // Set before the marker is written, which stops the polling thread.
                finished[0] = true;
                // The marker holds the size as text, but the reuse check looks only at whether it
                // exists.
                try (FileOutputStream o = new FileOutputStream(done)) { o.write(String.valueOf(size).getBytes()); }
                catch (Exception ignore) {}
                ui.post(() -> { pd.dismiss(); installApk(apk, versionCode); });
            } catch (Exception e) {
                finished[0] = true;
                apk.delete();
                String err = String.valueOf(e.getMessage());
                ui.post(() -> {
                    pd.dismiss();
                    // 下载失败就交给系统浏览器去下
                    toast("下载失败：" + err);
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (Exception ignore) {}
                });
            }
        }, "apk-dl").start();
    }

    /**
     * Sends a HEAD request. getContentLength returns -1 when the server gives no length or the
     * length exceeds Integer.MAX_VALUE, and the caller treats any value of 0 or less as a failure.
     */
    private static long probeSize(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(15_000); c.setReadTimeout(15_000);
            c.setRequestProperty("User-Agent", "VELRERIXApp/1.0");
            return c.getContentLength();
        } finally { c.disconnect(); }
    }

    /**
     * Fetches one inclusive byte range and writes it at its offset through its own
     * RandomAccessFile, so the range threads write disjoint parts of the same file. Any status
     * other than 206 throws, which counts as a failed try.
     */
    private static void downloadRange(String url, File apk, long start, long end,
                                      java.util.concurrent.atomic.AtomicLong counter) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15_000); c.setReadTimeout(60_000);
            c.setRequestProperty("Range", "bytes=" + start + "-" + end);
            c.setRequestProperty("User-Agent", "VELRERIXApp/1.0");
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_PARTIAL) throw new IOException("HTTP " + code + "（服务器不支持分段下载）");
            try (InputStream in = c.getInputStream();
                 RandomAccessFile out = new RandomAccessFile(apk, "rw")) {
                out.seek(start);
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); counter.addAndGet(n); }
            }
        } finally {
            // The error stream is closed, if there is one, before disconnecting.
            if (c.getErrorStream() != null) try { c.getErrorStream().close(); } catch (Exception ignore) {}
            c.disconnect();
        }
    }

    /** APK 验签：包名、versionCode 和签名证书都要与本机已装的一致 */
    private boolean verifyApk(File f, int wantVersion) {
        try {
            PackageManager pm = getPackageManager();
            android.content.pm.PackageInfo apkInfo;
            android.content.pm.Signature[] apkSigs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                apkInfo = pm.getPackageArchiveInfo(f.getAbsolutePath(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                if (apkInfo == null || apkInfo.signingInfo == null) return false;
                apkSigs = apkInfo.signingInfo.getApkContentsSigners();
            } else {
                apkInfo = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                if (apkInfo == null) return false;
                apkSigs = apkInfo.signatures;
            }
            if (!getPackageName().equals(apkInfo.packageName)) return false;
            if (wantVersion > 0 && apkInfo.versionCode != wantVersion) return false;
            android.content.pm.PackageInfo mine =
                    pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (mine.signatures == null || mine.signatures.length == 0
                    || apkSigs == null || apkSigs.length == 0) return false;
            return mine.signatures[0].equals(apkSigs[0]);  // 只比第一个签名
        } catch (Exception e) {
            Log.e("VELRERIX", "verifyApk: " + e);
            return false;
        }
    }

    /**
     * The file is checked again here even after a fresh download. On failure only the APK is
     * deleted, so the leftover done marker cannot trigger reuse. When install permission is
     * missing, both files stay in place, so the next tap on update goes through the reuse branch
     * of downloadApk and installs without downloading.
     */
    private void installApk(File f, int versionCode) {
        // 校验不通过的安装包不能装，直接删掉
        if (!verifyApk(f, versionCode)) {
            Log.e("VELRERIX", "apk verify failed: " + f.getName());
            try { f.delete(); } catch (Exception ignore) {}
            new AlertDialog.Builder(this)
                    .setTitle("下载已被拦截")
                    .setMessage("这次下载到的安装包不是本站发布的（校验不通过），可能是下载被劫持或被替换。\n"
                            + "为安全起见已删除，请不要安装其他地方拿到的安装包。可稍后重新下载。")
                    .setPositiveButton("知道了", null).show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                    .setTitle("需要允许安装应用")
                    .setMessage("更新需要安装新的安装包。\n请在接下来的设置页里允许「魔兽RPG攻略」安装应用；返回后再点一次「去更新」，安装包已下载好，不会再重复下载。")
                    .setPositiveButton("去设置", (d, w) -> {
                        try {
                            startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())), 1001);
                        } catch (Exception e2) {
                            toast("请到 设置 → 应用 → 特殊权限 中允许安装");
                        }
                    })
                    .setNegativeButton("取消", null).show();
            return;
        }
        try {
            // The installer gets a content URI from ApkProvider with a read grant, and NEW_TASK,
            // because it runs as a separate app.
            Uri uri = ApkProvider.uriFor(this, f);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
            toast("下载完成，请在系统弹窗里确认安装");
        } catch (Exception e) {
            toast("已下载，但无法自动打开安装器：" + e.getMessage());
        }
    }

    // ────────────── WebView ──────────────
    // 网页层早建好但全程透明，只在主框架真正提交一帧后才露出。

    private void ensureWeb() {
        // Creates the WebView once and adds it above the splash at alpha 0. The user-agent suffix
        // carries the app version, or "?" when it cannot be read.
        if (web != null) return;
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        // UA 追加 App 标识和版本号
        ws.setUserAgentString(ws.getUserAgentString() + " VELRERIXApp/" + myVersionName());
        // Page scripts reach doShareImage through window.VELRERIXApp.
        web.addJavascriptInterface(new ShareBridge(), "VELRERIXApp");
        web.setBackgroundColor(0xFF12131A);
        web.setAlpha(0f);                     // 先透明，等框架提交一帧后再露
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return intercept(r.getUrl());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // 外链交给系统浏览器
                Uri u = r.getUrl();
                String host = u.getHost();
                if ("gamewiki.example".equals(host) || "www.gamewiki.example".equals(host)) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignore) {}
                return true;
            }
            // Both callbacks call revealWeb, and the webRevealed flag makes only the first one
            // fade anything.
            @Override public void onPageCommitVisible(WebView v, String url) { revealWeb(); }  // 框架首帧画出来了，露出
            @Override public void onPageFinished(WebView v, String url) {
                revealWeb();   // 兜底
                warmIcons(v);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Page console output goes to logcat with source and line; returning true marks the
            // message as handled.
            @Override public boolean onConsoleMessage(ConsoleMessage m) { Log.d("VELRERIX-JS", m.message() + " @" + m.sourceId() + ":" + m.lineNumber()); return true; }
        });
        root.addView(web, new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    /** 数据就位后才加载网页 */
    private void enterWeb() {
        // ensureWeb runs first so a call that comes before the delayed creation in onCreate still
        // finds a WebView.
        ensureWeb();
        if (web == null || webLoaded) return;
        webLoaded = true;
        setStatus("正在打开…");
        // 兜底：8 秒后无论如何露出网页
        ui.postDelayed(this::revealWeb, 8000);
        web.loadUrl("https://gamewiki.example/");
    }

    /** 露出网页、收掉 splash，只执行一次。 */
    private void revealWeb() {
        // The web layer fades in over 220 ms while the splash fades out over 160 ms and is then
        // removed from root. The field is cleared only if it still holds that same view.
        if (webRevealed || web == null) return;
        webRevealed = true;
        web.animate().alpha(1f).setDuration(220).start();
        if (splash != null) {
            final LinearLayout s = splash;
            s.animate().alpha(0f).setDuration(160).withEndAction(() -> {
                if (root != null) root.removeView(s);
                if (splash == s) splash = null;
            }).start();
        }
    }

    // 本地文件优先：已下载的文件 → 安装包自带的 assets → 网络
    private WebResourceResponse intercept(Uri u) {
        String host = u.getHost();
        if (!("gamewiki.example".equals(host) || "www.gamewiki.example".equals(host))) return null;
        String p = u.getPath();
        if (p == null || p.isEmpty()) p = "/";
        // API 永远走网络
        if (p.startsWith("/api/")) return null;
        // ① 已下载的本地文件
        File f = App.fileIn(this, p.endsWith("/") ? p + "index.html" : p);
        if (f.isFile()) {
            // The open stream is handed to the WebView, which reads the response body from it.
            try { trace("local", p); return resp(mime(f.getName()), new FileInputStream(f)); } catch (IOException ignore) {}
        }
        // ② 安装包自带的 assets
        String asset = "web" + (p.endsWith("/") ? p + "index.html" : p);
        try { InputStream in = getAssets().open(asset); trace("asset", p); return resp(mime(asset), in); }
        catch (IOException e) { trace("net", p); return null; }
    }

    /** 首次启动把 assets 里 web/media 下的图标复制到本地数据目录，只做一次 */
    private void extractIconsOnce() {
        // The marker is checked on the main thread and written only after a full copy, so a failed
        // run is repeated at the next start; since existing non-empty files are skipped, a repeat
        // carries on where the last one stopped.
        File marker = new File(App.webRoot(this), ".icons-extracted");
        if (marker.isFile()) return;
        new Thread(() -> {
            try {
                copyIconsTree("web/media");
                // 整棵成功了才写 marker
                new FileOutputStream(marker).close();
                Log.d("VELRERIX", "icons extracted");
            } catch (Exception e) {
                Log.d("VELRERIX", "extract failed: " + e.getMessage());
            }
        }, "extract-icons").start();
    }

    /** 递归复制 /icons/ 下的图片，已存在且非空的跳过 */
    private void copyIconsTree(String path) throws IOException {
        // An asset path with children is walked as a directory, and one with no children is
        // treated as a file. Only image files whose path contains "/icons/" are copied. Removing
        // the leading "web" maps "web/media/x/icons/a.webp" to "/media/x/icons/a.webp" under the
        // data folder.
        String[] kids = getAssets().list(path);
        if (kids == null) return;
        for (String k : kids) {
            String sub = path + "/" + k;
            String[] c = getAssets().list(sub);
            if (c != null && c.length > 0) copyIconsTree(sub);
            else if (sub.indexOf("/icons/") >= 0
                    && (k.endsWith(".webp") || k.endsWith(".jpg") || k.endsWith(".png"))) {
                File out = App.fileIn(this, sub.substring(3)); // 去 "web"
                if (out.isFile() && out.length() > 0) continue;
                File par = out.getParentFile();
                if (par != null && !par.isDirectory()) par.mkdirs();
                try (InputStream in = getAssets().open(sub);
                     FileOutputStream fo = new FileOutputStream(out)) {
                    byte[] b = new byte[32768]; int n;
                    while ((n = in.read(b)) > 0) fo.write(b, 0, n);
                }
            }
        }
    }

    // 页面加载完后预取页面里的图标图片（立即一次，1.2 秒和 3.5 秒后再各一次）
    private static void warmIcons(WebView w) {
        // Each icon image is marked with data-w, so across the three passes every source is
        // requested only once per page. The extra Image loads go through intercept and are served
        // from local files when present.
        w.evaluateJavascript("(function(){var w=function(){var im=document.images;for(var i=0;i<im.length;i++){var s=im[i].getAttribute('data-src')||im[i].getAttribute('src')||'';if(s&&s.indexOf('/icons/')>=0&&!im[i].dataset.w){im[i].dataset.w='1';var x=new Image();x.src=s;}}};w();setTimeout(w,1200);setTimeout(w,3500);})()", null);
    }

    /**
     * Only page, HTML and script requests are logged, which keeps images and other files out of
     * the log.
     */
    private static void trace(String kind, String path) {
        if (path.endsWith("/") || path.endsWith(".html") || path.endsWith(".js"))
            Log.d("VELRERIX", kind + " " + path);
    }

    /**
     * Text, script, JSON and SVG bodies are declared UTF-8, and other types get no charset. Images
     * and fonts are cached for a year, and everything else is checked again on each use. For
     * example, image/svg+xml gets both UTF-8 and the long cache, while font/woff2 gets the long
     * cache but no charset.
     */
    private static WebResourceResponse resp(String mime, InputStream in) {
        WebResourceResponse r = new WebResourceResponse(mime,
                mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json") || mime.contains("svg")
                        ? "utf-8" : null, in);
        Map<String, String> h = new HashMap<>();
        // 图片和字体长期缓存，其余每次校验
        boolean asset = mime.startsWith("image/") || mime.contains("font");
        h.put("Cache-Control", asset
                        ? "public, max-age=31536000, immutable"
                        : "no-cache");
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Cross-Origin-Resource-Policy", "cross-origin");
        r.setResponseHeaders(h);
        return r;
    }

    /**
     * Matches the lowercased suffix only, so "A.PNG" gives image/png; any unknown suffix gives
     * application/octet-stream.
     */
    private static String mime(String p) {
        p = p.toLowerCase(Locale.ROOT);
        if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".woff")) return "font/woff";
        if (p.endsWith(".ico")) return "image/x-icon";
        if (p.endsWith(".txt")) return "text/plain";
        if (p.endsWith(".xml")) return "application/xml";
        return "application/octet-stream";
    }

    // ────────────── 返回键：先关弹层，再网页内回退，最后退 App ──────────────

    @Override public void onBackPressed() {
        if (web == null) { finish(); return; }
        web.evaluateJavascript("(function(){"
            + "var o=location.search.indexOf('open=')>=0;"
            + "var d=document.querySelector('.drawer.on');"
            + "if(d||o){if(d&&window.MSRPG_closeDrawer){window.MSRPG_closeDrawer();}"
            + "if(o){history.back();}return 1;}return 0;})()", v -> {
            Log.d("VELRERIX", "back -> " + v);
            if (v != null && v.contains("1")) return;   // 网页已自己处理了返回
            if (web != null && web.canGoBack()) web.goBack();
            else finish();
        });
    }

    /**
     * Downloader.cancel is called with no arguments, so it stops downloads for the whole class.
     * The WebView is destroyed and its field cleared before the activity finishes tearing down.
     */
    @Override protected void onDestroy() {
        Downloader.cancel();
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    // ────────────── 分享图片 ──────────────

    /** 供网页调用的分享接口 */
    private class ShareBridge {
        @JavascriptInterface public boolean canShareImage() { return true; }

        @JavascriptInterface public void shareImage(String dataUrl, String name) {
            runOnUiThread(() -> doShareImage(dataUrl, name));
        }
    }

    /**
     * Everything after the first comma of the data URL is decoded as base64, whatever type the URL
     * declares; bad base64 throws and ends in the failure toast. Name example: "a/b:c" becomes
     * "a_b_c.jpg", and "pic.webp" becomes "pic.webp.jpg". A file with the same name in the share
     * cache is overwritten.
     */
    private void doShareImage(String dataUrl, String name) {
        if (dataUrl == null) return;
        try {
            int i = dataUrl.indexOf(',');
            if (i < 0) return;
            byte[] data = Base64.decode(dataUrl.substring(i + 1), Base64.DEFAULT);
            if (data == null || data.length == 0) {
                Toast.makeText(this, "图片数据为空，分享取消", Toast.LENGTH_SHORT).show();
                return;
            }
            String safe = (name == null ? "" : name).replaceAll("[\\\\/:*?\"<>|]", "_").trim();
            if (safe.isEmpty()) safe = "velrerix.jpg";
            // 没有图片扩展名就补 .jpg
            String lo = safe.toLowerCase(Locale.ROOT);
            if (!(lo.endsWith(".jpg") || lo.endsWith(".jpeg") || lo.endsWith(".png"))) safe += ".jpg";

            File dir = new File(getCacheDir(), "share");
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            File f = new File(dir, safe);
            try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
            // A written length different from the decoded length stops the share before any intent
            // is sent.
            if (f.length() != data.length) {   // 没写完整
                Toast.makeText(this, "写入图片失败", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.d("VELRERIX", "share image " + f.length() + " bytes -> " + f.getName());

            Uri uri = ShareProvider.uriFor(this, f);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // The URI is also set as ClipData so that the read grant reaches the app chosen in the
            // chooser; the flag is set on both intents.
            send.setClipData(ClipData.newRawUri("", uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "分享图片");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(chooser);
        } catch (Exception e) {
            Log.e("VELRERIX", "shareImage failed", e);
            Toast.makeText(this, "分享失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ────────────── 工具 ──────────────

    private int myVersionCode() {
        // Returns 0 when the package info cannot be read; any remote app version above 0 then
        // counts as newer.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    private String myVersionName() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    /**
     * 1,572,864 bytes gives "1.5 MB".
     */
    private static String mb(long b) { return String.format(Locale.ROOT,"%.1f MB", b / 1048576.0); }
    /**
     * 1023 gives "1023 B/s", 1536 gives "1 KB/s" by integer division, and 1,572,864 gives "1.5
     * MB/s".
     */
    private static String rate(long bps) {
        if (bps < 1024) return bps + " B/s";
        if (bps < 1048576) return (bps / 1024) + " KB/s";
        return String.format(Locale.ROOT, "%.1f MB/s", bps / 1048576.0);
    }
    /**
     * Rounds to the nearest pixel: 32 dp at density 2.75 gives 88.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT, WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }
    /**
     * Takes margins in the order top, bottom, left, right, in pixels, unlike the left, top, right,
     * bottom order of setMargins.
     */
    private static LinearLayout.LayoutParams lp(int w, int h, int t, int b, int l, int r) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.topMargin = t; p.bottomMargin = b; p.leftMargin = l; p.rightMargin = r;
        return p;
    }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * The part of a download tick that the dialogs show: bytes done, files done, total files and
     * bytes per second.
     */
    private interface ProgressCallbackTick {
        void onTick(long done, int files, int total, long bps);
    }

    /**
     * A non-cancelable dialog with one horizontal bar and two text lines. The bar runs from 0 to
     * 1000, so progress moves in tenths of a percent, and p / 10 gives the whole percent shown.
     */
    private final class ProgressDialog {
        private final AlertDialog dlg;
        private final TextView line1, line2;
        private final ProgressBar bar;

        ProgressDialog(String title) {
            LinearLayout box = new LinearLayout(MainActivity.this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(dp(20), dp(18), dp(20), dp(14));
            line1 = new TextView(MainActivity.this);
            line1.setTextColor(0xFF222222); line1.setTextSize(14);
            line1.setText("准备中…");
            bar = new ProgressBar(MainActivity.this, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            bar.setLayoutParams(lp(MATCH, dp(10), dp(14), dp(8), 0, 0));
            line2 = new TextView(MainActivity.this);
            line2.setTextColor(0xFF7B8496); line2.setTextSize(12);
            line2.setText("");
            box.addView(line1); box.addView(bar); box.addView(line2);
            ScrollView sv = new ScrollView(MainActivity.this); sv.addView(box);
            dlg = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(title).setView(sv).setCancelable(false).create();
        }

        /**
         * Not shown once the activity is finishing; dismiss swallows any exception from a dialog
         * whose window is gone.
         */
        void show() { if (!isFinishing()) dlg.show(); }

        /** 分卷压缩包的进度，按字节汇报 */
        void updateZip(String site, long done, long total) {
            if (total <= 0 || !dlg.isShowing()) return;
            // 3,000,000 done of 12,000,000 gives 250, shown as 25%; Math.min caps the bar when
            // done exceeds total.
            int p = (int) Math.min(1000, done * 1000 / total);
            bar.setProgress(p);
            line1.setText(site + "：" + mb(done) + " / " + mb(total) + "（" + (p / 10) + "%）");
            line2.setText("分卷压缩包，下载完自动解压");
        }

        void update(long done, long total, int files, int totalFiles, long bps) {
            if (total <= 0) return;
            int p = (int) Math.min(1000, done * 1000 / total);
            bar.setProgress(p);
            line1.setText(String.format(Locale.ROOT, "已下载 %s / %s（%d%%）", mb(done), mb(total), p / 10));
            String eta = "";
            // Example: 10,485,760 bytes left at 524,288 B/s gives 20, shown as "剩余约 20 秒". From 60
            // seconds on, whole minutes are shown, so 150 s becomes "2 分钟".
            if (bps > 20480 && done < total) {  // 速度不到 20KB/s 时不显示剩余时间
                long ss = (total - done) / bps;
                eta = " · 剩余约 " + (ss >= 60 ? ss / 60 + " 分钟" : Math.max(1, ss) + " 秒");
            }
            line2.setText(String.format(Locale.ROOT, "%d / %d 个文件 · %s%s", files, totalFiles, rate(Math.max(0, bps)), eta));
        }

        /** APK 单文件进度 */
        void updateFile(long done, long total) {
            if (total <= 0 || !dlg.isShowing()) return;
            int p = (int) Math.min(1000, done * 1000 / total);
            bar.setProgress(p);
            line1.setText(String.format(Locale.ROOT, "已下载 %s / %s（%d%%）", mb(done), mb(total), p / 10));
            line2.setText("安装包 · 下完会自动弹出安装器");
        }

        /**
         * Exceptions are swallowed so that a dialog whose activity has gone can still be dismissed
         * from a late callback.
         */
        void dismiss() { try { dlg.dismiss(); } catch (Exception ignore) {} }
    }
}
