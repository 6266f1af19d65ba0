/*
 * Drives MainActivity under Robolectric against the StubServer that StandInTest starts afresh for
 * each test, checking what the app does once data from that server has loaded. Each test calls
 * start and waits through Harness.until where a result arrives later. It takes the intent the
 * activity started from the shadow or Harness.next instead of letting it run. The live test is the
 * exception and builds LiveActivity from that intent to check its list and player. The settings
 * test changes the shared OkHttp client and NetConfig and resets both before it ends. The closing
 * test destroys the activity itself, so StandInTest.tearDown skips its own destroy.
 */
package com.rensanix.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;

import com.github.catvod.net.OkHttp;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rensanix.android.tv.ui.activity.LiveActivity;
import com.rensanix.android.tv.ui.activity.MainActivity;
import com.rensanix.android.tv.ui.activity.VideoActivity;
import com.rensanix.android.tv.ui.fragment.SettingCustomFragment;
import com.rensanix.android.tv.ui.fragment.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.dnsoverhttps.DnsOverHttps;
import unnamed.NetConfig;
import unnamed.PluginHost;
import unnamed.ServiceManager;
import unnamed.SiteManager;

/** Live, push, shortcut, settings and the release of MainActivity's parts. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest extends StandInTest {


    @Test
    public void liveTabShowsWithChannelsAndOpensThemByGroup() {
        MainActivity activity = start();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // MainShellTest checks that the live item is hidden when no admin line is set, so here the
        // test waits, up to the 8000 limit, for the item to appear once the server's data is in.
        assertTrue(Harness.until(() -> navigation.getMenu().findItem(R.id.live).isVisible(), 8000));
        navigation.setSelectedItemId(R.id.live);
        // Selecting live is expected to start LiveActivity rather than switch pages, which is why
        // the selected item must still be vod afterwards.
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("a live tap keeps the current tab", R.id.vod, navigation.getSelectedItemId());

        // LiveActivity is built from the exact intent MainActivity started, so it gets whatever
        // MainActivity put into it.
        LiveActivity channels = Robolectric.buildActivity(LiveActivity.class, live).setup().get();
        ListView list = Harness.find(channels.getWindow().getDecorView(), ListView.class);
        // Three rows are expected from the server's data, and row 1 must show the given text;
        // position 1 is also the row clicked below.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("央视 · 新闻频道", list.getAdapter().getItem(1));
        VideoView player = Harness.find(channels.getWindow().getDecorView(), VideoView.class);
        // The player already holds ep1.mp4 before any click, so opening the list starts a channel
        // by itself. Clicking position 1 (with a null view and id 1) must switch the address to
        // show.m3u8.
        assertEquals(server.base() + "media/ep1.mp4", shadowOf(player).getVideoURIString());
        list.performItemClick(null, 1, 1);
        assertEquals(server.base() + "media/show.m3u8", shadowOf(player).getVideoURIString());
    }

    @Test
    public void viewOfAnM3uFileOrTextLoadsItAndOpensLive() throws Exception {
        // A minimal list with the #EXTM3U header and one channel in one group, pointing at the
        // server's ep1.mp4, written to the cache dir so it can be opened as a file URI.
        File file = new File(App.get().getCacheDir(), "mine.m3u");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("#EXTM3U\n#EXTINF:-1 group-title=\"本地\",本地频道\n" + server.base() + "media/ep1.mp4\n");
        }
        // The ACTION_VIEW intent carries only the file URI and no type. The group name read back
        // from PluginHost proves the list came from this file.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertEquals(LiveActivity.class.getName(), Harness.next(activity).getComponent().getClassName());
        assertEquals("本地", PluginHost.get().getGroups().keySet().iterator().next());

        // This second list has no #EXTM3U header and is marked text/plain. It reaches the already
        // running activity through onNewIntent, and the first group must now be this file's.
        File text = new File(App.get().getCacheDir(), "list.txt");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("#EXTINF:-1 group-title=\"文本\",文本频道\n" + server.base() + "media/ep1.mp4\n");
        }
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), "text/plain"));
        assertEquals(LiveActivity.class.getName(), Harness.next(activity).getComponent().getClassName());
        assertEquals("文本", PluginHost.get().getGroups().keySet().iterator().next());
    }

    @Test
    public void longPressOnLivePinsTheShortcut() {
        MainActivity activity = start();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // performLongClick returns true only if a listener handled it. Exactly one shortcut must
        // then be pinned, its intent must target LiveActivity, and the confirmation toast must
        // show within 3000.
        assertTrue(navigation.findViewById(R.id.live).performLongClick());
        ShortcutManager shortcuts = (ShortcutManager) activity.getSystemService(Context.SHORTCUT_SERVICE);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        Intent intent = shortcuts.getPinnedShortcuts().get(0).getIntent();
        assertEquals(LiveActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(Harness.until(() -> "已添加到桌面".equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    @Test
    public void pushServerAndSharedTextPlayTheAddress() throws Exception {
        MainActivity activity = start();
        // The push call is made only after SiteManager has a current site, as the test waits for
        // that first.
        assertTrue(Harness.until(() -> SiteManager.getInstance().getCurrentSite() != null, 8000));
        String url = server.base() + "media/ep1.mp4";
        // The address is passed through Uri.encode so its ':' and '/' arrive as a single query
        // value. The push endpoint must answer 200 and start VideoActivity with the decoded
        // address in the "url" extra.
        try (Response response = OkHttp.client().newCall(new Request.Builder().url("http://127.0.0.1:" + ServiceManager.PORT + "/push?url=" + Uri.encode(url)).build()).execute()) {
            assertEquals(200, response.code());
        }
        Intent push = Harness.next(activity);
        assertEquals(VideoActivity.class.getName(), push.getComponent().getClassName());
        assertEquals(url, push.getStringExtra("url"));

        // "?shared" is appended so this address can be told apart from the pushed one. Shared text
        // must reach the "url" extra unchanged.
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url + "?shared"));
        assertEquals(url + "?shared", Harness.next(activity).getStringExtra("url"));
    }

    @Test
    public void settingsOpenTheirPagesAndApplyProxyAndDoh() {
        MainActivity activity = start();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.setting);
        // Fragment tags are the page numbers as strings: "2" is SettingFragment and "4" is
        // SettingCustomFragment. The rows are taken by child index: 2 opens page 4, 3 and 4 are
        // the proxy and DoH fields, and 5 applies them. Back from page 4 must return to 2.
        View settings = activity.getSupportFragmentManager().findFragmentByTag("2").requireView();
        ViewGroup rows = (ViewGroup) settings;
        rows.getChildAt(2).performClick();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("4").isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("4") instanceof SettingCustomFragment);
        activity.onBackPressed();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("2") instanceof SettingFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("2").isVisible());

        ((EditText) rows.getChildAt(3)).setText("socks://127.0.0.1:1080");
        ((EditText) rows.getChildAt(4)).setText("https://127.0.0.1:8443/dns-query");
        // Applying rebuilds the shared client. Its proxy must be on port 1080, its DNS must be
        // DnsOverHttps, and NetConfig must hold the proxy text as typed.
        rows.getChildAt(5).performClick();
        assertEquals(1080, ((InetSocketAddress) OkHttp.client().proxy().address()).getPort());
        assertTrue(OkHttp.client().dns() instanceof DnsOverHttps);
        assertEquals("socks://127.0.0.1:1080", NetConfig.getProxy());

        // Only the client's proxy is cleared, not NetConfig. initFramework must then bring port
        // 1080 back from the saved setting. The saved proxy and DoH are cleared afterwards and
        // reapplied, so the client is left direct for what runs after.
        OkHttp.get().setProxy("");
        App.get().initFramework();
        assertEquals("kept for the next start", 1080, ((InetSocketAddress) OkHttp.client().proxy().address()).getPort());
        NetConfig.setProxy("");
        NetConfig.setDoh("");
        App.get().initFramework();
    }

    @Test
    public void closingReleasesThePushServerLiveAndSources() {
        MainActivity activity = start();
        // Live must become available before closing, so the assertion below proves the destroy
        // cleared it.
        assertTrue(Harness.until(PluginHost::isLiveAvailable, 8000));
        // The activity is destroyed through the shared controller, so StandInTest.tearDown sees
        // isDestroyed and does not destroy it again.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
        assertFalse(PluginHost.isLiveAvailable());
        assertNull(SiteManager.getInstance().getCurrentSite());
        // Any IOException, including a refused connect or the 500 ms timeout, means nothing is
        // listening on the push port. A successful connect throws AssertionError, which is not an
        // IOException, so it escapes the catch and fails the test.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", ServiceManager.PORT), 500);
            throw new AssertionError("push server still listening");
        } catch (java.io.IOException expected) {
            // closed
        }
    }
}
