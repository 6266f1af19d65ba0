/*
 * Shows a bottom-sheet dialog that lists a show's episodes in a two-column grid and lets the user
 * pick several of them to download. When the user starts a download, each selected episode is
 * scheduled 2 seconds after the previous one. Each episode gets a status-0 DownloadRecord and a
 * worker thread. The thread resolves a URL and tries DirectVideoDownloader first. It then falls
 * back to Aria2 through reflection, to a built-in M3U8 downloader that joins the segments into one
 * file under external storage's Download folder, and last to ExternalDownloader. Cancellation is
 * polled from the shared volatile isCancelled flag and from DownloadManager's per-episode cancel
 * check.
 */
package com.rensanix.android.tv.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensanix.android.tv.App;
import com.rensanix.android.tv.R;
import com.rensanix.android.tv.databinding.DialogEpisodeDownloadBinding;
import com.rensanix.android.tv.download.DirectVideoDownloader;
import com.rensanix.android.tv.manager.DownloadManager;
import com.rensanix.android.tv.ui.activity.DownloadManagerActivity;
import com.rensanix.android.tv.ui.activity.VideoActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import unnamed.DownloadRecord;
import unnamed.Episode;
import unnamed.ExternalDownloader;
import unnamed.NotificationHelper;

/**
 * Holds the dialog views, the selection state and every download path. One instance serves all the
 * episodes queued from it, so its fields (flag, headers, names) are shared by every worker thread
 * it starts.
 */
public class EpisodeDownloadDialog {

    /**
     * Besides inflating views, this is tested with instanceof VideoActivity to enable the
     * player-reflection paths, and it is cast to Activity for the external downloader.
     */
    private Context mContext;
    /**
     * Used as the record title, as the first half of DownloadManager's per-episode key, and as the
     * prefix of every output and temp file name.
     */
    private String mVodName;

    private String mVodPic;
    /**
     * Set by setData and handed to the adapter by reference. selectAll reads its size, so setData
     * must run before the select-all button is pressed.
     */
    private List<Episode> mEpisodes;
    /**
     * Shared with the adapter's click handler and with cleanupCurrentTaskTempFiles. Membership is
     * tested with contains and remove, so it relies on Episode equality.
     */
    private List<Episode> mSelectedEpisodes;
    private Dialog mDialog;
    private DialogEpisodeDownloadBinding mBinding;
    private EpisodeDownloadAdapter mAdapter;
    /**
     * Created lazily with two threads by startSingleEpisodeDownload and shut down by dismiss.
     */
    private ExecutorService mDownloadExecutor;
    /**
     * Volatile so that a cancelDownload call on one thread is seen by the segment loops on worker
     * threads. Every new episode start resets it to false, so the flag applies to the whole
     * instance rather than to one episode.
     */
    private volatile boolean isCancelled = false;

    // 直链下载器委托给传统下载方式的M3U8地址（每个下载线程各自一份）
    private final ThreadLocal<String> mResolvedUrl = new ThreadLocal<>();

    // 用于存储播放器headers信息的字段
    private Map<String, String> mDownloadHeaders;

    /**
     * Private so that instances come from create(). The views are inflated right away, so the
     * context must be able to inflate layouts and host a Dialog.
     */
    private EpisodeDownloadDialog(Context context) {
        mContext = context;
        mSelectedEpisodes = new ArrayList<>();
        initDialog();
    }

    /**
     * 清理取消任务的临时文件
     */
    private void cleanupCurrentTaskTempFiles() {
        // For each selected episode this rebuilds the temp folder path the same way as the
        // download code: download path + "/" + toFileName(vod + "_" + episode) + "_temp". For
        // example, vod "Show" and episode "EP/1" give ".../Download/Show_EP_1_temp".
        try {
            if (mSelectedEpisodes == null) return;

            String downloadPath = getDownloadPath();
            // 清理所有选中的临时目录（支持多集任务）
            for (Episode episode : mSelectedEpisodes) {
                // This name equals the taskName that startSingleEpisodeDownload passes down, which
                // is why it points at the folder downloadM3U8Video created.
                String tempFileName = toFileName(mVodName + "_" + episode.getName());
                String tempDirPath = downloadPath + "/" + tempFileName + "_temp";
                File tempDir = new File(tempDirPath);

                if (tempDir.exists() && tempDir.isDirectory()) {
                    cleanupTempFiles(tempDir);
                    log("清理取消任务的临时目录: " + tempDirPath);
                }
            }
        } catch (Exception e) {
            // 忽略错误
        }
    }

    /**
     * 清理临时文件目录
     */
    private void cleanupTempFiles(File tempDir) {
        // Deletes only the direct children, then the folder itself. File.delete succeeds on a
        // directory only when it is empty, and the result is only logged. Every exception is
        // swallowed, so callers never see a cleanup failure.
        try {
            if (tempDir.exists() && tempDir.isDirectory()) {
                File[] files = tempDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                boolean deleted = tempDir.delete();
                log("删除临时目录: " + (deleted ? "成功" : "失败"));
            }
        } catch (Exception e) {
            // 忽略错误
        }
    }

    /**
     * Builds the dialog and its views at once. It is usually chained with setData, setVodPic and
     * show.
     */
    public static EpisodeDownloadDialog create(Context context) {
        return new EpisodeDownloadDialog(context);
    }


    

