/*
 * Holds one video entry that Gson fills from the vod_* fields, plus the site it came from. Two
 * items are equal when their site keys and ids match, so the same id on two different sites stays
 * distinct, and an item with no site equals only other items without a site that have the same id.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class VodItem {

    @SerializedName("vod_id")
    private String id;
    @SerializedName("vod_name")
    private String title;
    @SerializedName("vod_pic")
    private String cover;
    @SerializedName("vod_remarks")
    private String remark;
    @SerializedName("vod_play_url")
    private String playUrl;
    /**
     * transient keeps Gson from reading or writing this field; list sets it after parsing.
     */
    private transient SiteConfig site;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public SiteConfig getSite() {
        return site;
    }

    public void setSite(SiteConfig site) {
        this.site = site;
    }

    /**
     * A null-safe key, so equals and hashCode work before a site is set.
     */
    private String siteKey() {
        return site == null ? null : site.getKey();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VodItem)) return false;
        VodItem other = (VodItem) o;
        return Objects.equals(siteKey(), other.siteKey()) && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        // Uses the same two values as equals; changing id or site while the item is in a HashSet
        // or HashMap breaks lookups.
        return Objects.hash(siteKey(), id);
    }
}
