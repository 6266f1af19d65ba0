/*
 * Sends named usage events through MobclickAgent. A first-run flag in the private user_stats
 * preferences makes the new_user event go out only once, until the app's data is cleared.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/** Usage events sent through MobclickAgent. */
public class UserStats {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("user_stats", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        MobclickAgent.onEvent(context, "app_init");
    }

    public static void checkAndSetNewUser(Context context) {
        // Once the flag is set, every later call returns here.
        if (prefs(context).getBoolean("first_run_done", false)) return;
        // The flag is written before the event is sent, and apply saves it asynchronously.
        prefs(context).edit().putBoolean("first_run_done", true).apply();
        MobclickAgent.onEvent(context, "new_user");
    }

    public static void report(Context context) {
        MobclickAgent.onEvent(context, "app_launch");
    }

    public static void recordRegistration(Context context, String userId, String source) {
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", userId);
        map.put("source", source);
        // Sent as a single event that carries the user_id and source attributes.
        MobclickAgent.onEventObject(context, "user_register", map);
    }

    public static void checkHomePageLaunch(Activity activity) {
        MobclickAgent.onEvent(activity, "home_launch");
    }
}
