/*
 * Looks up sites of the current source in SourceManager: the first site is the current one, or one
 * is found by key. Both lookups return null when nothing matches.
 */
package unnamed;

import java.util.List;

public class SiteManager {

    private static final SiteManager INSTANCE = new SiteManager();

    public static SiteManager getInstance() {
        return INSTANCE;
    }

    /** The current source's home site: its first. */
    public SiteConfig getCurrentSite() {
        List<SiteConfig> sites = SourceManager.get().getSites();
        return sites.isEmpty() ? null : sites.get(0);
    }

    public SiteConfig getSite(String key) {
        // A linear scan in which the first site with that key wins.
        for (SiteConfig site : SourceManager.get().getSites()) if (site.getKey().equals(key)) return site;
        return null;
    }
}
