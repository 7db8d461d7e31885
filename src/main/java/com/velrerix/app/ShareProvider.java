/*
 * Reuses ApkProvider's file serving for images kept in cache/share, under its own ".share"
 * authority, and names the type by file extension.
 */
package com.velrerix.app;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

/** 把 cache/share 下要分享的图片只读地交给分享目标。 */
public class ShareProvider extends ApkProvider {

    static Uri uriFor(Context ctx, File f) {
        return Uri.parse("content://" + ctx.getPackageName() + ".share/" + Uri.encode(f.getName()));
    }

    @Override File folder() { return new File(getContext().getCacheDir(), "share"); }

    @Override public String getType(Uri uri) {
        // Only a ".png" ending gives image/png; any other name, such as "a_b.jpg", is reported as
        // JPEG.
        return uri.getPath().toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg";
    }
}
