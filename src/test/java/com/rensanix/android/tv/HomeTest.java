/*
 * Robolectric tests of MainActivity's home and ranking pages against the StubServer inherited from
 * the base class. The home page is the fragment tagged "0" and the ranking page the one tagged
 * "1". Tests read their visible texts through Harness.texts, which writes one line per view, so a
 * title followed by "\n" matches a whole label. Other tests cover switching the current site,
 * empty or failing site data, deep links arriving through the start intent or onNewIntent, and
 * requests counted by path prefix.
 */
package com.rensanix.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.orhanobut.hawk.Hawk;
import com.rensanix.android.tv.impl.Callback;
import com.rensanix.android.tv.ui.activity.CollectActivity;
import com.rensanix.android.tv.ui.activity.MainActivity;
import com.rensanix.android.tv.ui.activity.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.SiteInfo;
import unnamed.SiteManager;
import unnamed.SourceManager;

/** The sites and the home page against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends StandInTest {

    private View home(MainActivity activity) {
        // requireView throws when the fragment has no view yet.
        return activity.getSupportFragmentManager().findFragmentByTag("0").requireView();
    }

    private long count(String prefix) {
        // Unlike AdminFlowTest's exact match, a prefix match counts every request under a path
        // such as cms/site1, whatever follows it.
        return server.requests.stream().filter(path -> path.startsWith(prefix)).count();
    }

    @Test
    public void homeShowsFiveCategoryRowsAndTheRecommendations() {
        MainActivity activity = start();
        View home = home(activity);
        RecyclerView recommend = home.findViewById(R.id.recommendList);
        assertTrue(Harness.until(() -> recommend.getAdapter().getItemCount() > 0, 8000));
        // Texts come one view per line, so this matches the 少儿 row title directly followed by its
        // first item, which appears once that row has loaded.
        assertTrue(Harness.until(() -> Harness.texts(home).contains("少儿\n宝宝学数字"), 5000));
        String texts = Harness.texts(home);
        // The trailing newline makes each title match a whole label, not part of a longer one.
        for (String title : new String[]{"电视剧", "电影", "综艺", "动漫"}) assertTrue(texts.contains(title + "\n"));
        assertFalse("only five rows", texts.contains("纪录片"));
        assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());

        long before = count("cms/site1");
        home.findViewById(R.id.refreshBtn).performClick();
        // Refresh must issue at least one more cms/site1 request per row, five in all.
        assertTrue("refresh reloads every row", Harness.until(() -> count("cms/site1") >= before + 5, 5000));
        // Two seconds of looper time let the reloaded rows settle before the recommendation count
        // is read.
        Harness.idle(2000);
        assertEquals("fifteen items: ten picked", 10, recommend.getAdapter().getItemCount());

        // Measuring and laying out the list gives it children to click.
        recommend.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        recommend.layout(0, 0, 1000, 400);
        recommend.getChildAt(0).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("site1", video.getStringExtra("key"));
        // The chosen item must come from site1 and have an id above 100, without fixing which one.
        assertTrue(Integer.parseInt(video.getStringExtra("id")) > 100);
    }

    @Test
    public void backToTopAppearsPast500Pixels() {
        MainActivity activity = start();
        View home = home(activity);
        NestedScrollView scroll = home.findViewById(R.id.scrollView);
        View top = home.findViewById(R.id.top);
        assertTrue(Harness.until(() -> Harness.texts(home).contains("小熊过河"), 8000));
        // A 40-pixel viewport leaves the content taller than the view, so scrollTo can reach 510.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 480, 40);
        // At 400 the button stays invisible; past 500 it shows, and clicking it hides it again.
        scroll.scrollTo(0, 400);
        assertEquals(View.INVISIBLE, top.getVisibility());
        scroll.scrollTo(0, 510);
        assertEquals(View.VISIBLE, top.getVisibility());
        top.performClick();
        assertEquals(View.INVISIBLE, top.getVisibility());
    }

    @Test
    public void anotherCurrentSiteReloadsTheHomePageOnReturn() {
        MainActivity activity = start();
        View home = home(activity);
        assertTrue(Harness.until(() -> Harness.texts(home).contains("山河长歌"), 8000));
        // Selects the site with id 2. The empty Callback ignores the outcome, so the test waits
        // for the current site key instead.
        SourceManager.selectSite(SiteInfo.findById(2), new Callback() {
        });
        assertTrue(Harness.until(() -> "site2".equals(SiteManager.getInstance().getCurrentSite().getKey()), 5000));
        // Pausing and resuming stand for leaving and returning, which must reload the home page
        // for the new site.
        controller.pause().resume();
        assertTrue(Harness.until(() -> Harness.texts(home).contains("备用剧场"), 5000));
        assertFalse(Harness.texts(home).contains("山河长歌"));
        assertFalse("site2 has only one category", Harness.texts(home).contains("电影\n"));
    }

    @Test
    public void siteWithoutCategoriesShowsTheEmptyView() {
        // An empty categories array for site1 must end loading with the empty view shown and the
        // progress bar hidden.
        server.data.getAsJsonObject("sites").getAsJsonObject("site1").add("categories", new JsonArray());
        View home = home(start());
        assertTrue(Harness.until(() -> home.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE, 8000));
        assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void failedSiteLoadShowsTheMessageAndResets() {
        // With no sources on the server and a saved main_config that has no sites, the load fails.
        // The app must toast 暂无可用片源, remove main_config and leave no current site.
        server.data.add("sources", new JsonArray());
        Hawk.put("main_config", "{\"sites\":[]}");
        start();
        assertTrue(Harness.until(() -> "暂无可用片源".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertFalse(Hawk.contains("main_config"));
        assertNull(SiteManager.getInstance().getCurrentSite());
    }

    @Test
    public void deepLinksOpenTheVideoSwitchSearchOrPush() {
        // cid=1 with keys and id opens VideoActivity for that item; Harness.next waits up to eight
        // seconds for the started activity.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("rensanix://open?cid=1&keys=site1&id=101&name=山河长歌&pics=p.png")));
        Intent video = Harness.next(activity);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("101", video.getStringExtra("id"));
        assertEquals("site1", video.getStringExtra("key"));

        // cid=2 also switches the current site id to 2 before opening its video.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rensanix://open?cid=2&keys=site2&id=900&name=备用剧场")));
        video = Harness.next(activity);
        assertEquals("900", video.getStringExtra("id"));
        assertEquals(2, SourceManager.getCurrentId());

        // A cid of 9, and below a non-numeric cid, both lead to a search for the name in
        // CollectActivity.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rensanix://open?cid=9&keys=x&id=1&name=远方")));
        Intent search = Harness.next(activity);
        assertEquals(CollectActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("远方", search.getStringExtra("keyword"));

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rensanix://open?cid=abc&keys=x&id=1&name=远方")));
        assertEquals(CollectActivity.class.getName(), Harness.next(activity).getComponent().getClassName());

        // A plain http address is pushed for playback and carried in the url extra.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.base() + "media/ep1.mp4")));
        Intent push = Harness.next(activity);
        assertEquals(server.base() + "media/ep1.mp4", push.getStringExtra("url"));
    }

    @Test
    public void rankingSearchesTheTitleAndTheResultOpensItsVideo() {
        MainActivity activity = start();
        // Waits for a current site to be set before the ranking tab is selected.
        assertTrue(Harness.until(() -> SiteManager.getInstance().getCurrentSite() != null, 8000));
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.ranking);
        View ranking = activity.getSupportFragmentManager().findFragmentByTag("1").requireView();
        assertTrue(Harness.until(() -> Harness.texts(ranking).contains("星际远航\n口碑佳作"), 5000));
        // The ranking list is the second child of the page's root view. Its child 1 is the 星际远航
        // entry, and clicking it starts a search for that title.
        RecyclerView list = (RecyclerView) ((ViewGroup) ranking).getChildAt(1);
        list.getChildAt(1).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals("星际远航", search.getStringExtra("keyword"));

        CollectActivity collect = Robolectric.buildActivity(CollectActivity.class, search).setup().get();
        // CollectActivity is built from that intent and shows its search heading; a short idle
        // follows before the first result is clicked.
        assertTrue(Harness.until(() -> Harness.texts(collect.getWindow().getDecorView()).contains("搜索: 星际远航"), 5000));
        Harness.idle(200);
        RecyclerView found = Harness.find(collect.getWindow().getDecorView(), RecyclerView.class);
        found.getChildAt(0).performClick();
        Intent video = shadowOf(collect).getNextStartedActivity();
        assertEquals("site1", video.getStringExtra("key"));
        // The first result opens site1 item 104.
        assertEquals("104", video.getStringExtra("id"));
    }
}