    /**
     * 下载M3U8视频文件（内置下载器）
     */
    private void downloadM3U8Video(String m3u8Url, String savePath, String taskName, String episodeName, DownloadRecord startupRecord) throws Exception {
        // 解析M3U8文件获取片段列表
        List<String> segmentUrls = parseM3U8File(m3u8Url);
        // Runs on the background thread started by startBuiltinM3U8Download. parseM3U8File already
        // follows the first variant of a master playlist, so this list holds media segment URLs,
        // and an empty list ends the download before any folder is created.
        if (segmentUrls.isEmpty()) {
            throw new Exception("M3U8文件解析失败，未找到视频片段");
        }

        // 创建临时文件目录
        String tempDirPath = savePath + "/" + taskName + "_temp";
        // The segments are written to "<taskName>_temp" next to the final file. cancelDownload
        // rebuilds exactly this path from the episode name.
        File tempDir = new File(tempDirPath);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        // 下载所有视频片段
        List<File> segmentFiles = new ArrayList<>();
        // Segments are fetched one at a time, in playlist order. Any failure or cancellation
        // deletes the temp folder and throws, so a file with missing segments is never merged.
        for (int i = 0; i < segmentUrls.size(); i++) {
            // 检查下载是否被取消
            if (isCancelled || DownloadManager.getInstance().isDownloadCancelled(mVodName, episodeName)) {
                cleanupTempFiles(tempDir); // 清理已创建的临时文件
                throw new Exception("下载已取消");
            }

            String segmentUrl = segmentUrls.get(i);
            // "%04d" pads the index to four digits, for example i = 7 gives segment_0007.ts.
            // Merging follows the order of segmentFiles, not the file names, so an index above
            // 9999 still merges correctly.
            String segmentFileName = "segment_" + String.format("%04d", i) + ".ts";
            File segmentFile = new File(tempDirPath, segmentFileName);

            // 第一个片段及每10个片段再次检查取消状态
            if ((i + 1) % 10 == 0 || i == 0) {
                // This runs for i = 0, 9, 19, 29 and so on. It reads both cancel sources again
                // just before the network request.
                if (isCancelled || DownloadManager.getInstance().isDownloadCancelled(mVodName, episodeName)) {
                    cleanupTempFiles(tempDir);
                    throw new Exception("下载已取消");
                }
            }

            // 下载TS片段
            if (downloadTsSegment(segmentUrl, segmentFile)) {
                segmentFiles.add(segmentFile);

                // 显示进度通知
                int progress = (i + 1) * 100 / segmentUrls.size();
                // The percent uses integer math: the 4th of 8 segments gives 4*100/8 = 50. The
                // update is posted to the main looper because showDownloadProgress posts
                // notifications and may schedule a Handler there. progress is a fresh local in
                // each iteration, so each lambda keeps its own value.
                new Handler(Looper.getMainLooper()).post(() -> showDownloadProgress(episodeName, progress));
            } else {
                // 片段失败或被取消: 不合并缺片段的文件
                cleanupTempFiles(tempDir);
                // downloadTsSegment returns false both on a network failure and when isCancelled
                // is set. Only the flag decides which message is used, so a cancel made only
                // through DownloadManager reports a segment failure.
                throw new Exception(isCancelled ? "下载已取消" : "视频片段下载失败: " + segmentFileName);
            }
        }

        if (segmentFiles.isEmpty()) {
            throw new Exception("下载失败");
        }

        // 检查是否有有效的TS片段可供合并
        int validSegmentCount = 0;
        for (File segmentFile : segmentFiles) {
            // Counts the segments with content. A server that answered 200 with an empty body
            // leaves a zero-length file, which mergeTsFiles also skips.
            if (segmentFile.exists() && segmentFile.length() > 0) {
                validSegmentCount++;
            }
        }

        if (validSegmentCount == 0) {
            throw new Exception("没有有效的视频片段可供合并");
        }

        // 将TS片段直接合并为MP4文件
        String outputFileName = taskName + ".mp4";
        // The output path matches the savePath that startSingleEpisodeDownload stored in the
        // record. The segment bytes are written back to back without remuxing, so the file holds
        // the stream data under an .mp4 name.
        String outputFilePath = savePath + "/" + outputFileName;

        // The temp folder is removed only after a successful merge. If the merge fails, the
        // exception is thrown while the segments are still on disk.
        if (mergeTsFiles(segmentFiles, outputFilePath)) {
            // 合并成功，清理TS临时文件
            cleanupTempFiles(tempDir);

            // 更新下载记录
            if (startupRecord != null) {
                // 使用已有的下载记录，更新状态
                startupRecord.setDownloadStatus(1);
                // The size is read from the merged file on disk, so it replaces the 0 the record
                // was created with.
                startupRecord.setFileSize(new File(outputFilePath).length());
                startupRecord.setFilePath(outputFilePath);
                DownloadManager.getInstance().updateDownloadRecord(startupRecord);
            } else {
                // 创建新的下载记录
                DownloadRecord downloadRecord = new DownloadRecord(
                        mVodName,                    // videoName
                        episodeName,                              // episodeName
                        outputFilePath,                          // filePath
                        new File(outputFilePath).length(),       // fileSize
                        System.currentTimeMillis(),               // downloadTime
                        mVodPic != null ? mVodPic : "",          // imageUrl
                        mVodName,                                 // videoUrl
                        1                                         // downloadStatus: 已完成
                );
                // 只有在封面URL不为空时才加入图片缓存队列
                if (mVodPic != null && !mVodPic.isEmpty()) {
                    // Records created here get "" as the image URL when there is no cover, and
                    // only records with a cover go through the image-caching variant.
                    DownloadManager.getInstance().addDownloadRecordWithImageCache(downloadRecord);
                } else {
                    DownloadManager.getInstance().addDownloadRecord(downloadRecord);
                }
            }

            // 清理下载任务注册
            DownloadManager.getInstance().completeDownloadTask(mVodName, episodeName);

            // 显示下载完成提示
            new Handler(Looper.getMainLooper()).post(() ->
            NotificationHelper.show(episodeName + " 下载完成"));
        } else {
            // 合并失败
            throw new Exception("视频片段合并失败");
        }
    }

    /**
     * 获取基础URL
     */
    private String getBaseUrl(String m3u8Url) {
        // Keeps scheme, host, optional port and the directory part of the path. The query is
        // dropped because getPath excludes it. For example, path "/v/1/index.m3u8" gives basePath
        // "/v/1", and "/index.m3u8" (last slash at 0) gives an empty basePath. A string that URL
        // rejects falls back to everything before its last '/'.
        try {
            URL url = new URL(m3u8Url);
            String path = url.getPath();
            int lastSlash = path.lastIndexOf('/');
            // When the path has no slash past index 0 (for example "/a.m3u8"), the base is the host.
            String basePath = lastSlash > 0 ? path.substring(0, lastSlash) : "";
            return url.getProtocol() + "://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "") + basePath;
        } catch (Exception e) {
            return m3u8Url.substring(0, m3u8Url.lastIndexOf('/'));
        }
    }

