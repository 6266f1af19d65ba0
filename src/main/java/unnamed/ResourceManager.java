/*
 * Frees Glide's in-memory image cache for the app; the disk cache is not touched.
 */
package unnamed;

import com.bumptech.glide.Glide;
import com.rensanix.android.tv.App;

public class ResourceManager {

    private static final ResourceManager INSTANCE = new ResourceManager();

    public static ResourceManager get() {
        return INSTANCE;
    }

    public void clear() {
        Glide.get(App.get()).clearMemory();
    }
}
