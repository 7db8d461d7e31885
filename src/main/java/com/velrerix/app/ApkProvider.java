/*
 * Serves a file from a private folder to other apps, read-only, through a content URI. uriFor
 * builds the URI from the file's name alone, and openFile maps the last path segment back to a
 * file in folder(). Subclasses change the folder, the authority and the MIME type. The other
 * ContentProvider operations do nothing.
 */
package com.velrerix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** 把 files/update 下载好的安装包只读地交给系统安装器。 */
public class ApkProvider extends ContentProvider {

    /**
     * The authority is the package name plus ".apk" and only the file name is kept, so openFile
     * can find the file again only if it sits in folder().
     */
    static Uri uriFor(Context ctx, File f) {
        return Uri.parse("content://" + ctx.getPackageName() + ".apk/" + Uri.encode(f.getName()));
    }

    /** 供出文件的目录。 */
    File folder() { return new File(getContext().getFilesDir(), "update"); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // 只取文件名，路径出不了 folder()
        File f = new File(folder(), new File(uri.getLastPathSegment()).getName());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
