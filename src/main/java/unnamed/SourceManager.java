/*
 * Loads the source list and the chosen source's config in App.execute tasks. Both are cached as
 * JSON in Hawk, and the parsed sources, sites and first live URL are kept in volatile fields.
 * loadSites chooses the saved source id, or the first vod source if that id is gone; loadConfig
 * then fetches or reuses that source's config, saves it with the id, and asks PluginHost's
 * registry to reload the live list. Outcomes reach the Callback through App.post.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.hawk.Hawk;
import com.rensanix.android.tv.App;
import com.rensanix.android.tv.impl.Callback;
import com.rensanix.android.tv.lvdou.Utils;

import java.util.Collections;
import java.util.List;

/**
 * The source list (api/source/list, Hawk depot_config), the current source (Hawk source_id) and its
 * config (Hawk main_config): the sites and the live address.
 */
public class SourceManager {

    private static final SourceManager INSTANCE = new SourceManager();

    /**
     * Volatile because the load tasks write these fields while other threads read them; they are
     * replaced whole, never edited in place.
     */
    private volatile List<SiteInfo> sources = Collections.emptyList();
    private volatile List<SiteConfig> sites = Collections.emptyList();
    private volatile String liveUrl = "";

    public static SourceManager get() {
        return INSTANCE;
    }

    public SourceManager getRepository() {
        return this;
    }

    public static int getCurrentId() {
        // Returns -1 when no source id has been saved.
        return Hawk.get("source_id", -1);
    }

    public List<SiteInfo> getSources() {
        return sources;
    }

    public List<SiteConfig> getSites() {
        return sites;
    }

    public String getLiveUrl() {
        return liveUrl;
    }

    /** refresh false uses the saved source list and config when there are any. */
    public void loadSites(Callback callback, boolean refresh) {
        App.execute(() -> {
            try {
                // The list is fetched when refresh is set or nothing is saved; otherwise the saved
                // JSON is reused.
                String depot = refresh || !Hawk.contains("depot_config") ? fetch(Utils.getApi("api/source/list")) : Hawk.get("depot_config");
                Hawk.put("depot_config", depot);
                sources = App.gson().fromJson(depot, new TypeToken<List<SiteInfo>>() {}.getType());
                // If the saved id is not in the list, the first vod source is used instead.
                SiteInfo current = SiteInfo.findById(getCurrentId());
                if (current == null) current = firstVod();
                // A list with no vod source ends in an error.
                if (current == null) throw new Exception("没有可用的片源");
                // refresh is passed on, so a forced reload also fetches the config again.
                loadConfig(current, refresh);
                App.post(callback::success);
            } catch (Exception e) {
                App.post(() -> callback.error(e.getMessage()));
            }
        });
    }

    /**
     * Always fetches the chosen source's config again; on success loadConfig makes that source the
     * saved current one.
     */
    public static void selectSite(SiteInfo info, Callback callback) {
        App.execute(() -> {
            try {
                get().loadConfig(info, true);
                App.post(callback::success);
            } catch (Exception e) {
                App.post(() -> callback.error(e.getMessage()));
            }
        });
    }

    private SiteInfo firstVod() {
        // Only type 0 (vod) sources count; live sources are skipped.
        for (SiteInfo info : sources) if (info.getType() == 0) return info;
        return null;
    }

    private void loadConfig(SiteInfo info, boolean refresh) throws Exception {
        // The saved config is reused only when refresh is off, the saved source is the same one
        // and a config exists; switching from source 2 to source 5, for example, fetches the
        // config for 5.
        String config = refresh || getCurrentId() != info.getId() || !Hawk.contains("main_config") ? HttpRequests.string(info.getUrl()) : Hawk.get("main_config");
        JsonObject object = JsonParser.parseString(config).getAsJsonObject();
        List<SiteConfig> list = App.gson().fromJson(object.get("sites"), new TypeToken<List<SiteConfig>>() {}.getType());
        // A config without lives gives an empty live URL.
        JsonArray lives = object.has("lives") ? object.getAsJsonArray("lives") : new JsonArray();
        // Nothing is saved until the JSON and its sites have parsed.
        Hawk.put("main_config", config);
        Hawk.put("source_id", info.getId());
        sites = list == null ? Collections.emptyList() : list;
        // Only the url of the first live entry is used.
        liveUrl = lives.size() > 0 ? lives.get(0).getAsJsonObject().get("url").getAsString() : "";
        // Starts the live reload for the new URL in its own task, so this method does not wait for
        // it.
        PluginHost.get().getRegistry().refresh();
    }

    /** The data of a {code, msg, data} reply; code other than 1 throws with msg. */
    private static String fetch(String url) throws Exception {
        JsonObject reply = JsonParser.parseString(HttpRequests.string(url)).getAsJsonObject();
        // A missing code or msg field also throws, from the JSON accessors.
        if (reply.get("code").getAsInt() != 1) throw new Exception(reply.get("msg").getAsString());
        // data is turned back into JSON text so it can be cached in Hawk as a string.
        return reply.get("data").toString();
    }

    public void release() {
        // Only the fields are emptied; Hawk keeps the saved list and config.
        sources = Collections.emptyList();
        sites = Collections.emptyList();
        liveUrl = "";
    }
}
