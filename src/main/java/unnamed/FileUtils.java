/*
 * Turns a Uri into a local file path. Non-content Uris use their own path, and content Uris are
 * streamed into the app cache so the caller gets a file it can read.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** A local path for the Uri; a content Uri is copied to a cache file first. */
    public static String getPath(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return UriUtils.getPath(uri);
        // The name comes from the Uri's hash, so the same Uri always reuses and overwrites one
        // cache file.
        File file = new File(context.getCacheDir(), "shared_" + Math.abs(uri.toString().hashCode()) + ".m3u");
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            // Any failure to open or copy returns an empty string, not null.
            return "";
        }
        return file.getAbsolutePath();
    }
}
