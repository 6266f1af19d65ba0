/*
 * Creates the app's default notification channel and shows short toasts.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.rensanix.android.tv.App;
import com.rensanix.android.tv.R;

public class NotificationHelper {

    public static final String CHANNEL = "default";

    public static void createChannel() {
        // Notification channels exist only from Android O, so on earlier versions the method does
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, App.get().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static void show(String msg) {
        // The toast is built inside the Runnable handed to App.post, not on the calling thread.
        App.post(() -> Toast.makeText(App.get(), msg, Toast.LENGTH_SHORT).show());
    }

    public static void showToast(int resId) {
        // Resolves the string resource and reuses show.
        show(App.get().getString(resId));
    }
}
