/*
 * Queries MacCMS-style site APIs in App.execute tasks and posts one Result to liveData per call.
 * load asks the current site for its categories with ac=class. loadVods, detail and search all go
 * through list, which puts ac=videolist in front of the query, parses "list" into VodItems and
 * tags each item with its site. Exceptions are swallowed, so a failed call still posts a Result,
 * with no new items in it.
 */
package unnamed;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.rensanix.android.tv.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

/** MacCMS-style calls to the sites; each result is posted to liveData, an empty one on failure. */
public class SiteViewModel extends ViewModel {

    /**
     * All calls share this field, so a later result replaces an earlier one; postValue lets the
     * worker task set it.
     */
    public final MutableLiveData<Result> liveData = new MutableLiveData<>();

    public static class Result {

        /**
         * Both lists start empty and stay that way if the call fails.
         */
        private List<CategoryItem> categories = Collections.emptyList();
        private List<VodItem> list = Collections.emptyList();

        public List<CategoryItem> getCategories() {
            return categories;
        }

        public List<VodItem> getList() {
            return list;
        }
    }

    /** The categories of the current site. */
    public void load() {
        // The site is read before the task runs, so the query goes to the site that was current
        // when load was called.
        SiteConfig site = SiteManager.getInstance().getCurrentSite();
        App.execute(() -> {
            Result result = new Result();
            try {
                JsonObject reply = call(site, "ac", "class");
                // Only the "class" array of the reply is read.
                result.categories = App.gson().fromJson(reply.get("class"), new TypeToken<List<CategoryItem>>() {}.getType());
            } catch (Exception ignored) {
            }
            liveData.postValue(result);
        });
    }

    public void loadVods(String key, String typeId, String page, boolean filter, Map<String, String> extend) {
        SiteConfig site = SiteManager.getInstance().getSite(key);
        // Sends t=typeId and pg=page, so the request ends in ?ac=videolist&t=<typeId>&pg=<page>.
        App.execute(() -> liveData.postValue(list(site, "t", typeId, "pg", page)));
    }

    public void detail(String key, String id) {
        SiteConfig site = SiteManager.getInstance().getSite(key);
        // Queries with the ids parameter set to the given id.
        App.execute(() -> liveData.postValue(list(site, "ids", id)));
    }

    /** Every site of the current source, results in site order. */
    public void search(String keyword) {
        List<SiteConfig> sites = SourceManager.get().getSites();
        App.execute(() -> {
            Result result = new Result();
            // A mutable list, because the results of every site are appended to it.
            result.list = new ArrayList<>();
            // Sites are queried one after another in the same task; a failing site adds nothing
            // and the rest still run.
            for (SiteConfig site : sites) result.list.addAll(list(site, "wd", keyword).list);
            liveData.postValue(result);
        });
    }

    private Result list(SiteConfig site, String... query) {
        Result result = new Result();
        try {
            // Two extra slots put ac=videolist in front of the caller's pairs, so {"wd","x"}
            // becomes {"ac","videolist","wd","x"}.
            String[] params = new String[query.length + 2];
            params[0] = "ac";
            params[1] = "videolist";
            System.arraycopy(query, 0, params, 2, query.length);
            List<VodItem> items = App.gson().fromJson(call(site, params).get("list"), new TypeToken<List<VodItem>>() {}.getType());
            // The site must be set by hand because the field is transient and is not in the JSON.
            for (VodItem item : items) item.setSite(site);
            result.list = items;
        } catch (Exception ignored) {
        }
        return result;
    }

    private static JsonObject call(SiteConfig site, String... query) throws Exception {
        // HttpUrl.get throws on an api that is not an http or https URL, and the callers catch
        // that.
        HttpUrl.Builder url = HttpUrl.get(site.getApi()).newBuilder();
        // The varargs are read as name/value pairs, so query must have an even length; HttpUrl
        // encodes each pair.
        for (int i = 0; i < query.length; i += 2) url.addQueryParameter(query[i], query[i + 1]);
        // Throws when the body is not a JSON object.
        return JsonParser.parseString(HttpRequests.string(url.build().toString())).getAsJsonObject();
    }
}
