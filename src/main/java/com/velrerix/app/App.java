/*
 * Holds the site's base address and the local paths under files/web, where downloaded site files
 * and the state file live; webRoot creates that folder whenever a call finds it missing.
 */
package com.velrerix.app;

import android.content.Context;

import java.io.File;

/** 站点地址和本地数据目录。 */
final class App {

    /** 站点根地址；系统属性 velrerix.site 可改指别处（如本机的替身站）。 */
    static String base() { return System.getProperty("velrerix.site", "https://gamewiki.example"); }

    /** 已下载站点文件的根目录，没有就建。 */
    static File webRoot(Context ctx) {
        File d = new File(ctx.getFilesDir(), "web");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** 状态文件：点开头，hasLocalData 不把它算作数据。 */
    static File stateFile(Context ctx) { return new File(webRoot(ctx), ".state.json"); }

    /** 站内路径（如 "/media/a/x.webp"）对应的本地文件。 */
    static File fileIn(Context ctx, String path) { return new File(webRoot(ctx), path); }

    private App() {}
}
