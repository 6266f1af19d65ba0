package com.rensanix.android.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.rensanix.android.tv.db.AppDatabase;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.StubServer;
import unnamed.ConfigInitializer;
import unnamed.PluginHost;
import unnamed.SourceManager;

/** Test helpers: the stand-in server wired in as the start does, and a main looper that runs. */
public final class Harness {

    /**
     * Static helpers only; no instances.
     */
    private Harness() {
    }

    /**
     * Starts the stand-in and points the app's own config and the ranking host at it, with no
     * sites, channels or database left from an earlier test.
     */
    public static StubServer server() throws Exception {
        // Singletons and the database are reset before the new server starts, so no sites,
        // channels or records carry over between tests.
        ConfigInitializer.init(true);
        SourceManager.get().release();
        PluginHost.get().release();
        AppDatabase.close();
        StubServer server = new StubServer(new File("stubs/server"));
        App.get().nativeSetConfigToExternalFiles(server.base(), server.base(), server.base() + "notice", "1.0.0");
        Hawk.put("rank_url", server.base());
        return server;
    }

    /** Runs the main looper, ten times faster than real time, until the condition holds. */
    public static boolean until(BooleanSupplier condition, long timeoutMillis) {
        // Each pass moves the main looper on by 100 ms and sleeps 10 ms, so looper time runs about
        // ten times wall time. The condition is checked once more after the deadline, and an
        // interrupt ends the wait with false.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper for that much of its own time. */
    public static void idle(long millis) {
        // Divides by the ten-to-one ratio: idle(8000) waits about 800 ms and runs about 8000 ms of
        // looper time. Below 10 ms the timeout is 0 and the looper does not run at all.
        until(() -> false, millis / 10);
    }

    /** The first view of that type, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself counts; null when no view of that type is found.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next activity the activity starts, waiting for it. */
    public static Intent next(Activity activity) {
        // peek leaves the Intent queued, so the get below still returns it.
        if (!until(() -> shadowOf(activity).peekNextStartedActivity() != null, 8000)) throw new AssertionError("nothing started");
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The texts of the visible views, one a line. */
    public static String texts(View view) {
        // A view that is not VISIBLE hides all of its children too. Each TextView, Buttons
        // included, gives its own line, so "a\nb" matches two TextViews shown next to each other
        // in that order.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
