/*
 * Checks work that App does at startup and its helpers, calling them directly on App.get() under
 * Robolectric. This covers version recording, Hawk and EventBus setup, analytics events collected
 * by the MobclickAgent class, a proxy applied to OkHttp from NetConfig, the upgrade wipe, the
 * uncaught-exception filter, the native config file, and HomeFragment's recommend indices. Several
 * tests share the "app_version_prefs" preferences, which hold last_version_code 1 after startup.
 * The upgrade tests depend on that value being compared with what they store.
 */
package com.rensanix.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.github.catvod.net.OkHttp;
import com.orhanobut.hawk.Hawk;
import com.rensanix.android.tv.ui.fragment.HomeFragment;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.NetConfig;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final App app = App.get();

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void startUpRunsTheFrameworkAndStats() {
        // Before any test code runs, startup has stored version code 1, built Hawk and registered
        // App on EventBus. App info reads "{}" while nothing is configured.
        assertEquals(1, prefs("app_version_prefs").getInt("last_version_code", -1));
        assertTrue(Hawk.isBuilt());
        assertTrue(EventBus.getDefault().isRegistered(app));
        assertEquals("{}", App.getAppInfo());
        // "new_user" and "app_init" are recorded at once. "app_launch" appears only after the main
        // looper has advanced 3 seconds, so it is posted with a delay.
        assertNull("no Umeng key, no Umeng", UMConfigure.appKey);
        assertTrue(MobclickAgent.events.contains("new_user"));
        assertTrue(MobclickAgent.events.contains("app_init"));
        assertFalse(MobclickAgent.events.contains("app_launch"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(MobclickAgent.events.contains("app_launch"));
    }

    @Test
    public void frameworkAppliesTheSavedProxyToOkHttp() {
        NetConfig.setProxy("http://127.0.0.1:8888");
        app.initFramework();
        Proxy proxy = OkHttp.client().proxy();
        assertEquals(Proxy.Type.HTTP, proxy.type());
        assertEquals(8888, ((InetSocketAddress) proxy.address()).getPort());
        NetConfig.setProxy("");
        app.initFramework();
        assertSame(Proxy.NO_PROXY, OkHttp.client().proxy());
    }

    @Test
    public void upgradeWipesCachesButKeepsConfigUserAndVersionFiles() throws Exception {
        // The setup builds a cache folder with a segment, four files in the files dir, a glide
        // folder in the cache dir, two preference files and two Hawk keys. It then records version
        // 0, so checkVersionUpgrade sees a lower code than the current 1.
        File files = app.getFilesDir();
        File cacheDir = new File(files, "video_cache");
        new File(cacheDir, "a.ts").getParentFile().mkdirs();
        new File(cacheDir, "a.ts").createNewFile();
        for (String name : new String[]{"config_cache.json", "app_config.dat", "notes.txt", "x.tmp"}) new File(files, name).createNewFile();
        new File(app.getCacheDir(), "glide").mkdirs();
        prefs("site_config").edit().putString("a", "b").commit();
        prefs("user_settings").edit().putString("a", "b").commit();
        Hawk.put("main_config", "{}");
        Hawk.put("adm_url", "http://line/");
        prefs("app_version_prefs").edit().putInt("last_version_code", 0).commit();

        app.checkVersionUpgrade();

        // Expected result: video_cache, x.tmp, the glide folder, the site_config preferences and
        // the Hawk key main_config are removed. The two config files, notes.txt, user_settings and
        // adm_url survive, and version 1 is stored.
        assertFalse(cacheDir.exists());
        assertFalse(new File(files, "x.tmp").exists());
        assertTrue(new File(files, "config_cache.json").exists());
        assertTrue(new File(files, "app_config.dat").exists());
        assertTrue(new File(files, "notes.txt").exists());
        assertFalse(new File(app.getCacheDir(), "glide").exists());
        assertNull(prefs("site_config").getString("a", null));
        assertEquals("b", prefs("user_settings").getString("a", null));
        assertFalse(Hawk.contains("main_config"));
        assertTrue(Hawk.contains("adm_url"));
        assertEquals(1, prefs("app_version_prefs").getInt("last_version_code", -1));
    }

    @Test
    public void versionRecordDecidesTheWipe() throws Exception {
        // Three cases are checked in order. First, the stored code is already 1, so nothing is
        // wiped. Second, no version record but another preferences file holding data counts as an
        // upgrade. Third, the code is 1 but the stored name is "0.9", which also counts as an
        // upgrade. The marker is created again before the third case because the second one
        // deleted it.
        File marker = new File(app.getFilesDir(), "temp_marker");
        marker.createNewFile();
        app.checkVersionUpgrade();
        assertTrue("same version: nothing wiped", marker.exists());

        prefs("app_version_prefs").edit().clear().commit();
        prefs("old_settings").edit().putString("a", "b").commit();
        app.checkVersionUpgrade();
        assertFalse("no record but old data: an upgrade", marker.exists());

        marker.createNewFile();
        prefs("app_version_prefs").edit().putInt("last_version_code", 1).putString("last_version_name", "0.9").commit();
        app.checkVersionUpgrade();
        assertFalse("another version name: an upgrade", marker.exists());
    }

    @Test
    public void uncaughtExceptionFilterDropsOnlyForeignNullPointersOffTheMainThread() {
        // onCreate installs a handler that passes what it does not drop on to the handler set just
        // before, which records the throwable.
        AtomicReference<Throwable> passed = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passed.set(throwable));
        app.onCreate();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        // An NPE whose only frame is android.view.View is dropped when thrown on a new thread. The
        // same throwable on the test thread, which Robolectric uses as the main thread, is passed
        // on. An NPE from the app's own package, or a different exception type with the same
        // foreign frame, is also passed on.
        NullPointerException foreign = new NullPointerException();
        foreign.setStackTrace(new StackTraceElement[]{new StackTraceElement("android.view.View", "draw", "View.java", 1)});
        handler.uncaughtException(new Thread(), foreign);
        assertNull(passed.get());
        handler.uncaughtException(Thread.currentThread(), foreign);
        assertSame("the main looper has ended: passed on", foreign, passed.get());

        NullPointerException own = new NullPointerException();
        own.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.rensanix.android.tv.App", "x", "App.java", 1)});
        handler.uncaughtException(Thread.currentThread(), own);
        assertSame(own, passed.get());

        IllegalStateException other = new IllegalStateException();
        other.setStackTrace(foreign.getStackTrace());
        handler.uncaughtException(Thread.currentThread(), other);
        assertSame(other, passed.get());
    }

    @Test
    public void nativeConfigIsStoredInTheFilesDirAndReadBack() {
        // The app id is empty before anything is stored. The JSON read back must escape the quotes
        // in the api value (\"x\" becomes \\\"x\\\" in the Java literal) and list the keys api,
        // download, anno, version, appid in that order. The data must be written to
        // external_config.dat in the files dir.
        assertEquals("", App.getAppId());
        assertTrue(app.nativeSetConfigToExternalFiles("http://a/\"x\"", "http://d/", "http://n/", "2.0"));
        assertTrue(app.nativeSetAppIdToExternalFile("42"));
        assertEquals("{\"api\":\"http://a/\\\"x\\\"\",\"download\":\"http://d/\",\"anno\":\"http://n/\",\"version\":\"2.0\",\"appid\":\"42\"}", App.getAppInfo());
        assertEquals("42", App.getAppId());
        assertEquals("", app.nativeGetAppApi());
        assertTrue(new File(app.getFilesDir(), "external_config.dat").exists());
    }

    @Test
    public void recommendIndicesAreDistinctPairsWithinEachCount() throws Exception {
        // The method is private, so it is reached by reflection. It returns a flat array of
        // (category, index) pairs, and in both calls the second argument equals the array's
        // length.
        Method method = HomeFragment.class.getDeclaredMethod("nativeGetRecommendIndices", int[].class, int.class, int.class);
        method.setAccessible(true);
        HomeFragment fragment = HomeFragment.newInstance();

        // Counts {3, 0, 5} hold 8 items, fewer than the 10 asked for, so all 8 come back as 16
        // ints. Category 0 indices are below 3 and category 2 indices below 5, category 1 (empty)
        // never appears, and no pair repeats.
        int[] few = (int[]) method.invoke(fragment, new int[]{3, 0, 5}, 3, 10);
        assertEquals("fewer items than asked: all of them", 16, few.length);
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < few.length; i += 2) {
            assertTrue(few[i] == 0 ? few[i + 1] < 3 : few[i] == 2 && few[i + 1] < 5);
            assertTrue(seen.add(few[i] + ":" + few[i + 1]));
        }

        // Two categories of 10 with 4 asked gives 4 pairs (8 ints). Exactly 2 of them come from
        // category 0, so the other 2 come from category 1.
        int[] spread = (int[]) method.invoke(fragment, new int[]{10, 10}, 2, 4);
        int first = 0;
        for (int i = 0; i < spread.length; i += 2) if (spread[i] == 0) first++;
        assertEquals(8, spread.length);
        assertEquals("spread across the categories", 2, first);
    }
}