    /**
     * 获取当前播放的M3U8地址（真实URL）
     */
    private String getCurrentPlayingM3U8Url(VideoActivity videoActivity) {
        // 方法1: 通过反射获取mPlayers.getUrl()方法
        try {
            // Tries four reflective lookups on VideoActivity in turn and returns the first
            // acceptable URL. getDeclaredField and getDeclaredMethod search only the runtime
            // class, so a member declared in a superclass is not found and that step falls through
            // to the next.
            Field playersField = videoActivity.getClass().getDeclaredField("mPlayers");
            playersField.setAccessible(true);
            Object players = playersField.get(videoActivity);
            if (players != null) {
                // 获取getUrl()方法
                java.lang.reflect.Method getUrlMethod = players.getClass().getMethod("getUrl");
                Object urlObj = getUrlMethod.invoke(players);
                if (urlObj != null) {
                    String playUrl = urlObj.toString();
                    if (!TextUtils.isEmpty(playUrl)) {
                        // 检查URL是否包含m3u8或者其他媒体格式
                        if (playUrl.contains(".m3u8")) {
                            return playUrl;
                        } else if (playUrl.contains(".mp4") || playUrl.contains(".mkv") ||
                                  playUrl.contains(".avi") || playUrl.contains(".flv") ||
                                  playUrl.contains("video") || playUrl.startsWith("http")) {
                            log("发现视频地址: " + playUrl);
                            return playUrl;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 忽略错误
        }

        // 方法2: 尝试获取播放器的当前URL
        try {
            // Unlike the other steps, any non-empty result of getCurrentPlayUrl is returned
            // without a format check.
            java.lang.reflect.Method getCurrentPlayUrlMethod = videoActivity.getClass().getDeclaredMethod("getCurrentPlayUrl");
            getCurrentPlayUrlMethod.setAccessible(true);
            Object currentUrl = getCurrentPlayUrlMethod.invoke(videoActivity);
            if (currentUrl != null) {
                String playUrl = currentUrl.toString();
                if (!TextUtils.isEmpty(playUrl)) {
                    return playUrl;
                }
            }
        } catch (Exception e) {
            // 忽略错误
        }

        // 方法3: 尝试从VideoActivity的播放相关字段获取
        try {
            // 尝试获取mCurrentPlayUrl字段
            Field currentPlayUrlField = videoActivity.getClass().getDeclaredField("mCurrentPlayUrl");
            // This field is accepted only when it contains ".m3u8".
            currentPlayUrlField.setAccessible(true);
            Object currentUrl = currentPlayUrlField.get(videoActivity);
            if (currentUrl != null) {
                String playUrl = currentUrl.toString();
                if (!TextUtils.isEmpty(playUrl) && playUrl.contains(".m3u8")) {
                    return playUrl;
                }
            }
        } catch (Exception e) {
            log("从mCurrentPlayUrl字段获取失败: " + e.getMessage());
        }

        // 方法4: 尝试从ExoPlayer播放器获取当前播放地址
        try {
            // Follows exoPlayer.getCurrentMediaItem().localConfiguration.uri by reflection. As in
            // step 3, only an address containing ".m3u8" is returned.
            Field exoPlayerField = videoActivity.getClass().getDeclaredField("exoPlayer");
            exoPlayerField.setAccessible(true);
            Object exoPlayer = exoPlayerField.get(videoActivity);
            if (exoPlayer != null) {
                java.lang.reflect.Method getCurrentMediaItemMethod = exoPlayer.getClass().getMethod("getCurrentMediaItem");
                Object mediaItem = getCurrentMediaItemMethod.invoke(exoPlayer);
                if (mediaItem != null) {
                    Field localConfigurationField = mediaItem.getClass().getDeclaredField("localConfiguration");
                    localConfigurationField.setAccessible(true);
                    Object config = localConfigurationField.get(mediaItem);
                    if (config != null) {
                        Field uriField = config.getClass().getDeclaredField("uri");
                        uriField.setAccessible(true);
                        Object uri = uriField.get(config);
                        if (uri != null) {
                            String playUrl = uri.toString();
                            if (!TextUtils.isEmpty(playUrl) && playUrl.contains(".m3u8")) {
                                return playUrl;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 忽略错误
        }

        // All four steps failed or were rejected, and callers must handle null.
        return null;
    }

    /**
     * 获取当前播放的真实地址（支持M3U8和MP4等格式）
     */
    private String getCurrentPlayingUrl(VideoActivity videoActivity) {
        // The player URL wins when isValidVideoUrl accepts it. Otherwise mCurrentPlayUrl is read
        // again with the looser isValidVideoUrl test instead of the ".m3u8" test. A non-String
        // field value throws ClassCastException, which the inner catch logs.
        try {
            // 方法1: 优先使用播放器的真实地址（M3U8或MP4）
            String currentPlayingUrl = getCurrentPlayingM3U8Url(videoActivity);
            if (currentPlayingUrl != null && !currentPlayingUrl.isEmpty() && isValidVideoUrl(currentPlayingUrl)) {
                return currentPlayingUrl;
            }

            // 方法2: 通过反射获取mCurrentPlayUrl字段
            try {
                Field currentPlayUrlField = videoActivity.getClass().getDeclaredField("mCurrentPlayUrl");
                currentPlayUrlField.setAccessible(true);
                String finalUrl = (String) currentPlayUrlField.get(videoActivity);

                if (finalUrl != null && !finalUrl.isEmpty() && isValidVideoUrl(finalUrl)) {
                    log("通过反射获取到播放地址: " + finalUrl);
                    return finalUrl;
                }
            } catch (Exception e) {
                log("反射获取播放地址失败: " + e.getMessage());
            }

            // 方法3: 读取播放器实例字段（不使用其结果）
            try {
                Field playersField = videoActivity.getClass().getDeclaredField("mPlayers");
                playersField.setAccessible(true);
                playersField.get(videoActivity);
            } catch (Exception e) {
                log("获取播放器列表失败: " + e.getMessage());
            }

        } catch (Exception e) {
            // 忽略错误
        }
        return null;
    }

    /**
     * 验证URL是否为有效的视频地址
     */
    private boolean isValidVideoUrl(String url) {
        // Substring tests on the whole lowercased URL, including host and query. Any "play",
        // "media", "video" or "stream" counts, so a path such as "/display/5" is accepted because
        // it contains "play".
        if (url == null || url.isEmpty()) {
            return false;
        }

        String lowerUrl = url.toLowerCase();
        // 检查常见的视频格式和播放协议
        return lowerUrl.contains(".m3u8") ||
               lowerUrl.contains(".mp4") ||
               lowerUrl.contains(".avi") ||
               lowerUrl.contains(".mkv") ||
               lowerUrl.contains(".flv") ||
               lowerUrl.contains(".mov") ||
               lowerUrl.contains(".wmv") ||
               lowerUrl.contains("manifest") ||
               lowerUrl.contains("playlist") ||
               lowerUrl.contains(".ts") ||
               lowerUrl.contains(".mpd") ||
               lowerUrl.contains("video") ||
               lowerUrl.contains("stream") ||
               lowerUrl.contains("play") ||
               lowerUrl.contains("media");
    }

    /**
     * 判断是否为直链视频URL
     */
    private boolean isDirectVideoUrl(String url) {
        // A narrower list than isValidVideoUrl, without "video", "stream", "play" or "media". Its
        // only caller is isWebPageUrl.
        if (url == null || url.isEmpty()) {
            return false;
        }

        String lowerUrl = url.toLowerCase();
        // 直链视频文件的扩展名
        return lowerUrl.contains(".m3u8") ||
               lowerUrl.contains(".mp4") ||
               lowerUrl.contains(".avi") ||
               lowerUrl.contains(".mkv") ||
               lowerUrl.contains(".flv") ||
               lowerUrl.contains(".mov") ||
               lowerUrl.contains(".wmv") ||
               lowerUrl.contains(".ts") ||
               lowerUrl.contains("manifest") ||
               lowerUrl.contains("playlist");
    }

    /**
     * 判断是否为网页地址
     */
    private boolean isWebPageUrl(String url) {
        // A page extension decides first, so ".../a.php?f=x.mp4" counts as a page. Any other
        // http(s) URL that isDirectVideoUrl rejects also counts, for example ".../watch?id=5".
        if (url == null || url.isEmpty()) {
            return false;
        }

        String lowerUrl = url.toLowerCase();
        // 常见的网页文件扩展名和动态页面标识
        return lowerUrl.contains(".html") ||
               lowerUrl.contains(".htm") ||
               lowerUrl.contains(".php") ||
               lowerUrl.contains(".asp") ||
               lowerUrl.contains(".jsp") ||
               (lowerUrl.startsWith("http") && !isDirectVideoUrl(lowerUrl));
    }

    /**
     * 尝试直链下载视频
     * @return true如果直链下载成功，false表示需要使用传统M3U8处理
     */
    private boolean tryDirectVideoDownload(String videoUrl, String taskName, String episodeName, DownloadRecord startupRecord) {
        // Blocks the per-episode worker thread until DownloadVideo reports onComplete or onError.
        // startupRecord must not be null, because onStart and onComplete dereference it. An
        // interrupt ends the wait early and returns whatever result has been recorded so far,
        // which is false unless onComplete already ran.
        try {
            // 创建DirectVideoDownloader实例
            DirectVideoDownloader directDownloader = new DirectVideoDownloader();

            // 使用锁对象同步等待下载结果
            final boolean[] downloadResult = {false};
            // One-element arrays act as mutable cells that the anonymous callback can write,
            // because captured locals must be final. All writes that signal completion happen
            // under lock.
            final boolean[] finished = {false};
            final String[] resolvedUrl = {null}; // 存储解析后的URL
            final Object lock = new Object();

            // 启动下载
            directDownloader.downloadVideo(videoUrl, taskName, getDownloadPath(), mDownloadHeaders, new DirectVideoDownloader.DownloadCallback() {
                @Override
                public void onStart(String filePath, long fileSize) {
                    // 更新文件大小信息
                    if (fileSize > 0) {
                        // A size reported at start updates the record while its status is still 0.
                        // A size of 0 or less leaves the record untouched.
                        startupRecord.setFileSize(fileSize);
                        DownloadManager.getInstance().updateDownloadRecord(startupRecord);
                    }
                }

                @Override
                public void onProgress(long downloadedSize, long totalSize, float progress) {
                    log(String.format("直链下载进度: %.1f%% (%d/%d)", progress, downloadedSize, totalSize));
                }

                @Override
                public void onComplete(String filePath) {
                    // 验证实际文件路径是否与预期一致
                    String expectedPath = getDownloadPath() + "/" + taskName + ".mp4";
                    // A path mismatch is only logged. The record always takes the path that the
                    // downloader reported.
                    if (!expectedPath.equals(filePath)) {
                        log("路径不匹配 - 预期: " + expectedPath + ", 实际: " + filePath);
                    }

                    // 更新下载记录
                    startupRecord.setDownloadStatus(1); // 标记为已完成
                    startupRecord.setFilePath(filePath); // 更新实际文件路径
                    // 更新文件大小为实际下载大小
                    File downloadedFile = new File(filePath);
                    if (downloadedFile.exists()) {
                        startupRecord.setFileSize(downloadedFile.length());
                        log("更新下载记录: " + taskName + ", 路径: " + filePath + ", 大小: " + downloadedFile.length());
                    } else {
                        log("下载文件不存在: " + filePath);
                    }
                    DownloadManager.getInstance().updateDownloadRecord(startupRecord);

                    // 清理下载任务注册
                    DownloadManager.getInstance().completeDownloadTask(mVodName, episodeName);

                    // The record update and completeDownloadTask happen before the waiting thread
                    // is woken, so they are done by the time tryDirectVideoDownload returns true.
                    synchronized (lock) {
                        downloadResult[0] = true;
                        finished[0] = true;
                        lock.notify();
                    }
                }

                @Override
                public void onError(String error) {
                    synchronized (lock) {
                        // 检查是否是M3U8委托给传统下载方式的情况
                        if (error != null && error.startsWith("M3U8_DELEGATE:")) {
                            // An error starting with "M3U8_DELEGATE:" carries a playlist URL after
                            // the prefix. It is kept so that the fallback downloads that URL
                            // instead of the original one, while the result still counts as a
                            // failure.
                            resolvedUrl[0] = error.substring("M3U8_DELEGATE:".length());
                            // 对于M3U8委托情况，我们需要重试传统M3U8下载
                            downloadResult[0] = false; // 标记为下载失败，但需要特殊处理
                        } else {
                            downloadResult[0] = false;
                        }
                        finished[0] = true;
                        lock.notify();
                    }
                }
            });

            // 等待下载完成
            synchronized (lock) {
                try {
                    // Waits until onComplete or onError has run, also when that was before this
                    // wait began. shutdown() is called right after.
                    while (!finished[0]) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    // 忽略中断
                }
            }

            // 清理资源
            directDownloader.shutdown();

            // shutdown has run by this point whatever the outcome, because it follows the wait and
            // does not depend on the result.
            boolean result = downloadResult[0];

            // 如果下载失败且有解析出的URL，返回false但保存解析的URL以供后续使用
            if (!result && resolvedUrl[0] != null) {
                // This is stored in a ThreadLocal because tryTraditionalM3U8Download later reads
                // it on the same worker thread. Each thread clears its own value before a new
                // attempt, so concurrent episodes never see each other's URL.
                mResolvedUrl.set(resolvedUrl[0]); // 保存解析的URL以供传统下载方式使用
            }

            return result;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 尝试传统M3U8下载（备用方案）
     */
    private boolean tryTraditionalM3U8Download(String videoUrl, String taskName, String episodeName, DownloadRecord startupRecord) {
        // 如果直链下载器委托了解析出的URL，优先使用它
        String downloadUrl = videoUrl;
        // Uses the delegated URL when one was stored. Then it tries Aria2 when the class is
        // present, then the built-in downloader, then ExternalDownloader, stopping at the first
        // that reports true. The built-in path returns true as soon as its thread starts, so the
        // external downloader is reached only if starting that thread throws. True means started,
        // not finished.
        if (mResolvedUrl.get() != null) {
            downloadUrl = mResolvedUrl.get();
        }

        if (hasAria2Downloader()) {
            if (startAria2M3U8Download(downloadUrl, taskName, episodeName)) {
                return true;
            }
        }

        if (startBuiltinM3U8Download(downloadUrl, taskName, episodeName, startupRecord)) {
            return true;
        }

        // 备用：尝试IDM
        if (startIDMDownloadWithM3U8(downloadUrl, taskName, episodeName)) {
            return true;
        }

        return false;
    }

    /**
     * 获取下载路径
     */
    private String getDownloadPath() {
        // Recomputed on every call. It is the primary external storage root plus "/Download", with
        // a fixed path used if the lookup throws.
        try {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
        } catch (Exception e) {
            return "/storage/emulated/0/Download";
        }
    }

    /**
     * 检查Aria2下载器是否可用
     */
    private boolean hasAria2Downloader() {
        // Only checks that the Aria class can be loaded. Nothing is created here.
        try {
            Class.forName("com.arialyy.aria.core.Aria");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 开始作为M3U8处理的Aria2下载
     */
    private boolean startAria2M3U8Download(String url, String taskName, String episodeName) {
        // Builds the Aria2 request entirely through reflection:
        // Aria.download(context).load(url).setFilePath(path).asM3U8().asVod().create(), then
        // start(). Any missing method or failure returns false so that the caller moves on to the
        // next downloader. A true result means only that the task was started.
        try {
            String outputFileName = taskName + ".mp4";
            String savePath = getDownloadPath() + "/" + outputFileName;

            File saveDir = new File(getDownloadPath());
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            // 使用反射调用Aria2，以M3U8类型下载
            Class<?> ariaClass = Class.forName("com.arialyy.aria.core.Aria");
            // download is called as a static method, so the receiver passed to invoke is null.
            Object ariaInstance = ariaClass.getMethod("download", Object.class).invoke(null, mContext);

            Object downloadLoader = ariaInstance.getClass().getMethod("load", String.class).invoke(ariaInstance, url);

            Object downloadEntity = downloadLoader.getClass().getMethod("setFilePath", String.class).invoke(downloadLoader, savePath);

            // 设置以M3U8类型下载
            Object m3u8Entity = downloadEntity.getClass().getMethod("asM3U8").invoke(downloadEntity);
            Object m3u8Option = m3u8Entity.getClass().getMethod("asVod").invoke(m3u8Entity);
            // 尝试设置文件大小为未知
            try {
                // An optional step. If setFileSize(long) does not exist, the chain continues
                // without it.
                m3u8Option.getClass().getMethod("setFileSize", long.class).invoke(m3u8Option, -1L);
            } catch (Exception ignored) {
            }

            Object downloadTarget = m3u8Option.getClass().getMethod("create").invoke(m3u8Option);

            if (downloadTarget != null) {
                log("任务【" + episodeName + "】进入缓存队列成功");
                downloadTarget.getClass().getMethod("start").invoke(downloadTarget);
                log("任务【" + episodeName + "】进入执行队列成功");
                return true;
            }
        } catch (Exception e) {
            // Aria2 M3U8下载失败
        }
        return false;
    }

    /**
     * 开始内置M3U8下载器
     */
    private boolean startBuiltinM3U8Download(String url, String taskName, String episodeName, DownloadRecord startupRecord) {
        // Starts a plain Thread and returns true right away. The outcome arrives later through
        // record updates and notifications. On failure the thread marks the record failed (status
        // 3), clears the task, shows the exception message and cancels the progress notification,
        // whose id uses the same (vod + "_" + episode).hashCode() as showDownloadProgress.
        try {
            // 使用指定的下载路径
            String downloadPath = getDownloadPath();
            File saveDir = new File(downloadPath);

            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            // 在后台线程中执行M3U8下载
            new Thread(() -> {
                try {
                    // 注册下载任务
                    DownloadManager.getInstance().setDownloadDialog(mVodName, episodeName, this);
                    downloadM3U8Video(url, downloadPath, taskName, episodeName, startupRecord);
                } catch (Exception e) {
                    // 内置M3U8下载失败

                    // 更新下载状态为失败
                    if (startupRecord != null) {
                        startupRecord.setDownloadStatus(3); // 标记为失败
                        DownloadManager.getInstance().updateDownloadRecord(startupRecord);
                    }

                    // 移除下载任务注册
                    DownloadManager.getInstance().completeDownloadTask(mVodName, episodeName);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        NotificationHelper.show("下载失败: " + e.getMessage());
                        ((android.app.NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
                            .cancel((mVodName + "_" + episodeName).hashCode());
                    });
                }
            }).start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs from the constructor, so the binding and adapter exist before setData is called. The
     * window is anchored to the bottom, full width, and as tall as its content.
     */
    private void initDialog() {
        mBinding = DialogEpisodeDownloadBinding.inflate(LayoutInflater.from(mContext));
        mDialog = new Dialog(mContext, R.style.BottomSheetDialog);
        mDialog.setContentView(mBinding.getRoot());
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);

        Window window = mDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        initViews();
    }

    private void initViews() {
        // Two columns, with each cell toggled by the ViewHolder click handler.
        mBinding.episodeRecycler.setLayoutManager(new GridLayoutManager(mContext, 2));
        mAdapter = new EpisodeDownloadAdapter();
        mBinding.episodeRecycler.setAdapter(mAdapter);

        mBinding.btnClose.setOnClickListener(v -> dismiss());
        mBinding.btnDownloadManager.setOnClickListener(v -> openDownloadManager());
        mBinding.btnSelectAll.setOnClickListener(v -> selectAll());
        mBinding.btnDownload.setOnClickListener(v -> startDownload());
    }


    /**
     * Replaces the episode list and clears the selection. The adapter keeps the same list
     * reference, so later changes by the caller show up on the next refresh.
     */
    public EpisodeDownloadDialog setData(String vodName, List<Episode> episodes) {
        mVodName = vodName;
        mEpisodes = episodes;
        mSelectedEpisodes.clear();
        mBinding.title.setText("下载");

        if (mAdapter != null) {
            mAdapter.setEpisodes(episodes);
        }

        return this;
    }
    /**
     * 设置视频封面URL
     * @param vodPic 视频封面URL
     * @return EpisodeDownloadDialog实例
     */
    public EpisodeDownloadDialog setVodPic(String vodPic) {
        mVodPic = vodPic;
        return this;
    }

    /**
     * Does nothing if the dialog is already visible.
     */
    public void show() {
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }


    
    /**
     * Closes the dialog, then shuts the executor down. awaitTermination blocks the calling thread
     * for up to 2 seconds, which is the UI thread when a button calls this, and shutdownNow
     * interrupts any workers still running. Download threads started with new Thread are not
     * affected.
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (mDownloadExecutor != null && !mDownloadExecutor.isShutdown()) {
            mDownloadExecutor.shutdown();
            try {
                // 等待线程池关闭，最多等待2秒
                if (!mDownloadExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    mDownloadExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                mDownloadExecutor.shutdownNow();
            }
        }
    }

    private void selectAll() {
        // Toggles by comparing counts. With 3 of 5 selected, all 5 become selected, and with 5 of
        // 5 selected, the selection is cleared. The whole grid is rebound afterwards so every cell
        // shows its new state.
        if (mSelectedEpisodes.size() == mEpisodes.size()) {
            mSelectedEpisodes.clear();
            mBinding.btnSelectAll.setText("全选");
        } else {
            mSelectedEpisodes.clear();
            mSelectedEpisodes.addAll(mEpisodes);
            mBinding.btnSelectAll.setText("取消全选");
        }
        mAdapter.notifyDataSetChanged();
        updateDownloadButton();
    }

    /**
     * 基于播放地址的下载方式 - 逐个延迟启动选中剧集的下载
     */
    private void startPlaybackBasedDownload() {
        // 逐个处理选中的剧集
        for (int i = 0; i < mSelectedEpisodes.size(); i++) {
            // Each episode is captured now, but its start is delayed by i * 2000 ms, so three
            // episodes start at 0, 2 and 4 seconds. mVodName, mVodPic and the flag are read when
            // each task runs, not when it is scheduled.
            final Episode episode = mSelectedEpisodes.get(i);

            // 延迟启动下载任务，避免同时请求过多
            App.post(() -> startSingleEpisodeDownload(episode), i * 2000); // 每个任务间隔2秒
        }
    }

    /**
     * 开始单个剧集的下载
     */
    private void startSingleEpisodeDownload(Episode episode) {
        // The base name for the output file and for the temp folder. It is sanitized so that an
        // episode name with '/' cannot create subfolders.
        String downloadFileName = toFileName(mVodName + "_" + episode.getName());

        // 检查是否已经在下载列表中（状态为下载中）
        List<DownloadRecord> downloadRecords = DownloadManager.getInstance().getDownloadRecords();
        for (DownloadRecord record : downloadRecords) {
            // A record with status 0 (downloading) or 1 (done) for the same title and episode
            // stops here. Any other status, such as 3 (failed), falls through and a new record is
            // added.
            if (record.getTitle().equals(mVodName) && record.getEpisode().equals(episode.getName())) {
                if (record.getDownloadStatus() == 0) {
                    // 正在下载中
                    NotificationHelper.show(episode.getName() + " 正在下载中...");
                    return; // 直接返回，不进行任何操作
                } else if (record.getDownloadStatus() == 1) {
                    // 已经下载完成
                    NotificationHelper.show(episode.getName() + " 已下载完成");
                    return; // 直接返回，不进行任何操作
                }
            }
        }

        NotificationHelper.show("正在下载: " + episode.getName());

        // 重置取消标志
        isCancelled = false;

        // 创建线程池（2个线程）
        if (mDownloadExecutor == null) {
            // Created once per dialog and reused by later episodes.
            mDownloadExecutor = Executors.newFixedThreadPool(2);
        }

        // 立即创建下载记录，状态为"下载中"
        String outputFileName = downloadFileName + ".mp4";
        // This path must match the one downloadM3U8Video writes to and the one onComplete compares
        // against: <download path>/<downloadFileName>.mp4.
        String savePath = getDownloadPath() + "/" + outputFileName;
        // The record is added with status 0 before the thread starts, so a second request for the
        // same episode hits the duplicate check above while the first is still running.
        DownloadRecord downloadRecord = new DownloadRecord(
            mVodName,                    // videoName
            episode.getName(),            // episodeName
            savePath,                     // filePath
            0,                            // fileSize (初始为0，下载完成后更新)
            System.currentTimeMillis(),   // downloadTime
            mVodPic != null ? mVodPic : "", // imageUrl
            mVodName,                     // videoUrl
            0                             // downloadStatus: 下载中
        );

        // 添加下载记录
        if (mVodPic != null && !mVodPic.isEmpty()) {
            DownloadManager.getInstance().addDownloadRecordWithImageCache(downloadRecord);
        } else {
            DownloadManager.getInstance().addDownloadRecord(downloadRecord);
        }

        // 在新线程中执行下载任务
        Thread downloadThread = new Thread(() -> {
            // Worker order: register this dialog, check for cancellation, resolve the URL, try the
            // direct download, then the fallbacks. Every failure branch writes status 3 to this
            // same record.
            try {
                // 注册当前下载任务
                DownloadManager.getInstance().setDownloadDialog(mVodName, episode.getName(), this);

                // 检查是否已被取消
                if (DownloadManager.getInstance().isDownloadCancelled(mVodName, episode.getName())) {
                    // If the episode was cancelled before any network work, the thread returns
                    // without changing the record.
                    log("下载已被取消: " + episode.getName());
                    return;
                }

                // 获取播放地址 - 直接从episode对象获取
                String realUrl = getRealDownloadUrl(episode);

                // A null URL goes to the failure branch at the bottom.
                if (realUrl != null) {
                    // 重置解析地址
                    mResolvedUrl.remove();

                    // 尝试直链下载
                    boolean directDownloadSuccess = tryDirectVideoDownload(realUrl, downloadFileName, episode.getName(), downloadRecord);
                    // The direct path counts as started only when it has already finished
                    // successfully.
                    boolean downloadStarted = directDownloadSuccess;

                    if (!directDownloadSuccess) {
                        // 检查URL是否是网页地址，如果是则需要从播放器获取真实视频地址
                        String videoUrlToDownload = realUrl;
                        // The web-page test uses the resolved episode URL. Only a VideoActivity
                        // host can supply a replacement through the player; any other host ends
                        // with a failure message.
                        if (isWebPageUrl(realUrl) && mContext instanceof VideoActivity) {
                            VideoActivity videoActivity = (VideoActivity) mContext;
                            String currentPlayingUrl = getCurrentPlayingUrl(videoActivity);
                            if (currentPlayingUrl != null && !currentPlayingUrl.isEmpty() && isValidVideoUrl(currentPlayingUrl)) {
                                videoUrlToDownload = currentPlayingUrl;
                            } else {
                                // 如果无法获取视频地址，更新下载记录状态为失败
                                downloadRecord.setDownloadStatus(3); // 失败
                                DownloadManager.getInstance().updateDownloadRecord(downloadRecord);
                                new Handler(Looper.getMainLooper()).post(() ->
                                NotificationHelper.show("下载失败: 无法从网页地址获取视频源"));
                                return;
                            }
                        } else if (isWebPageUrl(realUrl) && !(mContext instanceof VideoActivity)) {
                            // 如果是网页地址但不在VideoActivity中，提示用户在播放页面操作
                            downloadRecord.setDownloadStatus(3); // 失败
                            DownloadManager.getInstance().updateDownloadRecord(downloadRecord);
                            new Handler(Looper.getMainLooper()).post(() ->
                            NotificationHelper.show("下载失败: 请在播放页面进行下载操作"));
                            return;
                        }

                        // Without a web page, the original URL is passed along. Inside, a
                        // delegated M3U8 URL stored by the direct attempt still takes priority.
                        downloadStarted = tryTraditionalM3U8Download(videoUrlToDownload, downloadFileName, episode.getName(), downloadRecord);
                    }

                    // At this point the direct path has finished, while the built-in path has only
                    // started its thread. The "added to list" message is shown in both cases.
                    if (downloadStarted) {
                        // 任务已加入下载队列，实际完成需要等待异步回调
                        new Handler(Looper.getMainLooper()).post(() ->
                        NotificationHelper.show(mVodName + " " + episode.getName() + "已加入下载列表"));
                    } else {
                        // 更新下载记录状态为失败
                        downloadRecord.setDownloadStatus(3); // 失败
                        DownloadManager.getInstance().updateDownloadRecord(downloadRecord);

                        // 移除下载任务注册
                        DownloadManager.getInstance().completeDownloadTask(mVodName, episode.getName());
                        new Handler(Looper.getMainLooper()).post(() ->
                            NotificationHelper.show("下载启动失败: " + episode.getName()));
                    }
                } else {
                    // 更新下载记录状态为失败
                    downloadRecord.setDownloadStatus(3); // 失败
                    DownloadManager.getInstance().updateDownloadRecord(downloadRecord);

                    // 移除下载任务注册
                    DownloadManager.getInstance().completeDownloadTask(mVodName, episode.getName());
                    new Handler(Looper.getMainLooper()).post(() ->
                        NotificationHelper.show("获取下载地址失败: " + episode.getName()));
                }
            } catch (Exception e) {
                // 检查是否已被取消
                if (!DownloadManager.getInstance().isDownloadCancelled(mVodName, episode.getName())) {
                    // 更新下载记录状态为失败
                    downloadRecord.setDownloadStatus(3); // 失败
                    DownloadManager.getInstance().updateDownloadRecord(downloadRecord);

                    new Handler(Looper.getMainLooper()).post(() ->
                        NotificationHelper.show("下载启动失败: " + episode.getName()));
                }

                // 移除下载任务注册
                DownloadManager.getInstance().completeDownloadTask(mVodName, episode.getName());
            }
        });

        // 注册下载任务
        DownloadManager.getInstance().registerDownloadTask(mVodName, episode.getName(), downloadThread);
        // The thread is registered under the vod and episode names before it starts, so the
        // registration exists before the thread's own DownloadManager calls run.
        downloadThread.start();
    }

    /**
     * 检查该集是否为播放器当前播放的集数
     */
    private boolean isCurrentPlayingEpisode(Episode episode) {
        // Compares the toString of the activity's private mCurrentEpisode with this episode's
        // name. Any reflection failure or non-VideoActivity host gives false.
        try {
            if (mContext instanceof VideoActivity) {
                VideoActivity videoActivity = (VideoActivity) mContext;
                Field currentEpisodeField = videoActivity.getClass().getDeclaredField("mCurrentEpisode");
                currentEpisodeField.setAccessible(true);
                Object currentEpisode = currentEpisodeField.get(videoActivity);
                if (currentEpisode != null && episode != null) {
                    return currentEpisode.toString().equals(episode.getName());
                }
            }
        } catch (Exception e) {
            log("检查当前播放集数失败: " + e.getMessage());
        }
        return false;
    }

    /**
     * 获取真实下载地址
     * 从episode获取，如果episode中没有则从播放器当前播放地址获取
     */
    private String getRealDownloadUrl(Episode episode) {
        // Priority: for the episode now playing, a player URL that differs from the episode URL.
        // Otherwise the episode URL. If the episode has no URL, the player URL, then the history's
        // episode URL. Player headers are captured only in that last case and are stored in the
        // shared mDownloadHeaders, which later downloads from this dialog reuse.
        try {
            // 首先检查episode中是否有播放地址
            String episodeUrl = episode.getUrl();
            if (episodeUrl != null && !episodeUrl.isEmpty()) {
                // 对于当前播放的集数，确保使用播放器的真实地址而不是episode中的原始地址
                if (mContext instanceof VideoActivity && isCurrentPlayingEpisode(episode)) {
                    VideoActivity videoActivity = (VideoActivity) mContext;
                    String playerRealUrl = getCurrentPlayingM3U8Url(videoActivity);

                    if (playerRealUrl != null && !playerRealUrl.isEmpty() && !playerRealUrl.equals(episodeUrl)) {
                        log("当前播放集数使用播放器真实地址: " + playerRealUrl);
                        return playerRealUrl;
                    }
                }
                return episodeUrl;
            }

            // 如果episode中没有地址，仅在特殊情况下从播放器获取
            if (mContext instanceof VideoActivity) {
                VideoActivity videoActivity = (VideoActivity) mContext;
                // 优先尝试播放器的真实M3U8地址
                String playerRealUrl = getCurrentPlayingM3U8Url(videoActivity);

                if (playerRealUrl != null && !playerRealUrl.isEmpty()) {
                    log("使用播放器真实地址: " + playerRealUrl);
                    return playerRealUrl;
                }

                // 尝试获取播放器headers
                try {
                    Field mPlayersField = videoActivity.getClass().getDeclaredField("mPlayers");
                    mPlayersField.setAccessible(true);
                    Object mPlayers = mPlayersField.get(videoActivity);
                    if (mPlayers != null) {
                        // 尝试获取headers
                        java.lang.reflect.Method getHeadersMethod = mPlayers.getClass().getMethod("getHeaders");
                        Object headers = getHeadersMethod.invoke(mPlayers);
                        if (headers instanceof Map) {
                            // An unchecked cast: the map's key and value types are not checked,
                            // only that it is a Map.
                            mDownloadHeaders = (Map<String, String>) headers;
                            log("获取到播放器Headers: " + mDownloadHeaders.size() + " 个");
                        }
                    }
                } catch (Exception e) {
                    log("获取播放器Headers失败: " + e.getMessage());
                }

                // 尝试从历史记录获取原始地址，作为备用方案
                try {
                    Field mHistoryField = videoActivity.getClass().getDeclaredField("mHistory");
                    mHistoryField.setAccessible(true);
                    Object mHistory = mHistoryField.get(videoActivity);
                    if (mHistory != null) {
                        // 尝试获取episodeUrl
                        java.lang.reflect.Method getEpisodeUrlMethod = mHistory.getClass().getMethod("getEpisodeUrl");
                        Object episodeUrlObj = getEpisodeUrlMethod.invoke(mHistory);
                        if (episodeUrlObj != null && !episodeUrlObj.toString().isEmpty()) {
                            // 仅在播放器没有真实地址时使用历史地址
                            String historyUrl = episodeUrlObj.toString();
                            if (playerRealUrl == null || playerRealUrl.isEmpty()) {
                                return historyUrl;
                            }
                        }
                    }
                } catch (Exception e) {
                    log("从历史记录获取URL失败: " + e.getMessage());
                }
            }

            // Reached when nothing else worked, so this returns the episode's own empty or null
            // URL and the caller reports failure on null.
            return episode.getUrl();
        } catch (Exception e) {
            return episode.getUrl();
        }
    }

    /**
     * 使用IDM或其他外部下载器下载
     */
    private boolean startIDMDownloadWithM3U8(String url, String taskName, String episodeName) {
        // Casts mContext to Activity, so a non-Activity host throws and false is returned. A URL
        // containing ".m3u8" is saved as taskName.mp4, and any other URL is saved as taskName with
        // no extension.
        try {
            // 获取播放器headers（如果可用）
            Map<String, String> headers = mDownloadHeaders;

            if (url.contains(".m3u8")) {
                // M3U8地址以.mp4扩展名命名
                return ExternalDownloader.download((Activity) mContext, url, taskName + ".mp4", headers, false, false);
            } else {
                // 如果原始URL不是.m3u8，使用原始文件名
                return ExternalDownloader.download((Activity) mContext, url, taskName, headers, false, false);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 下载M3U8：优先使用Aria2，否则使用外部下载器
     */
    private boolean startM3U8Download(String url, String taskName, String episodeName) {
        try {
            // 首先尝试作为M3U8处理
            if (hasAria2Downloader()) {
                return startAria2M3U8Download(url, taskName, episodeName);
            } else {
                return startIDMDownloadWithM3U8(url, taskName, episodeName);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An empty selection only shows a hint. Otherwise the staggered starts are scheduled before
     * dismiss runs, so closing the dialog does not stop them.
     */
    private void startDownload() {
        // 检查是否有选中的剧集
        if (mSelectedEpisodes.isEmpty()) {
            NotificationHelper.show("请选择要下载的集数");
            return;
        }

        // 显示下载开始通知
        NotificationHelper.show("开始下载 " + mSelectedEpisodes.size() + " 个集数");

        // 使用基于播放地址的下载方式
        startPlaybackBasedDownload();

        // 关闭下载对话框
        dismiss();
    }


    /**
     * Any failure to start the activity, for example from a context that cannot launch it, shows a
     * message instead of crashing.
     */
    private void openDownloadManager() {
        try {
            Intent intent = new Intent(mContext, DownloadManagerActivity.class);
            mContext.startActivity(intent);
        } catch (Exception e) {
            NotificationHelper.show("打开下载管理页面失败");
        }
    }

    /**
     * The button stays disabled until at least one episode is selected, and its label shows the
     * count, for example "下载 (3)".
     */
    private void updateDownloadButton() {
        int selectedCount = mSelectedEpisodes.size();
        if (selectedCount > 0) {
            mBinding.btnDownload.setText("下载 (" + selectedCount + ")");
            mBinding.btnDownload.setEnabled(true);
        } else {
            mBinding.btnDownload.setText("下载");
            mBinding.btnDownload.setEnabled(false);
        }
    }


    /**
     * 日志方法
     */
    private void log(String message) {
    }

    /**
     * 将名称转换为单一文件名（替换路径分隔符）
     */
    private static String toFileName(String name) {
        // Replaces '/', '\\' and NUL with '_', so "Show_EP/01" becomes "Show_EP_01". All other
        // characters are kept.
        return name.replace('/', '_').replace('\\', '_').replace('\0', '_');
    }

    /**
     * 解析M3U8文件，返回片段URL列表
     */
    private List<String> parseM3U8File(String m3u8Url) throws Exception {
        // Fetches the playlist with fixed headers and 10-second timeouts; mDownloadHeaders is not
        // sent. A first line starting with "#EXTM3U" marks a playlist, and a first line not
        // starting with '#' stops reading. Relative URIs are made absolute. Reading stops once
        // more than 10000 segments are collected, so at most 10001 are returned.
        List<String> segmentUrls = new ArrayList<>();
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(m3u8Url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36");
            connection.setRequestProperty("Accept", "*/*");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("M3U8下载失败，响应码: " + responseCode);
            }

            // The body is decoded as UTF-8 and each line is trimmed before the tests below.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            boolean isM3U8 = false;
            boolean isVariant = false;
            int totalLines = 0;

            while ((line = reader.readLine()) != null) {
                totalLines++;
                line = line.trim();

                // 检查是否是M3U8文件
                if (totalLines == 1 && line.startsWith("#EXTM3U")) {
                    isM3U8 = true;
                    continue;
                }

                // 如果不是M3U8文件，跳出
                if (totalLines == 1 && !line.startsWith("#")) {
                    log("响应不是M3U8文件，第一行: " + line);
                    break;
                }

                // 主播放列表：下一条是子播放列表，不是片段
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    // Once a stream-info tag has been seen, the next URI line is a sub-playlist
                    // rather than a segment.
                    isVariant = true;
                }

                // 处理片段URL
                if (!line.isEmpty() && !line.startsWith("#")) {
                    // 将相对URL转换为绝对URL
                    String segmentUrl = line;
                    // Relative entries are resolved against the playlist's directory, and
                    // root-relative paths starting with "/" against its host.
                    if (line.startsWith("/")) {
                        // The URL constructor resolves a root-relative path against the playlist's
                        // scheme, host and port, so "/hls/s1.ts" keeps the host and replaces the
                        // whole path.
                        segmentUrl = new URL(url, line).toString();
                    } else if (!line.startsWith("http://") && !line.startsWith("https://")) {
                        // 获取基础URL
                        String baseUrl = getBaseUrl(m3u8Url);
                        // A plain relative name is appended to the directory: for playlist path
                        // "/v/1/index.m3u8", "s1.ts" becomes <host>/v/1/s1.ts. "../" is not
                        // normalized here.
                        segmentUrl = baseUrl + "/" + line;
                    }
                    // The first variant listed is parsed for its segments.
                    if (isVariant) {
                        // Recursion returns the sub-playlist's segments directly, and the finally
                        // block still closes this connection.
                        return parseM3U8File(segmentUrl);
                    }
                    segmentUrls.add(segmentUrl);

                    // 限制片段数量，避免过大
                    if (segmentUrls.size() > 10000) {
                        log("M3U8片段过多，停止解析: " + segmentUrls.size());
                        break;
                    }
                }
            }

            // A response whose first line begins with '#' but is not #EXTM3U, and that yields no
            // segments, is rejected.
            if (!isM3U8 && segmentUrls.isEmpty()) {
                throw new Exception("响应不是有效的M3U8文件");
            }

            return segmentUrls;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 下载单个TS视频片段
     */
    private boolean downloadTsSegment(String segmentUrl, File segmentFile) {
        // Returns false for a non-200 reply, any exception, or isCancelled, which is polled after
        // every 8 KB read. Only the instance flag is checked here, not DownloadManager. A partly
        // written file is left for the caller, which deletes the whole temp folder.
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            // 检查是否已被取消
            if (isCancelled) {
                return false;
            }

            URL url = new URL(segmentUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return false;
            }

            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(segmentFile);

            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // 每读取一次都检查是否取消（最频繁的检查点）
                if (isCancelled) {
                    // 关闭流和连接
                    outputStream.close();
                    inputStream.close();
                    connection.disconnect();
                    return false;
                }
                outputStream.write(buffer, 0, bytesRead);
            }

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
                if (connection != null) connection.disconnect();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 合并TS文件为MP4
     */
    private boolean mergeTsFiles(List<File> segmentFiles, String outputFilePath) {
        // Appends the segments in list order, skipping missing or empty files. FileOutputStream
        // truncates an existing output file. fis and fos are set to null after each close so that
        // the finally block does not close them again. Success means the output exists and is not
        // empty.
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(outputFilePath);

            for (File segmentFile : segmentFiles) {
                if (!segmentFile.exists() || segmentFile.length() == 0) {
                    continue;
                }

                fis = new FileInputStream(segmentFile);
                byte[] buffer = new byte[8192];
                int bytesRead;

                while ((bytesRead = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }

                fis.close();
                fis = null;
            }

            fos.flush();
            fos.close();
            fos = null;

            // 检查合并后的文件大小
            File outputFile = new File(outputFilePath);
            boolean merged = outputFile.exists() && outputFile.length() > 0;
            log("输出文件验证 - 存在:" + outputFile.exists() + ", 大小:" + outputFile.length() + " bytes");
            return merged;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (fis != null) fis.close();
                if (fos != null) fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 显示下载进度通知
     */
    private void showDownloadProgress(String episodeName, int progress) {
        // Runs on the main looper. The id (vod + "_" + episode).hashCode() matches the one the
        // failure path cancels, so each episode updates a single notification. The channel is
        // created on every call; the platform keeps one channel per id.
        try {
            // 检查是否已被取消
            if (isCancelled || DownloadManager.getInstance().isDownloadCancelled(mVodName, episodeName)) {
                return; // 如果取消了，不显示进度
            }

            android.app.NotificationManager notificationManager = (android.app.NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // 创建通知渠道（Android 8.0+）
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    android.app.NotificationChannel channel = new android.app.NotificationChannel(
                        "download_progress", "下载进度", android.app.NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(channel);
                }

                // 创建Notification.Builder
                android.app.Notification.Builder builder = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    ? new android.app.Notification.Builder(mContext, "download_progress")
                    : new android.app.Notification.Builder(mContext);

                // 基本通知设置
                builder.setContentTitle("正在下载: " + episodeName)
                    .setContentText("进度: " + progress + "%")
                    .setProgress(100, progress, false)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true);

                // 对于旧版本Android，设置优先级
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    builder.setPriority(android.app.Notification.PRIORITY_LOW);
                }

                int notificationId = (mVodName + "_" + episodeName).hashCode();
                notificationManager.notify(notificationId, builder.build());

                // 下载完成后取消通知
                if (progress >= 100) {
                    // Progress reaches 100 after the last segment is saved, before merging. The
                    // ongoing notification is removed 2 seconds later.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        notificationManager.cancel(notificationId);
                    }, 2000); // 2秒后取消通知
                }
            }
        } catch (Exception e) {
            // 如果通知显示失败，不影响下载
        }
    }

    /**
     * 取消当前下载任务
     */
    public void cancelDownload() {
        // Sets the flag that every segment loop of this instance polls, then deletes the temp
        // folders of the episodes still in the current selection.
        isCancelled = true;

        // 清理当前任务的临时文件
        cleanupCurrentTaskTempFiles();
    }

    /**
     * An inner, non-static class, because binding and clicks read the enclosing mSelectedEpisodes
     * and mContext.
     */
    public class EpisodeDownloadAdapter extends RecyclerView.Adapter<EpisodeDownloadAdapter.ViewHolder> {

        private List<Episode> episodes = new ArrayList<>();

        /**
         * Stores the caller's list by reference and redraws every cell.
         */
        public void setEpisodes(List<Episode> episodes) {
            this.episodes = episodes;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode_download, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Episode episode = episodes.get(position);
            holder.bind(episode);
        }

        @Override
        public int getItemCount() {
            return episodes.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView episodeName;

            public ViewHolder(View itemView) {
                super(itemView);
                episodeName = itemView.findViewById(R.id.episodeName);
            }

            /**
             * Selection state and text color come from membership in mSelectedEpisodes. A click
             * listener is set on every bind, replacing the previous one, so it always toggles the
             * episode now shown in this cell and refreshes only that position and the download
             * button.
             */
            public void bind(Episode episode) {
                episodeName.setText(episode.getName());

                boolean isSelected = mSelectedEpisodes.contains(episode);
                itemView.setSelected(isSelected);
                episodeName.setTextColor(isSelected ?
                    mContext.getResources().getColor(R.color.primary_0) :
                    mContext.getResources().getColor(android.R.color.white));

                itemView.setOnClickListener(v -> {
                    if (mSelectedEpisodes.contains(episode)) {
                        mSelectedEpisodes.remove(episode);
                    } else {
                        mSelectedEpisodes.add(episode);
                    }
                    notifyItemChanged(getAdapterPosition());
                    updateDownloadButton();
                });
            }
        }
    }
}
