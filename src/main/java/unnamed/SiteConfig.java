package unnamed;

import android.text.TextUtils;

/** A site of a source's config, answering MacCMS-style calls at its api. */
public class SiteConfig {

    private String key;
    private String name;
    private String api;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getApi() {
        return api;
    }

    /**
     * A site without an api can't be called, because SiteViewModel builds every request from it.
     */
    public boolean isUnavailable() {
        return TextUtils.isEmpty(api);
    }
}
