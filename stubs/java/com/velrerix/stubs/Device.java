/*
 * Stand-in for the phone and its user; not a test, and the test command does not run it. It starts
 * the stub site (StubSite) on a copy of target/site, launches MainActivity under Robolectric, runs
 * the main looper and its clock while the app's threads work, and prints what the screen shows as
 * it changes: the splash, each dialog (title, message, buttons, progress lines), toasts, the page
 * the WebView opens, the app's log lines and the activities it starts. It presses the dialog
 * buttons named on its command line, in order, and stops once nothing is left to do.
 *
 *   mvn -q test-compile exec:java -Dexec.args="[--mobile] [--app-update] [step…]"
 *
 *   --mobile      the device is on metered mobile data (otherwise on Wi-Fi)
 *   --app-update  the site's app.json names a newer version (the site's app/app-new.json)
 *   step          a dialog button (spaces left out: 等Wi-Fi), or once the app is idle:
 *                 back (the back key; the page has no drawer open), share (the page shares an
 *                 icon through VELRERIXApp.shareImage), relaunch (close the app and start it again),
 *                 site-update (the site publishes a new data version with one more image)
 *
 * The WebView here loads nothing: when the app opens a page, this stand-in asks the app's
 * WebViewClient for it, prints where the answer comes from, and reports the page as drawn.
 */
package com.velrerix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerix.app.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Device {

    /** The threads the app starts for its work. */
    public static final List<String> APP_THREADS = Arrays.asList("check-app", "check-data", "zip-dl",
            "bg-extra", "apk-dl", "dl-progress", "downloader", "ping-update", "extract-icons");

    public static void main(String[] args) throws Exception {
        File site = StubSite.copyOf(new File("target/site"));
        List<String> steps = new ArrayList<>();
        for (String a : args) {
            if (a.equals("--mobile")) System.setProperty("device.mobile", "true");
            else if (a.equals("--app-update")) Files.copy(new File(site, "app/app-new.json").toPath(),
                    new File(site, "app/app.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
            else steps.add(a);
        }
        StubSite stub = new StubSite(site);
        System.setProperty("velrerix.site", stub.base);
        System.setProperty("device.steps", String.join("\n", steps));
        System.setProperty("device.site", site.getPath());
        System.out.println("stub site " + stub.base + " serving " + site);
        Result r = JUnitCore.runClasses(Device.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> app;
    private String page;

    @Test
    public void use() throws Exception {
        Deque<String> steps = new ArrayDeque<>();
        for (String s : System.getProperty("device.steps", "").split("\n")) if (!s.isEmpty()) steps.add(s);
        Context ctx = RuntimeEnvironment.getApplication();
        if (!Boolean.getBoolean("device.mobile")) {
            shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                            0, true, NetworkInfo.State.CONNECTED));
        }
        System.out.println("device: " + (Boolean.getBoolean("device.mobile") ? "mobile data" : "Wi-Fi"));
        app = Robolectric.buildActivity(MainActivity.class).setup();
        String shown = "";
        int toasts = 0, logs = 0;
        long changed = System.currentTimeMillis(), deadline = changed + 180_000;
        for (; System.currentTimeMillis() < deadline; Thread.sleep(50)) {
            MainActivity a = app.get();
            List<Toast> ts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < ts.size(); toasts++)
                say("toast: " + ReflectionHelpers.getField(Shadow.extract(ts.get(toasts)), "text"));
            List<ShadowLog.LogItem> ls = ShadowLog.getLogsForTag("VELRERIX");
            for (; logs < ls.size(); logs++) say("log: " + ls.get(logs).msg);
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) say("starts: " + describe(i));
            WebView web = find(a.getWindow().getDecorView(), WebView.class);
            if (web != null && shadowOf(web).getLastLoadedUrl() != null
                    && !shadowOf(web).getLastLoadedUrl().equals(page)) open(web);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            boolean dialog = d != null && d.isShowing();
            String screen = "screen: " + texts(a.getWindow().getDecorView())
                    + (web != null && web.getAlpha() > 0 ? " [web page shown]" : "")
                    + (dialog ? "\ndialog: " + texts(d.getWindow().getDecorView()) : "");
            if (!screen.equals(shown)) { say(shown = screen); changed = System.currentTimeMillis(); }
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> APP_THREADS.contains(t.getName()));
            long quiet = System.currentTimeMillis() - changed;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (dialog && !steps.isEmpty() && press(d, steps.peek())) { steps.pop(); continue; }
            if (busy || quiet < 1500) continue;
            if (dialog || steps.isEmpty()) break;
            step(steps.pop(), web);
            changed = System.currentTimeMillis();
        }
        say(steps.isEmpty() ? "(nothing left to do)" : "(stopped before: " + String.join(" ", steps) + ")");
    }

    private boolean press(AlertDialog d, String name) {
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE && b.getText().toString().replace(" ", "").equals(name)) {
                say("press: " + b.getText());
                b.performClick();
                return true;
            }
        }
        return false;
    }

    private void step(String step, WebView web) throws Exception {
        say("step: " + step);
        if (step.equals("relaunch")) {
            app.pause().stop().destroy();
            page = null;
            app = Robolectric.buildActivity(MainActivity.class).setup();
        } else if (step.equals("site-update")) {
            File site = new File(System.getProperty("device.site"));
            java.nio.file.Path cfg = new File(site, "app/site.json").toPath();
            Files.writeString(cfg, Files.readString(cfg).replaceFirst("\"version\": \"([^\"]*)\"", "\"version\": \"$1.1\""));
            Files.copy(new File(site, "media/frost/map.png").toPath(), new File(site, "media/frost/map-2.png").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } else if (step.equals("back")) {
            app.get().onBackPressed();
            if (web != null && shadowOf(web).getLastEvaluatedJavascriptCallback() != null)
                shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
            if (app.get().isFinishing()) say("app closed");
        } else if (step.equals("share") && web != null) {
            byte[] icon;
            try (InputStream in = app.get().getAssets().open("web/media/frost/icons/hero.png")) { icon = in.readAllBytes(); }
            Object bridge = shadowOf(web).getJavascriptInterface("VELRERIXApp");
            java.lang.reflect.Method m = bridge.getClass().getMethod("shareImage", String.class, String.class);
            m.setAccessible(true);
            m.invoke(bridge, "data:image/png;base64," + Base64.encodeToString(icon, Base64.NO_WRAP), "寒霜要塞/英雄.png");
        }
    }

    /** What the device's WebView would do with the page the app opens. */
    private void open(WebView web) {
        page = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(page));
        say("web: opens " + page + " — " + (r == null ? "the app leaves it to the network"
                : "the app answers " + r.getMimeType() + ", " + r.getResponseHeaders().get("Cache-Control")));
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, page);
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
    }

    /** A GET of the url, as the WebView hands it to the app's client. */
    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    private static String describe(Intent i) {
        if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
            Intent in = i.getParcelableExtra(Intent.EXTRA_INTENT);
            return "chooser \"" + i.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" for " + in.getAction()
                    + " " + in.getType() + " " + in.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        return i.getAction() + " " + i.getData() + (i.getType() == null ? "" : " " + i.getType());
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString().trim();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = texts(g.getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(t);
            }
        }
        return sb.toString();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void say(String s) { System.out.println(s.replace("\n", "\n    ")); }
}
