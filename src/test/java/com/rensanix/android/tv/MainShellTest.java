/*
 * Checks the MainActivity shell under Robolectric with no server: the splash, which tab items
 * show, which page is visible, stepwise back navigation, the exit toast and the dialog shown for a
 * missing line. Each test builds its own activity through start, and tearDown destroys it.
 * visiblePage decides which page a test sees by asking the fragment manager for the visible
 * fragment.
 */
package com.rensanix.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rensanix.android.tv.ui.activity.MainActivity;
import com.rensanix.android.tv.ui.fragment.HomeFragment;
import com.rensanix.android.tv.ui.fragment.RankingFragment;
import com.rensanix.android.tv.ui.fragment.SettingFragment;
import com.rensanix.android.tv.ui.fragment.SettingPlayerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shell with no admin line configured: splash, navigation, pages and back. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    /**
     * Null until a test calls start; tearDown relies on that to skip tests that never built an
     * activity.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Returns the first visible fragment in the manager's list order, or null when none is
     * visible. If more than one were visible, the assertions would only see the first.
     */
    private Fragment visiblePage(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) if (fragment.isVisible()) return fragment;
        return null;
    }

    @Test
    public void opensBehindTheBundledSplashWithTheFixedTabs() {
        MainActivity activity = start();
        // The splash container and its image must show at once, the image's drawable must be set
        // within 3000, and the video view must be gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        ImageView image = activity.findViewById(R.id.splash_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(Harness.until(() -> image.getDrawable() != null, 3000));
        assertEquals(View.GONE, activity.findViewById(R.id.splash_video).getVisibility());
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertTrue(navigation.getMenu().findItem(R.id.vod).isVisible());
        assertTrue(navigation.getMenu().findItem(R.id.ranking).isVisible());
        assertTrue(navigation.getMenu().findItem(R.id.setting).isVisible());
        // With no admin line, only vod, ranking and setting are shown; live and custom_nav stay
        // hidden.
        assertFalse(navigation.getMenu().findItem(R.id.live).isVisible());
        assertFalse(navigation.getMenu().findItem(R.id.custom_nav).isVisible());
        assertTrue(visiblePage(activity) instanceof HomeFragment);
        // App.activity() must be this activity while resumed and null after pause. The resume
        // restores the state that tearDown then pauses, stops and destroys.
        assertSame("the foreground activity is tracked", activity, App.activity());
        controller.pause();
        assertNull(App.activity());
        controller.resume();
    }

    @Test
    public void tabsShowTheirPagesAndBackReturnsStepByStep() {
        MainActivity activity = start();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);

        navigation.setSelectedItemId(R.id.ranking);
        assertTrue(visiblePage(activity) instanceof RankingFragment);
        // Selecting a tab must leave an animation on that item's view.
        assertNotNull("the tap animation runs", navigation.findViewById(R.id.ranking).getAnimation());

        navigation.setSelectedItemId(R.id.setting);
        assertTrue(visiblePage(activity) instanceof SettingFragment);
        // change(3) jumps straight to page 3, expected to be SettingPlayerFragment, without using
        // the bar.
        activity.change(3);
        assertTrue(visiblePage(activity) instanceof SettingPlayerFragment);

        // Back goes one step at a time: page 3 to 2, then 2 to home with the bar reset to vod.
        // From page 1, a single back returns home.
        activity.onBackPressed();
        assertTrue("3 goes back to 2", visiblePage(activity) instanceof SettingFragment);
        activity.onBackPressed();
        assertTrue("2 goes back to vod", visiblePage(activity) instanceof HomeFragment);
        assertEquals(R.id.vod, navigation.getSelectedItemId());

        navigation.setSelectedItemId(R.id.ranking);
        activity.onBackPressed();
        assertTrue("1 goes back to vod", visiblePage(activity) instanceof HomeFragment);
    }

    @Test
    public void homeNeedsASecondBackToExit() {
        MainActivity activity = start();
        // At home, the first back must not finish the activity and must show the app_exit toast
        // instead. idle(100) lets posted work run before the checks, and only a second back
        // finishes the activity.
        activity.onBackPressed();
        Harness.idle(100);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.app_exit), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAdminLineOffersRetryAndClose() {
        MainActivity activity = start();
        // With no admin line, a dialog must appear within 5000. Its negative button must finish
        // the activity without starting any other.
        assertTrue(Harness.until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idle(100);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
