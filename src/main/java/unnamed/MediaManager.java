/*
 * Keeps one app-wide MediaSession. init creates it once and activates it; release frees it and
 * clears the field so that a later init builds a new one.
 */
package unnamed;

import android.media.session.MediaSession;

import com.rensanix.android.tv.App;

public class MediaManager {

    private static final MediaManager INSTANCE = new MediaManager();
    private MediaSession session;

    public static MediaManager get() {
        return INSTANCE;
    }

    public void init() {
        if (session == null) session = new MediaSession(App.get(), App.get().getPackageName());
        session.setActive(true);
    }

    public void release() {
        if (session == null) return;
        session.release();
        session = null;
    }
}
