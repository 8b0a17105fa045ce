/*
 * Turns a Uri into a path the app can open as a File, trying the cheapest source first. Plain
 * paths are returned as they are, content Uris are asked for their data column, and copyToCache is
 * the last resort. Every failure ends in the empty string rather than null or an exception.
 */
package ec.unomas.network.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A readable file path for a Uri. A file Uri gives its path; a content Uri gives the MediaStore
 * path when that file can be read, otherwise a copy made in the cache directory. Gives "" when
 * nothing can be read.
 */
public class FilePath {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) return "";
        // A Uri with no scheme is treated as a plain path, so a bare "/sdcard/x.jpg" comes back
        // unchanged.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath() == null ? "" : uri.getPath();
        }
        String data = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
        // The column can name a path the app is not allowed to read, so the canRead check sends
        // such a Uri to the copy path instead.
        if (data != null && new File(data).canRead()) {
            return data;
        }
        return copyToCache(context, uri);
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        // try-with-resources closes the cursor; any failure of the query, such as a provider that
        // lacks the column, is swallowed and yields null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        // Without a display name the copy is named after the clock, e.g. "file_1700000000000".
        if (name == null || name.isEmpty()) name = "file_" + System.currentTimeMillis();
        // A '/' in the display name is replaced so the copy stays directly in the cache directory;
        // a second copy with the same name overwrites the first.
        File file = new File(context.getCacheDir(), name.replace('/', '_'));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) return "";
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }
}
