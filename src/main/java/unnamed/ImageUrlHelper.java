package unnamed;

import android.text.TextUtils;

import com.rensanix.android.tv.lvdou.Utils;

public class ImageUrlHelper {

    /** "//host/x" gets https, a relative path the admin line. */
    public static String resolve(String url) {
        // Null, empty and absolute URLs come back unchanged.
        if (TextUtils.isEmpty(url) || url.contains("://")) return url;
        if (url.startsWith("//")) return "https:" + url;
        return Utils.getAdminUrl(url);
    }
}
