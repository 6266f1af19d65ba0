package unnamed;

import com.rensanix.android.tv.App;

public class DeviceProfile {

    /**
     * getLayoutType returns one of these two values, and callers compare against them.
     */
    public static final int PHONE = 0;
    public static final int LARGE = 1;

    /** PHONE below 600dp of smallest width, else LARGE (tablet or TV). */
    public static int getLayoutType() {
        return App.get().getResources().getConfiguration().smallestScreenWidthDp >= 600 ? LARGE : PHONE;
    }
}
