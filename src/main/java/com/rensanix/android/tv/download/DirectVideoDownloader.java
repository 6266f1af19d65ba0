/*
 * Downloads a video URL to a file on one background thread. Each request runs in turn on a
 * single-thread executor, and the response is checked for success and for a playlist. The body is
 * then copied to dir/name.mp4, while the callback hears start, progress after every chunk, then
 * completion or error. Callbacks run on the executor thread, not the main thread.
 */
package com.rensanix.android.tv.download;

import com.github.catvod.net.OkHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

/** Streams a video file to dir/name.mp4 in the background; an m3u8 playlist is handed back. */
public class DirectVideoDownloader {

    public interface DownloadCallback {
        void onStart(String filePath, long fileSize);

        void onProgress(long downloadedSize, long totalSize, float progress);

        void onComplete(String filePath);

        void onError(String error);
    }

    /**
     * One thread, so queued downloads run one after another; shutdown() lets queued ones finish
     * but accepts no new ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void downloadVideo(String url, String name, String dir, Map<String, String> headers, DownloadCallback callback) {
        executor.execute(() -> {
            // Null headers become an empty header set.
            Request request = new Request.Builder().url(url).headers(headers == null ? Headers.of() : Headers.of(headers)).build();
            try (Response response = OkHttp.client().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    callback.onError("HTTP " + response.code());
                    return;
                }
                String type = String.valueOf(response.header("Content-Type")).toLowerCase();
                String finalUrl = response.request().url().toString();
                // A playlist is detected by content type or by the final address after redirects.
                // It is not downloaded but reported through onError as M3U8_DELEGATE: followed by
                // that address.
                if (type.contains("mpegurl") || finalUrl.toLowerCase().contains(".m3u8")) {
                    callback.onError("M3U8_DELEGATE:" + finalUrl);
                    return;
                }
                new File(dir).mkdirs();
                File file = new File(dir, name + ".mp4");
                // contentLength() is -1 when the server sends no length, and progress then stays
                // 0.
                long total = response.body().contentLength();
                callback.onStart(file.getAbsolutePath(), total);
                long done = 0;
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Progress is a percentage, for example 4 MiB done of 16 MiB gives 25.0.
                        callback.onProgress(done, total, total > 0 ? done * 100f / total : 0);
                    }
                }
                callback.onComplete(file.getAbsolutePath());
            } catch (Exception e) {
                callback.onError(e.getMessage());
            }
        });
    }

    public void shutdown() {
        executor.shutdown();
    }
}
