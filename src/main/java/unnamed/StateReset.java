package unnamed;

import com.orhanobut.hawk.Hawk;

/** After a failed site load: no stale config or sites stay behind. */
public class StateReset {

    public static void reset() {
        // Without main_config, the next loadConfig has to fetch the config again.
        Hawk.delete("main_config");
        SourceManager.get().release();
    }
}
