package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

/** Hands a URL to an external download app. */
public class ExternalDownloader {

    /** False when no app takes it. */
    public static boolean download(Activity activity, String url, String fileName, Map<String, String> headers, boolean b1, boolean b2) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
        intent.putExtra("title", fileName).putExtra("filename", fileName);
        if (headers != null) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> header : headers.entrySet()) bundle.putString(header.getKey(), header.getValue());
            intent.putExtra("headers", bundle);
        }
        // Resolving first keeps startActivity from throwing when no app handles the intent, and
        // that case returns false.
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        activity.startActivity(intent);
        return true;
    }
}
