/*
 * Downloads the splash image away from the calling thread and stores it as splash id 8888. The
 * body goes to a .tmp file first and is renamed over the target only if the temp file is not
 * empty, so a failed download leaves the previous splash in place.
 */
package unnamed;

import android.text.TextUtils;

import com.github.catvod.net.OkHttp;
import com.rensanix.android.tv.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/** Saves the splash named in the admin config, for the next start. */
public class ResourceLoader {

    private static final ResourceLoader INSTANCE = new ResourceLoader();

    public static ResourceLoader get() {
        return INSTANCE;
    }

    public void saveSplash(String url) {
        if (TextUtils.isEmpty(url)) return;
        App.execute(() -> {
            File file = SplashFiles.getFile(8888);
            File temp = new File(file.getPath() + ".tmp");
            // Relative and protocol-relative URLs are resolved through ImageUrlHelper first.
            try (Response response = OkHttp.client().newCall(new Request.Builder().url(ImageUrlHelper.resolve(url)).build()).execute()) {
                // An error status returns without touching the splash file.
                if (!response.isSuccessful()) return;
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                }
                if (temp.length() > 0) temp.renameTo(file);
            } catch (Exception e) {
                // On any exception the temp file is removed.
                temp.delete();
            }
        });
    }
}
