/*
 * Robolectric tests that start MainActivity against the local StubServer inherited from the base
 * class, usually after changing server.data or Hawk keys first, and then poll with Harness.until
 * for saved Hawk values, counted request paths, dialog texts and view visibility. Together they
 * cover choosing an answering line and retrying, device registration and auto-login, the custom
 * tab, the update dialog and the saved splash file. Harness.until and Harness.idle advance the
 * main looper about ten times faster than wall time, so idle(8000) lets roughly eight seconds of
 * looper time pass.
 */
package com.rensanix.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.orhanobut.hawk.Hawk;
import com.rensanix.android.tv.lvdou.HawkUser;
import com.rensanix.android.tv.lvdou.bean.AdmUser;
import com.rensanix.android.tv.ui.activity.MainActivity;
import com.rensanix.android.tv.ui.activity.WebActivity;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import unnamed.SplashFiles;

/** MainActivity's admin flow against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AdminFlowTest extends StandInTest {

    /**
     * Returns the visible texts of the latest dialog, or an empty string when no dialog exists or
     * it is no longer showing, so polling callers can use contains() without a null check.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? Harness.texts(dialog.getWindow().getDecorView()) : "";
    }

    /**
     * Counts requests whose path equals the argument exactly; the paths compared here, such as
     * api/user/autologon, carry no leading slash.
     */
    private long count(String path) {
        return server.requests.stream().filter(path::equals).count();
    }

    @Test
    public void firstAnsweringLineIsKeptThenSplashGoesAndNoticesShow() {
        // The first saved line is an address nothing answers on (port 1), so adm_url ending up as
        // the server base shows that the failing line was skipped.
        Hawk.put("app_urls", "http://127.0.0.1:1/," + server.base());
        MainActivity activity = start();
        TextView speed = activity.findViewById(R.id.speed);
        // Checked straight after start, before the probe finishes, while the speed label still
        // shows its in-progress text.
        assertTrue(speed.getText().toString().startsWith("正在"));
        assertTrue(Harness.until(() -> Hawk.contains("site_config"), 5000));
        assertEquals(server.base(), Hawk.get("adm_url"));
        // site_config is saved while the splash is still up; the splash is hidden afterwards, and
        // the notice dialog follows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertTrue(Harness.until(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE, 5000));
        assertTrue(Harness.until(() -> dialogText().contains("新片源已上线"), 3000));
        assertTrue("the config's splash is saved for the next start", Harness.until(() -> SplashFiles.getFile(8888).length() > 0, 3000));
    }

    @Test
    public void noAnsweringLineShowsTheBoxAndRetryTriesAgain() {
        // Only an unreachable address is configured, so every line fails and the retry box
        // appears.
        App.get().nativeSetConfigToExternalFiles("http://127.0.0.1:1/", "", "", "1.0.0");
        MainActivity activity = start();
        assertTrue(Harness.until(() -> dialogText().contains("重试"), 5000));
        assertEquals("线路连接失败，请检查网络", ((TextView) activity.findViewById(R.id.speed)).getText().toString());
        // Before retrying, the saved lines point at the server but adm_url is set to the
        // unreachable address, so adm_url becoming the server base proves that a new probe
        // succeeded.
        Hawk.put("app_urls", server.base());
        Hawk.put("adm_url", "http://127.0.0.1:1/");
        App.get().nativeSetConfigToExternalFiles(server.base(), "", "", "1.0.0");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // About a hundred milliseconds of looper time let the click's handler run before app_urls
        // is checked.
        Harness.idle(100);
        assertFalse("retry drops the saved lines", Hawk.contains("app_urls"));
        assertTrue(Harness.until(() -> server.base().equals(Hawk.get("adm_url", "")), 5000));
    }

    @Test
    public void newDeviceRegistersThenLogsIn() {
        start();
        // With no saved user, the app must register and log in by itself; checkLogin turns true
        // once a user is saved.
        assertTrue(Harness.until(HawkUser::checkLogin, 10000));
        // The subtraction means this asserts three autologon requests in all.
        assertEquals(2, count("api/user/autologon") - 1);
        // The registration must also be reported as an analytics event whose name starts with
        // user_register.
        assertTrue(MobclickAgent.events.stream().anyMatch(event -> event.startsWith("user_register")));
        assertTrue("the new user is refreshed", Harness.until(() -> count("api/user/index") == 1, 3000));
    }

    @Test
    public void deviceLimitStopsTheAutoLoginWithoutRetry() {
        // With max_devices at 0 the first autologon is expected to be refused.
        server.data.addProperty("max_devices", 0);
        start();
        assertTrue(Harness.until(() -> count("api/user/autologon") >= 1, 5000));
        // About eight seconds of looper time pass, so a scheduled retry would appear as a second
        // request.
        Harness.idle(8000);
        assertEquals(1, count("api/user/autologon"));
        assertFalse(HawkUser.checkLogin());
    }

    @Test
    public void savedUserWithARejectedTokenIsCleared() {
        // Saves a user whose token the server does not accept; the app must drop it rather than
        // try autologon.
        HawkUser.saveUser(AdmUser.objectFromData("{\"code\":1,\"data\":{\"userinfo\":{\"id\":7,\"token\":\"stale\"}}}"));
        start();
        assertTrue(Harness.until(() -> !HawkUser.checkLogin(), 5000));
        assertEquals(0, count("api/user/autologon"));
    }

    @Test
    public void autoLoginOnlyWhenTheConfigAsksForIt() {
        // With auto_register "0", autologon must never be requested; waiting for api/app/custom
        // first shows that the config was fetched.
        server.data.getAsJsonObject("app_config").addProperty("auto_register", "0");
        start();
        assertTrue(Harness.until(() -> count("api/app/custom") == 1, 5000));
        Harness.idle(1000);
        assertEquals(0, count("api/user/autologon"));
    }

    @Test
    public void customTabOpensItsPageOnTheAdminLine() {
        MainActivity activity = start();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // The custom tab becomes visible only after the advertisement list arrives, and it takes
        // the 活动 title.
        assertTrue(Harness.until(() -> navigation.getMenu().findItem(R.id.custom_nav).isVisible(), 5000));
        assertEquals("活动", navigation.getMenu().findItem(R.id.custom_nav).getTitle().toString());
        navigation.setSelectedItemId(R.id.custom_nav);
        // Selecting the tab starts WebActivity with the page path joined to the server base.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.base() + "page/activity", intent.getStringExtra("url"));
    }

    @Test
    public void customTabHiddenWhenTheListIsEmpty() {
        // An empty advertisements array must leave the tab hidden even after the list request has
        // completed.
        server.data.add("advertisements", new JsonArray());
        MainActivity activity = start();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertTrue(Harness.until(() -> count("api/advertisement/list") == 1, 5000));
        Harness.idle(500);
        assertFalse(navigation.getMenu().findItem(R.id.custom_nav).isVisible());
    }

    @Test
    public void higherReleaseShowsTheUpdateDialog() {
        // version_code 2 marks the release as higher than the running build, which must raise the
        // update dialog.
        server.data.getAsJsonObject("release").addProperty("version_code", 2);
        start();
        assertTrue(Harness.until(() -> dialogText().contains("发现新版本"), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle(100);
        // The positive button starts an activity whose data is the apk path joined to the server
        // base.
        Intent apk = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(server.base() + "media/app.apk", apk.getDataString());
    }

    @Test
    public void sameReleaseShowsNoUpdate() {
        start();
        assertTrue(Harness.until(() -> count("release.json") == 1, 5000));
        Harness.idle(500);
        // getShownDialogs checks every dialog shown, not only the latest, so a notice dialog
        // cannot hide an update dialog.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> Harness.texts(d.getWindow().getDecorView()).contains("发现新版本")));
    }

    @Test
    public void savedSplashImageShowsAsImageAndVideoPlays() throws Exception {
        // The first bytes of the saved splash file decide how it is shown; this header must select
        // the image view.
        try (FileOutputStream out = new FileOutputStream(SplashFiles.getFile(8888))) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, 0, 0, 0});
        }
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.splash_video).getVisibility());
        // The first activity is torn down before the file is rewritten and a second one is
        // started.
        controller.pause().stop().destroy();

        // A different header must select the video view instead.
        try (FileOutputStream out = new FileOutputStream(SplashFiles.getFile(8888))) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'});
        }
        activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.splash_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_video).getVisibility());
    }
}
