/*
 * Drives the app under Robolectric, advancing the main looper in step with wall-clock time. It
 * points the app's configured addresses at a local StubServer, starts MainActivity from an
 * optional intent, then polls every 50 ms to print new toasts, perform the scripted taps and
 * follow activity starts within the app. At the end it prints the visible text of the current
 * activity and of any dialog over it, renders the root view to a PNG and stops the server.
 */
package com.rensanix.android.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.orhanobut.hawk.Hawk;
import com.rensanix.android.tv.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stub.StubServer;

/**
 * The start command (see README): runs App and MainActivity under Robolectric against the
 * stand-in server, lets the main looper run for -Dseconds of real time (default 12), follows the
 * screens the app opens, then prints the visible screen as text and saves it as target/screen.png.
 * -Dintent: a URI for MainActivity (VIEW), or an "intent:" URI; "{base}" in it is the server's
 * address. -Dclick: texts to tap, comma-separated, the first once the splash is gone, then one every
 * 1.5 s (in the showing dialog first, then the screen). New toasts are printed as they show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Serves files from stubs/server; its base address is passed to the app as every
        // configured address.
        StubServer server = new StubServer(new File("stubs/server"));
        App.get().nativeSetConfigToExternalFiles(server.base(), server.base(), server.base() + "notice", "1.0.0");
        // Also stored in Hawk, so rank requests go to the local server too.
        Hawk.put("rank_url", server.base());
        String uri = System.getProperty("intent", "").replace("{base}", server.base());
        // An empty property gives a MAIN intent; an "intent:" URI goes through Intent.parseUri so
        // its extras are kept; anything else becomes a VIEW intent with that data.
        Intent intent = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN) : uri.startsWith("intent:") ? Intent.parseUri(uri, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // setClass sends the intent to MainActivity whatever component the URI named.
        intent.setClass(App.get(), MainActivity.class);
        // setup runs the activity through create, start and resume, so its views exist before the
        // loop starts.
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        long seconds = Long.getLong("seconds", 12);
        String[] clicks = System.getProperty("click", "").isEmpty() ? new String[0] : System.getProperty("click").split(",");
        int clicked = 0;
        int toasts = 0;
        long start = System.currentTimeMillis();
        long last = start;
        // The first tap is not tried until 7 s have passed.
        long clickAt = start + 7000;
        while (System.currentTimeMillis() - start < seconds * 1000) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // Advances the paused main looper by the real time that has passed, so posted delays
            // run at wall-clock pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // Comparing counts rather than text catches repeated identical toasts, but only the
            // latest is printed, so two toasts in one tick show as one line.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("[提示] " + ShadowToast.getTextOfLatestToast());
            }
            if (clicked < clicks.length && now >= clickAt) {
                Dialog dialog = dialogOf(activity);
                // The showing dialog is searched first, and the activity's window only if the
                // dialog has no match.
                View target = dialog != null ? clickable(dialog.getWindow().getDecorView(), clicks[clicked]) : null;
                if (target == null) target = clickable(activity.getWindow().getDecorView(), clicks[clicked]);
                // A text not yet on screen is tried again on every tick until it is found; after a
                // hit, the next tap waits 1.5 s.
                if (target != null) {
                    target.performClick();
                    System.out.println("点击: " + clicks[clicked++]);
                    clickAt = now + 1500;
                }
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only starts within this app are replayed as new Robolectric activities; finish is
            // not called on the previous one.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                System.out.println("打开: " + next.getComponent().getShortClassName() + " " + next.getExtras());
                // The class is resolved by name and the started intent is passed on, so the new
                // screen sees its extras.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } else if (next != null) {
                // Intents for other apps are only logged.
                System.out.println("交给其他应用: " + next);
            }
        }
        StringBuilder screen = new StringBuilder();
        View root = activity.getWindow().getDecorView();
        dump(root, screen);
        Dialog dialog = dialogOf(activity);
        if (dialog != null) {
            screen.append("[对话框]\n");
            dump(dialog.getWindow().getDecorView(), screen);
        }
        System.out.println("===== " + activity.getClass().getSimpleName() + " =====\n" + screen + "=====");
        // At least 1x1, since createBitmap throws on a zero size when the view was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Fails if target/ does not exist; an existing PNG is overwritten.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }

    /** The latest dialog, when it shows over this activity. */
    private static Dialog dialogOf(Activity activity) {
        // ShadowDialog keeps the latest dialog even after it is dismissed, which is why isShowing
        // is checked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Unwrapping ContextWrappers finds the activity the dialog belongs to, so a dialog owned
        // by another activity is ignored.
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        return dialog != null && dialog.isShowing() && owner == activity ? dialog : null;
    }

    /** The clickable view holding a visible text that reads exactly so. */
    private static View clickable(View view, String text) {
        // An invisible view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The whole text must match exactly, case included.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            // Climbs to the nearest clickable ancestor; if there is none, the topmost view is
            // returned.
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            return target;
        }
        if (view instanceof ViewGroup) {
            // Searches depth-first in child order, so the first match in layout order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Writes one line for each visible TextView with text, in tree order, and skips invisible
     * subtrees.
     */
    private static void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // A VideoView shows no text, so it gets a marker line of its own.
        if (view instanceof VideoView) out.append("[视频]\n");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view instanceof EditText ? "[输入] " : "").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
