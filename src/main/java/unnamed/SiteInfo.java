package unnamed;

/** A source of the source list: its config (type 0, vod) or an m3u (type 1, live). */
public class SiteInfo {

    private int id;
    private String name;
    private String url;
    private int type;

    /**
     * This is a linear search of the loaded list. It returns null when the id is absent, including
     * before the list has loaded.
     */
    public static SiteInfo findById(int id) {
        for (SiteInfo info : SourceManager.get().getSources()) if (info.id == id) return info;
        return null;
    }

    /**
     * This is for a bare URL that is not in the list. The URL doubles as the name, and id stays 0.
     */
    public static SiteInfo fromUrl(String url, int type) {
        SiteInfo info = new SiteInfo();
        info.name = url;
        info.url = url;
        info.type = type;
        return info;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }
}
