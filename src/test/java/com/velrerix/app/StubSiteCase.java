/*
 * Base class for the Robolectric tests. Before each test it copies target/site, starts a stub
 * server on the copy and points the app's site property at it. After each test it destroys the
 * activity, waits for the app's worker threads and stops the server. The helpers drive the main
 * looper, find dialogs and buttons, locate the WebView, and read or change site files and the
 * app's state file.
 */
package com.velrerix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.velrerix.stubs.Device;
import com.velrerix.stubs.StubSite;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared by the tests: the stub site on a fresh copy of target/site, and MainActivity launched against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubSiteCase {

    /**
     * Set by startSite and launch; ctl and app always refer to the most recently launched
     * activity.
     */
    Context ctx;
    File site;
    StubSite stub;
    ActivityController<? extends MainActivity> ctl;
    MainActivity app;

    @Before public void startSite() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // A fresh copy for each test, so spoil and siteVersion cannot leak into other tests.
        site = StubSite.copyOf(new File("target/site"));
        stub = new StubSite(site);
        // App.base() reads this property, so the app talks to the stub instead of its default
        // address.
        System.setProperty("velrerix.site", stub.base);
    }

    @After public void stopSite() throws Exception {
        if (ctl != null) ctl.pause().stop().destroy();
        // Waits, up to until's 20 s limit, for every thread named in Device.APP_THREADS to end, so
        // no download outlives the stub server.
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Device.APP_THREADS.contains(t.getName())));
        stub.stop();
    }

    MainActivity launch() { return launch(MainActivity.class); }

    MainActivity launch(Class<? extends MainActivity> type) {
        // Only one activity exists at a time; the previous one is destroyed first.
        if (ctl != null) ctl.pause().stop().destroy();
        // Clears remembered dialogs so that dialog() cannot match one left over from an earlier
        // launch.
        ShadowAlertDialog.reset();
        // setup() takes the activity through create, start, resume and visible.
        ctl = Robolectric.buildActivity(type).setup();
        return app = ctl.get();
    }

    void wifi() {
        // Reports a connected Wi-Fi network; tests that skip this call run on the default network
        // state.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper, without moving its clock, until the condition holds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms and fails with "timed out" after 20 s; background threads keep running
        // on their own while the looper idles.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Unlike until, this advances the looper clock, so delayed posts such as the 8-second reveal
     * get to run.
     */
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static AlertDialog dialog(String title) throws InterruptedException {
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        // Returns whichever dialog is now the latest, which is the one the wait just matched.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) { return String.valueOf(shadowOf(d).getMessage()); }

    static void press(String title, String button) throws InterruptedException {
        AlertDialog d = dialog(title);
        // Tries positive, neutral and negative in that order and clicks the first visible button
        // whose text matches exactly; the idle then lets the click's follow-up work run.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE && button.equals(b.getText().toString())) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + button + " on " + title);
    }

    /** Whether the view shows the text (in part). */
    static boolean shows(View v, String text) {
        ArrayList<View> found = new ArrayList<>();
        v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    WebView web() { return find(app.getWindow().getDecorView()); }

    /**
     * Depth-first search of the view tree that returns the first WebView it finds, or null.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** The page the app has opened, or null. */
    String page() { return web() == null ? null : shadowOf(web()).getLastLoadedUrl(); }

    JSONObject state() throws Exception {
        // Reads .state.json again on each call, so it shows what the app last saved.
        return new JSONObject(new String(Files.readAllBytes(App.stateFile(ctx).toPath()), StandardCharsets.UTF_8));
    }

    boolean recorded(String path) throws Exception { return state().getJSONObject("files").has(path); }

    /**
     * served reads the test's site copy, while local reads the app's downloaded file for the same
     * site path.
     */
    byte[] served(String path) throws Exception { return Files.readAllBytes(new File(site, path).toPath()); }

    byte[] local(String path) throws Exception { return Files.readAllBytes(App.fileIn(ctx, path).toPath()); }

    void put(File f, byte[] data) throws Exception {
        // Creates any missing parent folders first, so nested paths work.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** The site publishes its data under another version. */
    void siteVersion(String version) throws Exception {
        String cfg = new String(served("/app/site.json"), StandardCharsets.UTF_8);
        // Replaces every occurrence of the current version string in app/site.json.
        put(new File(site, "app/site.json"), cfg.replace("2026.12.10", version).getBytes(StandardCharsets.UTF_8));
    }

    /** Changes the last byte of a site file, so it keeps its size and no longer matches its sha1. */
    void spoil(String path) throws Exception {
        byte[] b = served(path);
        // Flipping the lowest bit turns, for example, a final '0' into '1'; the file needs at
        // least one byte, or this throws.
        b[b.length - 1] ^= 1;
        put(new File(site, path), b);
    }
}
