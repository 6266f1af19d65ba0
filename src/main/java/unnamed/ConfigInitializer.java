package unnamed;

import com.orhanobut.hawk.Hawk;
import com.rensanix.android.tv.App;

public class ConfigInitializer {

    /** Builds Hawk once; true builds it again. */
    public static void init(boolean rebuild) {
        // Without rebuild, repeat calls leave an already built Hawk as it is.
        if (rebuild || !Hawk.isBuilt()) Hawk.init(App.get()).build();
    }
}
