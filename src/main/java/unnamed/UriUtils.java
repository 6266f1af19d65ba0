/*
 * Returns the Uri's path, or an empty string when the Uri has no path.
 */
package unnamed;

import android.net.Uri;

public class UriUtils {

    public static String getPath(Uri uri) {
        String path = uri.getPath();
        return path == null ? "" : path;
    }
}
