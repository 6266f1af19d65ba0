/*
 * Robolectric tests for VideoActivity, its download dialog, the download records and
 * DownloadManagerActivity, with a StubServer serving media from stubs/server. setUp resets shared
 * state through Harness.server, points adm_url at the server and loads the sites. video() opens
 * the page for site1 item 101, download() picks episodes in the dialog, and record() finds the
 * newest record for an episode. Results are read from the files in external storage's Download
 * folder and from record statuses. The tests expect status 1 on completion and 3 on failure or
 * cancel, and treat 0 as not yet finished.
 */
package com.rensanix.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.orhanobut.hawk.Hawk;
import com.rensanix.android.tv.db.AppDatabase;
import com.rensanix.android.tv.impl.Callback;
import com.rensanix.android.tv.manager.DownloadManager;
import com.rensanix.android.tv.ui.activity.DownloadManagerActivity;
import com.rensanix.android.tv.ui.activity.VideoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import stub.StubServer;
import unnamed.DownloadRecord;
import unnamed.SourceManager;

/** The video page, the download dialog and the downloads, against files the stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private StubServer server;

    /**
     * Harness.server clears the site and plugin singletons and closes the database, so each test
     * starts with no records. The empty Callback ignores the load result, and video() waits for
     * the sites instead.
     */
    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        Hawk.put("adm_url", server.base());
        SourceManager.get().getRepository().loadSites(new Callback() {
        }, true);
    }

    @After
    public void tearDown() {
        // Runs about a second of looper time before the server is stopped.
        Harness.idle(1000);
        server.stop();
    }

    private VideoActivity video() {
        // A plain Activity only serves as the caller: VideoActivity.start records an intent on it,
        // and that intent then builds the real page.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // The sites load asynchronously after setUp, so this waits until at least one exists
        // before opening site1.
        assertTrue(Harness.until(() -> !SourceManager.get().getSites().isEmpty(), 5000));
        VideoActivity.start(main, "site1", "101", "山河长歌", "media/cover.png");
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The third episode label appearing shows that the detail and its three episodes have
        // loaded.
        assertTrue(Harness.until(() -> Harness.texts(activity.getWindow().getDecorView()).contains("第3集"), 5000));
        return activity;
    }

    private static VideoView player(Activity activity) {
        return Harness.find(activity.getWindow().getDecorView(), VideoView.class);
    }

    private static Button button(View root, String text) {
        // Searches depth first for an exact button text and returns null when nothing matches, so
        // a caller's performClick then throws NullPointerException.
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the dialog, selects the episodes at those positions and downloads them. */
    private Dialog download(VideoActivity activity, int... positions) {
        button(activity.getWindow().getDecorView(), "下载").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView episodes = dialog.findViewById(R.id.episodeRecycler);
        // The episode list fills asynchronously, and its children follow episode order, so
        // position 0 is 第1集 as the tests use it.
        assertTrue(Harness.until(() -> episodes.getChildCount() == 3, 3000));
        // Positions are clicked in the given order, which overlappingEpisodes relies on to start
        // 第3集 before 第2集.
        for (int position : positions) episodes.getChildAt(position).performClick();
        dialog.findViewById(R.id.btnDownload).performClick();
        return dialog;
    }

    private static DownloadRecord record(String episode) {
        List<DownloadRecord> records = DownloadManager.getInstance().getDownloadRecords();
        // Scans from the end so the newest record for that episode wins; this matters once a
        // failed episode is downloaded again and has two records.
        for (int i = records.size() - 1; i >= 0; i--) if (records.get(i).getEpisode().equals(episode)) return records.get(i);
        return null;
    }

    private static File downloads() {
        return new File(Environment.getExternalStorageDirectory(), "Download");
    }

    @Test
    public void videoPageShowsTheDetailAndPlaysTheChosenEpisode() {
        VideoActivity activity = video();
        assertTrue(Harness.texts(activity.getWindow().getDecorView()).contains("山河长歌"));
        // The first episode plays on open, and choosing 第2集 switches the player to the m3u8
        // playlist.
        assertEquals(server.base() + "media/ep1.mp4", shadowOf(player(activity)).getVideoURIString());
        button(activity.getWindow().getDecorView(), "第2集").performClick();
        assertEquals(server.base() + "media/show.m3u8", shadowOf(player(activity)).getVideoURIString());

        // push opens a separate VideoActivity for a bare URL, shown with the 播放 label.
        VideoActivity.push(activity, server.base() + "media/ep1.mp4");
        VideoActivity pushed = Robolectric.buildActivity(VideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(Harness.texts(pushed.getWindow().getDecorView()).contains("播放"));
        assertEquals(server.base() + "media/ep1.mp4", shadowOf(player(pushed)).getVideoURIString());
    }

    @Test
    public void dialogSelectsEpisodesAndCountsThem() {
        VideoActivity activity = video();
        button(activity.getWindow().getDecorView(), "下载").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView episodes = dialog.findViewById(R.id.episodeRecycler);
        Button download = dialog.findViewById(R.id.btnDownload);
        Button all = dialog.findViewById(R.id.btnSelectAll);
        assertTrue(Harness.until(() -> episodes.getChildCount() == 3, 3000));

        // Clicking with nothing selected shows only the 请选择要下载的集数 toast.
        download.performClick();
        Harness.idle(100);
        assertEquals("请选择要下载的集数", ShadowToast.getTextOfLatestToast());

        // Each click on an episode toggles it, and the button shows the count in brackets; at zero
        // it reads 下载 and is disabled.
        episodes.getChildAt(1).performClick();
        assertEquals("下载 (1)", download.getText().toString());
        episodes.getChildAt(1).performClick();
        assertEquals("下载", download.getText().toString());
        assertFalse(download.isEnabled());
        // Select all picks all three episodes and relabels itself 取消全选; a second click clears
        // them.
        all.performClick();
        assertEquals("下载 (3)", download.getText().toString());
        assertEquals("取消全选", all.getText().toString());
        all.performClick();
        assertEquals("下载", download.getText().toString());

        // The manager button opens DownloadManagerActivity from the video page.
        dialog.findViewById(R.id.btnDownloadManager).performClick();
        assertEquals(DownloadManagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mp4DownloadsDirectlyAndM3u8IsMergedAndRecordsSurviveARestart() {
        VideoActivity activity = video();
        download(activity, 0);
        assertTrue(Harness.until(() -> record("第1集") != null && record("第1集").getDownloadStatus() == 1, 20000));
        File mp4 = new File(downloads(), "山河长歌_第1集.mp4");
        // The mp4 is fetched directly, so its size must equal the served file.
        assertEquals(new File("stubs/server/media/ep1.mp4").length(), mp4.length());

        download(activity, 1);
        assertTrue(Harness.until(() -> record("第2集") != null && record("第2集").getDownloadStatus() == 1, 20000));
        File merged = new File(downloads(), "山河长歌_第2集.mp4");
        // The three playlist segments are joined, so the merged file must be three times seg0.ts
        // in length, and the _temp path seen during m3u8 downloads must be gone.
        assertEquals(3 * new File("stubs/server/media/seg0.ts").length(), merged.length());
        assertFalse(new File(downloads(), "山河长歌_第2集_temp").exists());
        assertEquals(merged.getAbsolutePath(), record("第2集").getFilePath());

        // Asking again for a finished episode shows only the 已下载完成 toast and adds no record, as
        // the final count of two confirms.
        download(activity, 0);
        assertTrue(Harness.until(() -> "第1集 已下载完成".equals(ShadowToast.getTextOfLatestToast()), 3000));

        // After the database is closed, the manager must still report both records.
        AppDatabase.close();
        assertEquals(2, DownloadManager.getInstance().getDownloadRecords().size());
    }

    @Test
    public void slowMp4IsCompleteWhenItIsReportedAdded() {
        // With the mp4 delayed by 11 seconds, the added-to-list toast must appear only once the
        // file is done, with status 1 at that moment.
        server.data.addProperty("mp4_delay_ms", 11000);
        download(video(), 0);
        assertTrue(Harness.until(() -> "山河长歌 第1集已加入下载列表".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals(1, record("第1集").getDownloadStatus());
    }

    @Test
    public void overlappingEpisodesKeepTheirOwnAddresses() {
        // With the mp4 delayed 4 seconds, 第3集 starts first and 第2集 starts while it is pending. 第3集
        // must fail on its own missing file with status 3 rather than take 第2集's playlist, which
        // completes.
        server.data.addProperty("mp4_delay_ms", 4000);
        download(video(), 2, 1);
        assertTrue(Harness.until(() -> record("第3集") != null && record("第3集").getDownloadStatus() != 0, 20000));
        assertEquals("the missing file, not episode 2's playlist", 3, record("第3集").getDownloadStatus());
        assertEquals(1, record("第2集").getDownloadStatus());
    }

    @Test
    public void variantPlaylistsAndRootPathsAreFollowedAndAMissingSegmentFails() {
        JsonObject vod = server.data.getAsJsonObject("sites").getAsJsonObject("site1").getAsJsonArray("vods").get(0).getAsJsonObject();
        // Entries are name$path pairs joined by '#'. master.m3u8 must be followed through to
        // segments totalling three times seg0.ts, while gap.m3u8 must end with status 3.
        vod.addProperty("vod_play_url", "第1集$media/master.m3u8#第2集$media/gap.m3u8#第3集$media/missing.mp4");
        VideoActivity activity = video();
        download(activity, 0);
        assertTrue(Harness.until(() -> record("第1集") != null && record("第1集").getDownloadStatus() == 1, 20000));
        assertEquals(3 * new File("stubs/server/media/seg0.ts").length(), new File(downloads(), "山河长歌_第1集.mp4").length());
        download(activity, 1);
        assertTrue(Harness.until(() -> record("第2集") != null && record("第2集").getDownloadStatus() != 0, 20000));
        assertEquals(3, record("第2集").getDownloadStatus());
    }

    @Test
    public void missingFileFailsAndCanBeRetried() {
        VideoActivity activity = video();
        // 第3集 points at a missing file by default, and a second request after the failure must
        // create a new record rather than be refused, giving two records.
        download(activity, 2);
        assertTrue(Harness.until(() -> record("第3集") != null && record("第3集").getDownloadStatus() == 3, 20000));
        download(activity, 2);
        assertTrue(Harness.until(() -> DownloadManager.getInstance().getDownloadRecords().size() == 2, 5000));
    }

    @Test
    public void managerListsTheRecordsAndCancelsARunningM3u8() {
        // Each segment is slowed by 800 ms, so the m3u8 download is still running while the
        // manager is open.
        server.data.addProperty("segment_delay_ms", 800);
        VideoActivity activity = video();
        download(activity, 1);
        File temp = new File(downloads(), "山河长歌_第2集_temp");
        // The _temp path existing shows that the segment download has begun.
        assertTrue(Harness.until(temp::exists, 20000));
        download(activity, 1);
        // A second request for a running episode shows only the 正在下载中... toast.
        assertTrue(Harness.until(() -> "第2集 正在下载中...".equals(ShadowToast.getTextOfLatestToast()), 3000));

        DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        ListView records = Harness.find(manager.getWindow().getDecorView(), ListView.class);
        // Each list item is the title, the episode and a status text.
        assertEquals("山河长歌 第2集 - 下载中", records.getAdapter().getItem(0));
        // Clicking the running item cancels it: the status becomes 3, and neither the _temp path
        // nor the output mp4 is left.
        records.performItemClick(null, 0, 0);
        assertTrue(Harness.until(() -> record("第2集").getDownloadStatus() == 3, 20000));
        assertFalse(temp.exists());
        assertFalse(new File(downloads(), "山河长歌_第2集.mp4").exists());
    }
}
